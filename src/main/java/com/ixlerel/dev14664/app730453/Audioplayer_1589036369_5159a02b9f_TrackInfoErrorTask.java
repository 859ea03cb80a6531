/*
 * Runnable for a failed track info lookup that removes the progress dialog and shows a long toast
 * from R.string.unable_to_get_track_info. It changes no trackInfo field.
 */
package com.ixlerel.dev14664.app730453;

import android.widget.Toast;

final class Audioplayer_1589036369_5159a02b9f_TrackInfoErrorTask
		implements
		Runnable
{
	final Audioplayer_1589035204_122b2cf09d owner;
	
	Audioplayer_1589036369_5159a02b9f_TrackInfoErrorTask(Audioplayer_1589035204_122b2cf09d owner)
	{
		super();
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is dismissed first so the toast is not shown beneath it.
		owner.removeDialog(Audioplayer_1589035204_122b2cf09d.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
