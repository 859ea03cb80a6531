/*
 * Runnable run when track info cannot be fetched. It ends the GETTING_TRACK_INFO_DIALOG wait and
 * reports the failure with a long toast, using the player as the context.
 */
package com.ixlerel.dev14664.app730453;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of dialog 2. The track fields are left untouched.
 */
final class Audioplayer_1589036644_b470c1b6e8_TrackInfoErrorTask implements Runnable {
    final Audioplayer_1589035204_122b2cf09d player;

    Audioplayer_1589036644_b470c1b6e8_TrackInfoErrorTask(Audioplayer_1589035204_122b2cf09d activity) {
        this.player = activity;
    }

    @Override
    public final void run() {
        player.removeDialog(Audioplayer_1589035204_122b2cf09d.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
