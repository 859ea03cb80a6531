/*
 * DetailsCallback bound to one activity and item that turns a details lookup's result into the
 * track info dialog. onResult takes the title and description from the item, and only artist,
 * album and year from the result. Views are refreshed and showingTrackInfo is set before
 * showTrackInfoFields runs, and the dialog is shown last.
 */
package com.ixlerel.dev14664.app730453;

/**
 * Closes dialog 3, fills the track info fields from the item and the details result, and opens
 * dialog 2.
 */
final class Audioplayer_1589035204_122b2cf09d_TrackDetailsCallback implements DetailsCallback {

	final Audioplayer_1589035204_122b2cf09d activity;
	final AudioItem item;

	Audioplayer_1589035204_122b2cf09d_TrackDetailsCallback(Audioplayer_1589035204_122b2cf09d activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(DetailsResult result) {
		activity.removeDialog(Audioplayer_1589035204_122b2cf09d.GETTING_TRACK_INFO_DIALOG);
		Audioplayer_1589035204_122b2cf09d.clearPlaybackState(activity);
		activity.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from an earlier track never show.
		if(result != null) {
			// A non-null result is copied as it is, so a null artist inside it reaches the
			// activity as null.
			activity.trackInfoArtist = result.artist;
			activity.trackInfoAlbum = result.album;
			activity.trackInfoYear = result.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast is blanked on both paths because the result is never read for it.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audioplayer_1589035204_122b2cf09d.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Audioplayer_1589035204_122b2cf09d.showTrackInfoFields(activity);
		activity.showDialog(Audioplayer_1589035204_122b2cf09d.TRACK_INFO_DIALOG);
	}
}
