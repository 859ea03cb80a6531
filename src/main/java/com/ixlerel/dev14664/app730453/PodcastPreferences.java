/*
 * Reads the stored playback type from private SharedPreferences and maps the stored name back to a
 * PlaybackType constant.
 */
package com.ixlerel.dev14664.app730453;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Podcast settings kept in the app's "PodcastPreferences" file.
 */
public final class PodcastPreferences {

    private static final String PREFS_NAME = "PodcastPreferences";
    private static final String PLAYBACK_TYPE = "PLAYBACK_TYPE";

    private PodcastPreferences() {
    }

    /**
     * STREAM unless another type has been stored.
     */
    public static PlaybackType getPlaybackType(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String name = preferences.getString(PLAYBACK_TYPE, PlaybackType.STREAM.name());
        try {
            return PlaybackType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlaybackType.STREAM;
        }
    }
}
