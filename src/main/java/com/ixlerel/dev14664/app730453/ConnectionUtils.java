/*
 * Answers whether the device has a connected network, and whether that network is Wi-Fi or mobile,
 * by reading the system's active network info. init must have stored a context before any query
 * runs, because every query reads appContext.
 */
package com.ixlerel.dev14664.app730453;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reports the device's connectivity. AudioCacheService hands it the application context when it
 * is created, before any of its callers can run.
 */
public final class ConnectionUtils {

    private static Context appContext;

    private ConnectionUtils() {
    }

    static void init(Context context) {
        // The application context is kept rather than the one passed in, so the static field does
        // not hold an activity or service alive.
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        // With no active network the info is null, which reads as disconnected.
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
