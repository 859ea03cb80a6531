/*
 * Runnable that replaces the progress dialog with the track info dialog, using only the item's own
 * text. run() removes GETTING_TRACK_INFO_DIALOG and calls clearPlaybackState. It then writes the
 * activity's trackInfo fields and refreshes the views with updateTrackInfoViews. Only after that
 * does it set showingTrackInfo and show TRACK_INFO_DIALOG.
 */
package com.ixlerel.dev14664.app730453;

/**
 * Shows track info built only from the item's title and description. Artist, album, year and
 * shoutcast are cleared.
 */
final class Audioplayer_1589035204_122b2cf09d_ShowTrackInfoTask implements Runnable {

	final Audioplayer_1589035204_122b2cf09d activity;
	final AudioItem item;

	Audioplayer_1589035204_122b2cf09d_ShowTrackInfoTask(Audioplayer_1589035204_122b2cf09d activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audioplayer_1589035204_122b2cf09d.GETTING_TRACK_INFO_DIALOG);
		Audioplayer_1589035204_122b2cf09d.clearPlaybackState(activity);
		// Here the fields are made visible before the values are set and the views refreshed.
		Audioplayer_1589035204_122b2cf09d.showTrackInfoFields(activity);
		activity.trackInfoTitle = item.title;
		// Blank strings overwrite whatever an earlier track left in artist, album, year and
		// shoutcast.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audioplayer_1589035204_122b2cf09d.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(Audioplayer_1589035204_122b2cf09d.TRACK_INFO_DIALOG);
	}
}
