package com.ixlerel.dev14664.app730453;

/**
 * Fills the owner's track fields from a details lookup, then shows the details dialog.
 */
final class TrackDetailsCallback implements DetailsCallback
{
	final Audioplayer_1589035624_b8f9189f63 owner;
	final AudioItem item;

	TrackDetailsCallback(Audioplayer_1589035624_b8f9189f63 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDetails(DetailsResult result)
	{
		// Dialog 3 shows the progress, dialog 2 the track details.
		owner.removeDialog(3);
		// Cleared first so no values from the previous track remain.
		Audioplayer_1589035624_b8f9189f63.clearTrackInfo(owner);
		owner.artist = item.name;
		if (result != null)
		{
			owner.title = result.title;
			owner.album = result.album;
			owner.year = result.year;
		}
		else
		{
			// A null result shows blank title, album and year rather than the previous track's
			// values.
			owner.title = "";
			owner.album = "";
			owner.year = "";
		}
		owner.icecastName = "";
		owner.extra = item.description;
		Audioplayer_1589035624_b8f9189f63.refreshTrackInfo(owner);
		owner.trackInfoLoaded = true;
		Audioplayer_1589035624_b8f9189f63.updateTrackInfoMenu(owner);
		owner.showDialog(2);
	}
}
