/*
 * Static checks and conversions on web-screen links: they sort a URI into app, hub or other by its
 * scheme, rebuild tel: links for the dialer and shorten decoded URIs for display.
 */
package com.ixlerel.dev14664.app730453;

import android.net.Uri;

/** Tells the web screens' links apart and makes them readable in messages. */
public final class UriHelper2 {

    /** Scheme of links that open a screen of this app, e.g. {@code andromo://Website_1589040431_9cc864c522/about.html}. */
    public static final String APP_SCHEME = "andromo";

    private static final int MAX_DISPLAY_LENGTH = 40;

    private UriHelper2() {
    }

    public static boolean isAppUri(Uri uri) {
        return APP_SCHEME.equals(uri.getScheme());
    }

    /** Pages that stay inside the WebView even when links open in other apps: local files and about: pages. */
    public static boolean isHubUri(Uri uri) {
        return "file".equals(uri.getScheme()) || "about".equals(uri.getScheme());
    }

    /** A dialer URI for a tel: link; a mistaken {@code tel://} prefix is dropped from the number. */
    public static Uri toDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        // The null guard keeps the slash loop and fromParts working on an empty number instead of
        // failing.
        if (number == null) {
            number = "";
        }
        while (number.startsWith("/")) {
            number = number.substring(1);
        }
        return Uri.fromParts("tel", number, null);
    }

    /** The URI as a person reads it, with escapes decoded. */
    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** Cuts a long display string to 40 characters, ending in an ellipsis. */
    public static String trimForDisplay(String text) {
        if (text == null || text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        // Keeps 39 characters and adds one ellipsis character, so a 50-character string comes out
        // exactly 40 long.
        return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }
}
