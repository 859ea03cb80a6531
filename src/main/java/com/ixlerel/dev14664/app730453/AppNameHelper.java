/*
 * Gives the resource id of the app's label and its text, and always reports the no-ads display
 * mode.
 */
package com.ixlerel.dev14664.app730453;

import android.content.Context;

/** The app's name as shown to the user, and the screens' ad display mode. */
public final class AppNameHelper {

    /** The only display mode: no ad is shown (see AdHelper). */
    public static final int DISPLAY_MODE_NO_ADS = 0;

    private AppNameHelper() {
    }

    /** The string resource id of the app's label. */
    public static int getAppNameId(Context context) {
        int id = context.getApplicationInfo().labelRes;
        // labelRes is 0 when the manifest label is a literal string rather than a resource, so
        // app_name is used then.
        return id != 0 ? id : R.string.app_name;
    }

    public static String getAppName(Context context, int appNameId) {
        return context.getString(appNameId);
    }

    public static int getDisplayMode(Context context) {
        return DISPLAY_MODE_NO_ADS;
    }
}
