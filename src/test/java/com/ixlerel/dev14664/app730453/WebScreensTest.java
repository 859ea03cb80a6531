/*
 * Robolectric tests for the two web screens listed in SCREENS, checking page loading, state
 * restore on recreation, refresh, Back, link routing, load failures, downloads and geolocation.
 * Every test builds a screen through start, then reaches its WebView by id and the view's shadow
 * to read recorded loads, reloads, history and the installed clients. The tests call those clients
 * and the download listener directly, as the WebView would, and check the outcome through started
 * intents, the latest toast and the latest alert dialog. checkActivities decides whether starting
 * an intent that no installed activity matches fails, so each link or download case sets it first.
 */
package com.ixlerel.dev14664.app730453;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    /**
     * Arbitrary https address used as the current page for history, page callbacks, errors and the
     * expected refresh target.
     */
    private static final String PAGE = "https://www.example.com/page";

    /**
     * A generic array can't be created directly, so a raw Class array is assigned to the bounded
     * type.
     */
    @SuppressWarnings("unchecked")
    private static final Class<? extends AndromoActivity>[] SCREENS = new Class[] {
            Facebook_1589040405_4d5602b9d1.class, Website_1589040431_9cc864c522.class};

    /**
     * setup runs the lifecycle through resume and visible attaches the window; idling the main
     * looper then runs posted work, such as the first page load, before any assertion reads it.
     */
    private static ActivityController<? extends AndromoActivity> start(Class<? extends AndromoActivity> screen, Intent intent) {
        ActivityController<? extends AndromoActivity> controller = Robolectric.buildActivity(screen, intent).setup().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Both screens are expected to use the same layout id for their WebView.
     */
    private static WebView webView(AndromoActivity screen) {
        return (WebView) screen.findViewById(R.id.webView1);
    }

    /**
     * The shadow records loadUrl arguments, reload and goBack counts, history and the clients the
     * screen installed.
     */
    private static ShadowWebView web(AndromoActivity screen) {
        return shadowOf(webView(screen));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void opensStartUrlOrNavigationPageAndRestoresStateOnRecreation() {
        // Kept in the same order as SCREENS, so index i gives each screen's configured start URL.
        int[] content = {R.string.Facebook_1589040405_4d5602b9d1_webview_content, R.string.Website_1589040431_9cc864c522_webview_content};
        for (int i = 0; i < SCREENS.length; i++) {
            ActivityController<? extends AndromoActivity> controller = start(SCREENS[i], null);
            String startUrl = app().getString(content[i]);
            assertTrue(startUrl.startsWith("https://"));
            assertEquals(startUrl, web(controller.get()).getLastLoadedUrl());

            // History becomes start URL then PAGE; after recreation the screen must show PAGE with
            // Back available, so saved state is restored rather than the start URL reloaded.
            web(controller.get()).pushEntryToHistory(startUrl);
            web(controller.get()).pushEntryToHistory(PAGE);
            controller.recreate();
            assertEquals(PAGE, web(controller.get()).getLastLoadedUrl());
            assertTrue(webView(controller.get()).canGoBack());

            Intent withPage = new Intent(app(), SCREENS[i]).putExtra(IntentHelper.EXTRA_NAVIGATION_PAGE, "/about.html");
            assertEquals("file:///android_asset/" + SCREENS[i].getSimpleName() + "/about.html",
                    web(start(SCREENS[i], withPage).get()).getLastLoadedUrl());
        }
    }

    @Test
    public void refreshReloadsCurrentPageAndSpinnerFollowsLoading() {
        for (Class<? extends AndromoActivity> screenClass : SCREENS) {
            AndromoActivity screen = start(screenClass, null).get();
            // clickMenuItem returns true only if the screen handled the item; before any page
            // callback, refresh is expected to call reload once.
            assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
            assertEquals(1, web(screen).getReloadInvocations());

            MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
            WebViewClient client = web(screen).getWebViewClient();
            // Starting a page swaps the refresh item's action view for a ProgressBar, and
            // finishing removes it.
            client.onPageStarted(webView(screen), PAGE, null);
            assertTrue(refresh.getActionView() instanceof ProgressBar);
            client.onPageFinished(webView(screen), PAGE);
            assertNull(refresh.getActionView());

            // Once PAGE has been reported through the client, refresh is expected to load PAGE
            // again, not the address passed straight to loadUrl.
            webView(screen).loadUrl("https://www.example.com/other");
            shadowOf(screen).clickMenuItem(R.id.refresh);
            assertEquals(PAGE, web(screen).getLastLoadedUrl());
        }
    }

    @Test
    public void backStepsThroughHistoryBeforeLeaving() {
        AndromoActivity screen = start(Website_1589040431_9cc864c522.class, null).get();
        web(screen).pushEntryToHistory("https://www.example.com/");
        web(screen).pushEntryToHistory(PAGE);
        // With two history entries, the first Back steps back once and keeps the screen open; the
        // second finds no history, so goBack stays at one call and the screen finishes.
        pressBack(screen);
        assertEquals(1, web(screen).getGoBackInvocations());
        assertFalse(screen.isFinishing());
        pressBack(screen);
        assertEquals(1, web(screen).getGoBackInvocations());
        assertTrue(screen.isFinishing());

        // Once the page renderer is gone and the view released, Back leaves the screen.
        for (Class<? extends AndromoActivity> screenClass : SCREENS) {
            AndromoActivity gone = start(screenClass, null).get();
            // Returning true tells the WebView the screen handled the lost renderer; a null detail
            // must be accepted.
            assertTrue(web(gone).getWebViewClient().onRenderProcessGone(webView(gone), null));
            pressBack(gone);
            assertTrue(gone.isFinishing());
        }
    }

    /**
     * Sends both down and up so the test does not depend on which of the two events the screen
     * acts on.
     */
    private static void pressBack(AndromoActivity screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void schemeLinksStartTheirAppOrToastAndHttpLoadsInPlace() {
        String[][] links = {
                // link, action, data the other app gets, toast when no app has it
                {"tel://555-0100", Intent.ACTION_DIAL, "tel:555-0100", "dialer_not_available"},
                {"sms:555", Intent.ACTION_VIEW, "sms:555", "no_app_found_to_open_url"},
                {"smsto:555", Intent.ACTION_SENDTO, "smsto:555", "no_app_found_to_open_url"},
                {"mailto:a@example.com", Intent.ACTION_VIEW, "mailto:a@example.com", "no_email_clients_configured"},
                {"geo:1,2", Intent.ACTION_VIEW, "geo:1,2", "no_app_found_to_open_map_location"},
                {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x", "no_app_found_to_open_market_link"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc", "no_app_found_to_open_url"},
        };
        for (Class<? extends AndromoActivity> screenClass : SCREENS) {
            AndromoActivity screen = start(screenClass, null).get();
            WebView view = webView(screen);
            WebViewClient client = web(screen).getWebViewClient();
            for (String[] link : links) {
                // With checking off, starting any intent succeeds, so the intent the screen built
                // can be read back.
                shadowOf(app()).checkActivities(false);
                // True means the screen handled the link and the WebView does not load it; the
                // link is the message on failure.
                assertTrue(link[0], client.shouldOverrideUrlLoading(view, link[0]));
                Intent started = shadowOf(screen).getNextStartedActivity();
                assertEquals(link[0], link[1], started.getAction());
                assertEquals(link[0], link[2], started.getDataString());

                // With checking on and no app installed for these schemes, the start fails and the
                // screen shows the toast named in the fourth column.
                shadowOf(app()).checkActivities(true);
                assertTrue(client.shouldOverrideUrlLoading(view, link[0]));
                // Looks the string up by resource name so the table can hold names.
                int toast = app().getResources().getIdentifier(link[3], "string", app().getPackageName());
                assertEquals(link[0], app().getString(toast), ShadowToast.getTextOfLatestToast());
            }

            // An app link opens the named screen with its page; an unknown screen shows the failure.
            assertTrue(client.shouldOverrideUrlLoading(view, "andromo://Website_1589040431_9cc864c522/about.html"));
            Intent appLink = shadowOf(screen).getNextStartedActivity();
            assertEquals(Website_1589040431_9cc864c522.class.getName(), appLink.getComponent().getClassName());
            assertEquals("/about.html", appLink.getStringExtra(IntentHelper.EXTRA_NAVIGATION_PAGE));
            assertTrue(client.shouldOverrideUrlLoading(view, "andromo://NoSuchScreen"));
            assertNull(shadowOf(screen).getNextStartedActivity());
            assertEquals(app().getString(R.string.failed_to_open_url, "andromo://NoSuchScreen"), ShadowToast.getTextOfLatestToast());

            // Plain https links return false, leaving the WebView to load them itself.
            assertFalse(client.shouldOverrideUrlLoading(view, PAGE));
        }
    }

    @Test
    public void failedMainPageBlanksAndRetryReloadsIt() {
        AndromoActivity screen = start(Facebook_1589040405_4d5602b9d1.class, null).get();
        WebView view = webView(screen);
        WebViewClient client = web(screen).getWebViewClient();
        client.onPageStarted(view, PAGE, null);
        // The error is for a resource other than the started page, so no dialog appears.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://cdn.example.com/a.js");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // An error for the started page replaces it with about:blank and shows the connection
        // dialog.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "no host", PAGE);
        assertEquals("about:blank", web(screen).getLastLoadedUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No Internet connection", shadowOf(dialog).getTitle().toString());
        // The positive button retries; idling runs any posted work so the reload of PAGE is
        // recorded.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, web(screen).getLastLoadedUrl());
    }

    @Test
    public void failedLoadWhilePausedShowsNoDialog() {
        ActivityController<? extends AndromoActivity> controller = start(Website_1589040431_9cc864c522.class, null);
        AndromoActivity screen = controller.get();
        WebViewClient client = web(screen).getWebViewClient();
        client.onPageStarted(webView(screen), PAGE, null);
        controller.pause();
        // While paused the page is still blanked, but no dialog is shown.
        client.onReceivedError(webView(screen), WebViewClient.ERROR_CONNECT, "down", PAGE);
        assertEquals("about:blank", web(screen).getLastLoadedUrl());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void downloadViewsUrlWithTypeOrFallsBackToTheUrl() {
        AndromoActivity screen = start(Website_1589040431_9cc864c522.class, null).get();
        String file = "https://www.example.com/doc.pdf";
        // The download opens the file with its MIME type.
        web(screen).getDownloadListener().onDownloadStart(file, "ua", "", "application/pdf", 10);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(file, started.getDataString());
        assertEquals("application/pdf", started.getType());

        // Only a browser (https URLs, no type) is installed: the plain URL is opened.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(browser, filter);
        // The browser's filter has no MIME type, so the typed intent fails to resolve and the
        // screen falls back to the URL alone, which the browser matches.
        shadowOf(app()).checkActivities(true);
        web(screen).getDownloadListener().onDownloadStart(file, "ua", "", "application/pdf", 10);
        started = shadowOf(screen).getNextStartedActivity();
        assertEquals(file, started.getDataString());
        assertNull(started.getType());
    }

    @Test
    public void geolocationPromptsAreRefused() {
        for (Class<? extends AndromoActivity> screenClass : SCREENS) {
            AndromoActivity screen = start(screenClass, null).get();
            // An array gives the lambda an effectively final holder for the three answers it
            // records.
            final Object[] answer = new Object[3];
            web(screen).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example.com",
                    (origin, allow, retain) -> {
                        answer[0] = origin;
                        answer[1] = allow;
                        answer[2] = retain;
                    });
            assertEquals("https://maps.example.com", answer[0]);
            // The answers arrive boxed, so they are compared to boxed false; both allow and retain
            // must be false.
            assertEquals(false, answer[1]);
            assertEquals(false, answer[2]);
        }
    }
}
