/*
 * Runnable for a failed track info lookup: it removes GETTING_TRACK_INFO_DIALOG and shows a long
 * toast. It leaves every trackInfo field and showingTrackInfo as they were.
 */
package com.ixlerel.dev14664.app730453;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audioplayer_1589035204_122b2cf09d_TrackInfoErrorTask implements Runnable {
	
	final Audioplayer_1589035204_122b2cf09d activity;
	
	Audioplayer_1589035204_122b2cf09d_TrackInfoErrorTask(Audioplayer_1589035204_122b2cf09d activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(Audioplayer_1589035204_122b2cf09d.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
