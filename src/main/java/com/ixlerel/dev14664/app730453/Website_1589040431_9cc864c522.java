/*
 * Shows a web page inside a WebView screen and routes its links, downloads, load errors and
 * location prompts. onCreate configures the view and picks what to load first. PageClient records
 * lastUrl and lastNavigatedUrl as pages start, fail and navigate, and sends non-web schemes to
 * other apps through intents. ChromeClient answers storage-quota and geolocation prompts, and
 * holds a pending geolocation callback until onRequestPermissionsResult settles it. The loading
 * flag and refreshItem show a toolbar spinner during loads, and the resumed flag, set in onResume
 * and cleared in onPause, keeps error dialogs from opening while the screen is in the background.
 */
package com.ixlerel.dev14664.app730453;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website_1589040431_9cc864c522 extends AndromoActivity {

    WebView webView;
    MenuItem refreshItem;

    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable
     * delegates to it with the fixed key "material".
     */
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website_1589040431_9cc864c522_activity_title);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    /**
     * -1 marks the display mode as not yet read; onCreate fills it from AppNameHelper on the first
     * pass.
     */
    int adStyle = -1;

    /**
     * URL of the last page that started loading, never "about:blank". The error handler, its Retry
     * button and the refresh menu item all reload from it.
     */
    private String lastUrl;

    private int pendingIndex = -1;

    private boolean openExternally = false;

    /**
     * True only between onResume and onPause; handleLoadError checks it so no dialog is built
     * while the activity is not in the foreground.
     */
    private boolean resumed;

    /**
     * Set in onPageStarted and cleared in onPageFinished. onCreateOptionsMenu reads it so a menu
     * created mid-load still shows the spinner.
     */
    private boolean loading = false;

    private boolean geolocationEnabled = false;
    /**
     * Drives five WebView settings at once in onCreate: built-in zoom, zoom support, overview mode
     * and wide viewport.
     */
    private boolean zoomEnabled = true;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (adStyle == -1) {
            adStyle = AppNameHelper.getDisplayMode(this);
        }

        setToolbarTitle(R.string.Website_1589040431_9cc864c522_activity_title);

        // Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
        // onPageFinished, which fail if no instance was created.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Hides the on-screen zoom buttons while pinch zoom, when enabled, keeps working.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are handed to another app as a view intent typed with the server's MIME type.
        // If no app claims that type, the bare URL is opened through IntentHelper instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Website_1589040431_9cc864c522.this.startActivity(intent);
                }
                catch (android.content.ActivityNotFoundException ex) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String pageName = "";
        Intent intent = getIntent();
        if (intent != null)
            pageName = intent.getStringExtra("com.ixlerel.dev14664.app730453.NAVIGATION_PAGE");
        if (pageName != null && !pageName.equals(""))
            webView.loadUrl("file:///android_asset/Website_1589040431_9cc864c522" + pageName);
        else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website_1589040431_9cc864c522_webview_content));
        }

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdType.AdPlacements.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Guarded because onRenderProcessGone may already have destroyed the view and set the
        // field to null.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    /**
     * Both location permissions are requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Pending geolocation prompt, stored by onGeolocationPermissionsShowPrompt while the system
     * permission request is outstanding. It is answered and cleared in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handled only for request code 1 and only while a prompt is pending. Any other result
        // goes to the superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {

            boolean granted = false;

            // Granted only if every entry is granted. For example, [GRANTED, DENIED] breaks out on
            // the second entry with false. An empty array, as from an interrupted request, leaves
            // false.
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                    else {
                        granted = true;
                    }
                }
            }

            // The third argument false tells WebView not to remember the decision, so the page
            // asks again next time.
            geoCallback.invoke(geoOrigin, granted, false);
            geoCallback = null;
            geoOrigin = null;
        }
        else {
            // Permission request code is not handled here.
            // Call the super implementation to handle permission result.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Answers the page's storage-quota and geolocation requests.
     */
    final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants double the size the page estimated it needs. For example, an estimate of 5 MB
            // yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // When geolocation is switched off, every origin is refused at once without asking the
            // system.
            if (geolocationEnabled) {
                // Both permissions must already be held to answer immediately. Otherwise the
                // callback is stored and either a rationale dialog or the system request follows.
                if (ContextCompat.checkSelfPermission(Website_1589040431_9cc864c522.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Website_1589040431_9cc864c522.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                }
                else {
                    geoCallback = callback;
                    geoOrigin = origin;

                    // The rationale dialog appears only when the system reports that the user has
                    // refused before. OK goes on to the real request, while Cancel or dismissing
                    // the dialog denies the origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website_1589040431_9cc864c522.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Website_1589040431_9cc864c522.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website_1589040431_9cc864c522.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        new android.app.AlertDialog.Builder(Website_1589040431_9cc864c522.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
                    }
                    else {
                        ActivityCompat.requestPermissions(Website_1589040431_9cc864c522.this, locationPermissions, 1);
                    }
                }
            }
            else {
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Tracks page loads for the refresh spinner and error recovery, and decides for each
     * navigation whether the WebView loads it or an external app handles it.
     */
    final class PageClient extends WebViewClient {
        /**
         * Last URL this client let through or sent out. The about:blank branch of handleUrlScheme
         * replays it.
         */
        String lastNavigatedUrl = "";

        /**
         * Acts only when the failing URL equals lastUrl, i.e. the page itself failed. A failed
         * image or script has a different URL and is ignored. The view is blanked, then a dialog
         * offers Retry, which reloads lastUrl. lastUrl stays valid because onPageStarted skips
         * about:blank.
         */
        private void handleLoadError(final WebView webView, String url) {
            if (lastUrl != null && lastUrl.equals(url)) {
                webView.loadUrl("about:blank");

                if (resumed && !isFinishing()) {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Website_1589040431_9cc864c522.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (lastUrl != null) {
                                webView.loadUrl(lastUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The blank page loaded after an error must not overwrite lastUrl, or Retry and
            // refresh would reload the blank page.
            if (!url.equals("about:blank")) {
                lastUrl = url;
            }

            loading = true;
            updateRefreshItem();
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                // Removing the progress bar action view brings back the normal refresh icon.
                refreshItem.setActionView(null);
            }
            CookieSyncManager.getInstance().sync();

            // Clearing history on the blank error page stops Back from returning to it or to the
            // page that failed.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Both error overloads feed the same handler. This one also fires for subresources,
            // which the lastUrl comparison filters out.
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded and blocked. Any other URL goes through the scheme
            // router.
            if (url != null && !url.equals("")) {
                return handleUrlScheme(view, Uri.parse(url));
            }
            else {
                lastNavigatedUrl = url;
                return true;
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlScheme(view, request.getUrl());
        }

        /**
         * Returns false and shows the given message when no activity can take the intent. Passing
         * 0 for the message suppresses the toast.
         */
        private boolean launchIntentForUri(String action, Uri uri, int errorStringResId) {
            lastNavigatedUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception ex) {
                if (errorStringResId != 0) {
                    Toast.makeText(Website_1589040431_9cc864c522.this.getApplicationContext(), errorStringResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        private boolean launchIntentForScheme(Uri uri, String scheme) {
            lastNavigatedUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createSchemeIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception ex) {
                Toast.makeText(Website_1589040431_9cc864c522.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when this code handled the URI itself and false when the WebView should
         * load it. Branches are tried in order: app URIs, then tel, sms/smsto, mailto, geo, market
         * and vnd.youtube, then the open-externally mode, and finally ordinary web URLs. Every
         * scheme branch returns true even when no app could open the link, so the WebView never
         * tries to render those schemes.
         */
        private boolean handleUrlScheme(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriHelper2.isAppUri(uri)) {
                if (!IntentHelper.openAppUri(Website_1589040431_9cc864c522.this, uri)) {
                    Toast.makeText(
                            Website_1589040431_9cc864c522.this.getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriHelper2.toDisplayString(uri)),
                            Toast.LENGTH_SHORT)
                            .show();
                }

                lastNavigatedUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme)) {
                launchIntentForUri(Intent.ACTION_DIAL, UriHelper.withProtection(UriHelper2.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentForScheme(UriHelper.withProtection(uri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                launchIntentForUri(Intent.ACTION_VIEW, UriHelper.withProtection(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                launchIntentForUri(Intent.ACTION_VIEW, UriHelper.withProtection(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                launchIntentForUri(Intent.ACTION_VIEW, UriHelper.withProtection(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                launchIntentForUri(Intent.ACTION_VIEW, UriHelper.withProtection(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            else if (openExternally) {
                Uri externalUri = null;
                String externalUrl = null;
                try {
                    // Hub URIs stay inside the WebView even in external mode; every other URI is
                    // converted and opened outside.
                    if (UriHelper2.isHubUri(uri)) {
                        lastNavigatedUrl = url;
                        return false;
                    }

                    externalUri = UriHelper.toIntentUri(uri);
                    externalUrl = externalUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), externalUrl);
                    }
                    catch (ActivityNotFoundException e) {
                        Toast.makeText(Website_1589040431_9cc864c522.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastNavigatedUrl = externalUrl;
                    return true;
                }
                catch (Exception ex) {
                    if (UriHelper2.isHubUri(uri)) {
                        Toast.makeText(
                                Website_1589040431_9cc864c522.this.getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriHelper2.trimForDisplay(UriHelper2.toDisplayString(uri))),
                                Toast.LENGTH_SHORT)
                                .show();
                        lastNavigatedUrl = url;
                    }
                    else if (externalUri != null) {
                        Toast.makeText(
                                Website_1589040431_9cc864c522.this.getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriHelper2.toDisplayString(externalUri)),
                                Toast.LENGTH_SHORT)
                                .show();
                        lastNavigatedUrl = externalUrl;
                    }
                    else {
                        Toast.makeText(
                                Website_1589040431_9cc864c522.this.getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriHelper2.toDisplayString(uri)),
                                Toast.LENGTH_SHORT)
                                .show();
                        lastNavigatedUrl = url;
                    }
                }

                return true;
            }
            else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(lastNavigatedUrl);
                boolean shouldUseFallback = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        shouldUseFallback = true;
                    }
                }

                if (shouldUseFallback) {
                    // Use Uri from last navigation
                    handleUrlScheme(view, lastUri);
                }
                else {
                    view.loadUrl(lastNavigatedUrl);
                }
                return true;
            }
            else {
                lastNavigatedUrl = url;
                return false;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Back walks the WebView history before leaving the activity. A view released after its
        // renderer went away has no history.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu can be built after a page has started loading, so the spinner is reapplied here
        // if loading is still true.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Replaces the refresh icon with a spinner. onPageFinished undoes this by clearing the action
     * view.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            refreshItem.setActionView(new ProgressBar(this));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Prefers lastUrl over reload() so that after an error the failed page is
                    // requested again instead of the blank page now showing.
                    if (lastUrl != null) {
                        webView.loadUrl(lastUrl);
                    }
                    else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the WebView and cookie syncing together with the activity, and clearing resumed,
        // keeps background work and error dialogs off while the screen is hidden.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }
    
    /**
     * Calls a no-argument WebView method by name through reflection. A missing method or a failed
     * call is silently ignored, and nothing happens once the view has been released.
     */
    private void invokeWebViewMethod(String name)
    {
        if (webView == null)
        {        	
        	return;
        }
        

        try
        {
            Method method = WebView.class.getMethod(name);
            method.invoke(webView);
        }
        catch (NoSuchMethodException ignored)
        {
        }
        catch (IllegalAccessException ignored)
        {
        }
        catch (InvocationTargetException ignored)
        {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same layout used in onCreate.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdType.AdPlacements.CONTENT);
    }
}
