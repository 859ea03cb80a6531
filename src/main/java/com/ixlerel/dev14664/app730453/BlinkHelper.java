/*
 * Repeats a tick through a handler on the main looper. start() posts the loop once, the loop runs
 * the tick and reposts itself 500 ms later, and stop() clears the flag and removes any pending
 * post.
 */
package com.ixlerel.dev14664.app730453;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every half second on the main thread between start() and stop(). The audio screen's
 * tick flips the current time between shown and hidden while playback is paused.
 */
public class BlinkHelper {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkHelper(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starting again while running keeps the one loop going.
     */
    public void start() {
        if (!running) {
            running = true;
            // This uses post rather than postDelayed, so the first tick runs right away; after a
            // start at 0 ms, ticks follow at about 0, 500 and 1000 ms.
            handler.post(loop);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
