package com.ixlerel.dev14664.app730453;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audioplayer_1589035204_122b2cf09d$19 implements Runnable {
	
	final Audioplayer_1589035204_122b2cf09d this$0;
	
	Audioplayer_1589035204_122b2cf09d$19(Audioplayer_1589035204_122b2cf09d activity) {
		this$0 = activity;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
