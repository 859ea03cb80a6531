/*
 * Declares a broadcast receiver whose onReceive ignores every intent it gets.
 */
package com.ixlerel.dev14664.app730453;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // does nothing
    }
}
