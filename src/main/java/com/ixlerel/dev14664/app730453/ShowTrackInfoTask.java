package com.ixlerel.dev14664.app730453;

/**
 * Shows track details from the item alone, without a lookup. Title comes from item.title, and
 * artist, album and year stay blank.
 */
final class ShowTrackInfoTask implements Runnable
{
	final Audioplayer_1589035204_122b2cf09d owner;
	final AudioItem item;

	ShowTrackInfoTask(Audioplayer_1589035204_122b2cf09d owner, AudioItem track)
	{
		this.owner = owner;
		this.item = track;
	}

	@Override
	public final void run()
	{
		// Dialog 3 shows the progress, dialog 2 the track details.
		owner.removeDialog(Audioplayer_1589035204_122b2cf09d.GETTING_TRACK_INFO_DIALOG);
		Audioplayer_1589035204_122b2cf09d.clearPlaybackState(owner);
		Audioplayer_1589035204_122b2cf09d.showTrackInfoFields(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audioplayer_1589035204_122b2cf09d.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(Audioplayer_1589035204_122b2cf09d.TRACK_INFO_DIALOG);
	}
}
