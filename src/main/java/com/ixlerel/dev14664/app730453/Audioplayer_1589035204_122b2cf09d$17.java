package com.ixlerel.dev14664.app730453;

/**
 * Closes dialog 3, fills the track info fields from the item and the details result, and opens
 * dialog 2.
 */
final class Audioplayer_1589035204_122b2cf09d$17 implements DetailsCallback {

	final Audioplayer_1589035204_122b2cf09d this$0;
	final AudioItem val$item;

	Audioplayer_1589035204_122b2cf09d$17(Audioplayer_1589035204_122b2cf09d activity, AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onResult(DetailsResult result) {
		this$0.removeDialog(3);
		Audioplayer_1589035204_122b2cf09d.clearPlaybackState(this$0);
		this$0.trackInfoTitle = val$item.title;
		// A null result blanks artist, album and year, so values from an earlier track never show.
		if(result != null) {
			this$0.trackInfoArtist = result.artist;
			this$0.trackInfoAlbum = result.album;
			this$0.trackInfoYear = result.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audioplayer_1589035204_122b2cf09d.updateTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		Audioplayer_1589035204_122b2cf09d.showTrackInfoFields(this$0);
		this$0.showDialog(2);
	}
}
