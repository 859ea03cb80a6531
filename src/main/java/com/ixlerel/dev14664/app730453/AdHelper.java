/*
 * Keeps a screen's ad layout hidden. Loading an ad and showing a content ad both set the layout to
 * GONE, and a restart does nothing.
 */
package com.ixlerel.dev14664.app730453;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN: this app has no ad network. AdHelper shows no ad; it only keeps the screens' ad
 * layouts hidden.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout, AdType.AdPlacements placement) {
        showContentAd(activity, adLayout);
    }

    public static void showContentAd(Activity activity, LinearLayout adLayout) {
        // A null layout is skipped, so callers need not check for one.
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void onActivityRestart() {
    }
}
