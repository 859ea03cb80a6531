package com.ixlerel.dev14664.app730453;

/**
 * Fills the owner's track fields from a details lookup, then shows the details dialog.
 */
final class TrackDetailsCallback implements DetailsCallback
{
	final Audioplayer_1589035204_122b2cf09d owner;
	final AudioItem item;

	TrackDetailsCallback(Audioplayer_1589035204_122b2cf09d owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(DetailsResult result)
	{
		// Dialog 3 shows the progress, dialog 2 the track details.
		owner.removeDialog(Audioplayer_1589035204_122b2cf09d.GETTING_TRACK_INFO_DIALOG);
		// Cleared first so no values from the previous track remain.
		Audioplayer_1589035204_122b2cf09d.clearPlaybackState(owner);
		owner.trackInfoTitle = item.title;
		if (result != null)
		{
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		}
		else
		{
			// A null result shows blank artist, album and year rather than the previous track's
			// values.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audioplayer_1589035204_122b2cf09d.updateTrackInfoViews(owner);
		// showingTrackInfo is set only after every field is filled, just before dialog 2 opens.
		owner.showingTrackInfo = true;
		Audioplayer_1589035204_122b2cf09d.showTrackInfoFields(owner);
		owner.showDialog(Audioplayer_1589035204_122b2cf09d.TRACK_INFO_DIALOG);
	}
}
