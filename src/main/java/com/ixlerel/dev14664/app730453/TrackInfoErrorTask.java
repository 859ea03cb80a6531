/*
 * Closes the track-info progress dialog on the owner activity, then shows a long toast saying the
 * track info could not be fetched.
 */
package com.ixlerel.dev14664.app730453;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	final Audioplayer_1589035204_122b2cf09d owner;

	TrackInfoErrorTask(Audioplayer_1589035204_122b2cf09d owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Dialog 3 shows the progress.
		owner.removeDialog(Audioplayer_1589035204_122b2cf09d.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
