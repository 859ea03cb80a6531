/*
 * Builds and starts intents for links met in the web screens: plain URLs go to whichever app views
 * them, sms links get SENDTO or VIEW, and app URIs open one of this app's own activities,
 * optionally on an asset page.
 */
package com.ixlerel.dev14664.app730453;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/** Starts other apps, and this app's own screens, for the web screens' links. */
public final class IntentHelper {

    /** Extra naming the asset page a web screen opens instead of its start URL. */
    public static final String EXTRA_NAVIGATION_PAGE = "com.ixlerel.dev14664.app730453.NAVIGATION_PAGE";

    private IntentHelper() {
    }

    /**
     * Opens the URL in whichever app views it.
     *
     * @throws android.content.ActivityNotFoundException when no app can
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK, since there is no task to join.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The intent for an sms or smsto link: smsto writes a message to the number, sms views it. */
    public static Intent createSchemeIntent(Uri uri, String scheme) {
        String action = "smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW;
        return new Intent(action, uri);
    }

    /**
     * Opens the screen of this app that an app URI names: its host is the screen's class name and
     * its path, if any, the asset page to show, e.g. {@code andromo://Website_1589040431_9cc864c522/about.html}.
     *
     * @return false when the URI names no screen of this app
     */
    public static boolean openAppUri(Context context, Uri uri) {
        String screen = uri.getHost();
        if (screen == null || screen.isEmpty()) {
            return false;
        }
        // The class name is the package name, a dot and the URI's host, e.g. host
        // Website_1589040431_9cc864c522 names that activity in this package.
        Intent intent = new Intent().setClassName(context, context.getPackageName() + "." + screen);
        // Resolved before starting so an unknown name returns false instead of throwing
        // ActivityNotFoundException.
        if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            return false;
        }
        String page = uri.getPath();
        // A bare slash names no page; a path such as /about.html is passed on with its leading
        // slash.
        if (page != null && !page.isEmpty() && !page.equals("/")) {
            intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
        }
        context.startActivity(intent);
        return true;
    }
}
