package com.ixlerel.dev14664.app730453;

final class Audioplayer_1589036369_5159a02b9f$18
		implements
		Runnable
{
	final Audioplayer_1589036369_5159a02b9f owner;
	final AudioItem item;
	
	Audioplayer_1589036369_5159a02b9f$18(Audioplayer_1589036369_5159a02b9f owner, AudioItem item)
	{
		super();
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audioplayer_1589036369_5159a02b9f.clearPreviousTrack(owner);
		// Unlike the info callback, prepareDialog runs here before the track fields are filled.
		Audioplayer_1589036369_5159a02b9f.prepareDialog(owner);
		owner.trackName = item.name;
		// With no track info, every detail except name and path is blanked.
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackExtra = "";
		owner.trackNote = "";
		owner.trackPath = item.path;
		Audioplayer_1589036369_5159a02b9f.updateDisplay(owner);
		owner.detailsShown = true;
		owner.showDialog(2);
	}
}
