/*
 * Runnable that shows TRACK_INFO_DIALOG for an item when no looked-up details are available, using
 * only its title and description.
 */
package com.ixlerel.dev14664.app730453;

final class Audioplayer_1589036369_5159a02b9f_ShowTrackInfoTask
		implements
		Runnable
{
	/**
	 * The activity whose dialogs and trackInfo fields run() changes; it is set once in the
	 * constructor.
	 */
	final Audioplayer_1589035204_122b2cf09d owner;
	final AudioItem item;
	
	Audioplayer_1589036369_5159a02b9f_ShowTrackInfoTask(Audioplayer_1589035204_122b2cf09d owner, AudioItem item)
	{
		super();
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(Audioplayer_1589035204_122b2cf09d.GETTING_TRACK_INFO_DIALOG);
		Audioplayer_1589035204_122b2cf09d.clearPlaybackState(owner);
		// Unlike the info callback, showTrackInfoFields runs here before the track fields are filled.
		Audioplayer_1589035204_122b2cf09d.showTrackInfoFields(owner);
		owner.trackInfoTitle = item.title;
		// With no track info, every detail except title and description is blanked.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The views are refreshed only after all six trackInfo fields have been written.
		Audioplayer_1589035204_122b2cf09d.updateTrackInfoViews(owner);
		// showingTrackInfo is set after the views are refreshed and just before the dialog is
		// shown.
		owner.showingTrackInfo = true;
		owner.showDialog(Audioplayer_1589035204_122b2cf09d.TRACK_INFO_DIALOG);
	}
}
