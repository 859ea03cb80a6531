package com.ixlerel.dev14664.app730453;

/**
 * Shows track details from the item alone, without a lookup. Artist comes from item.name, and
 * title, album and year stay blank.
 */
final class ShowTrackInfoTask implements Runnable
{
	final Audioplayer_1589035624_b8f9189f63 owner;
	final AudioItem item;

	ShowTrackInfoTask(Audioplayer_1589035624_b8f9189f63 owner, AudioItem track)
	{
		this.owner = owner;
		this.item = track;
	}

	@Override
	public final void run()
	{
		// Dialog 3 shows the progress, dialog 2 the track details.
		owner.removeDialog(3);
		Audioplayer_1589035624_b8f9189f63.clearTrackInfo(owner);
		Audioplayer_1589035624_b8f9189f63.updateTrackInfoMenu(owner);
		owner.artist = item.name;
		owner.title = "";
		owner.album = "";
		owner.year = "";
		owner.icecastName = "";
		owner.extra = item.description;
		Audioplayer_1589035624_b8f9189f63.refreshTrackInfo(owner);
		owner.trackInfoLoaded = true;
		owner.showDialog(2);
	}
}
