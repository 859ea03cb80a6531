package com.ixlerel.dev14664.app730453;

/**
 * Shows track info built only from the item's title and description. Artist, album, year and
 * shoutcast are cleared.
 */
final class Audioplayer_1589035204_122b2cf09d$18 implements Runnable {

	final Audioplayer_1589035204_122b2cf09d this$0;
	final AudioItem val$item;

	Audioplayer_1589035204_122b2cf09d$18(Audioplayer_1589035204_122b2cf09d activity, AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audioplayer_1589035204_122b2cf09d.clearPlaybackState(this$0);
		// Here the fields are made visible before the values are set and the views refreshed.
		Audioplayer_1589035204_122b2cf09d.showTrackInfoFields(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audioplayer_1589035204_122b2cf09d.updateTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
