/*
 * Runnable for a failed track info lookup: it removes GETTING_TRACK_INFO_DIALOG and shows a long
 * toast, changing no trackInfo field and not showingTrackInfo.
 */
package com.ixlerel.dev14664.app730453;

import android.widget.Toast;

final class Audioplayer_1589037843_412aa52e51_TrackInfoErrorTask implements Runnable
{
    final Audioplayer_1589035204_122b2cf09d owner;

    Audioplayer_1589037843_412aa52e51_TrackInfoErrorTask(Audioplayer_1589035204_122b2cf09d player)
    {
        owner = player;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audioplayer_1589035204_122b2cf09d.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
