/*
 * Runnable that shows TRACK_INFO_DIALOG for an item without looked-up details. run() first removes
 * the progress dialog, clears playback state and shows the fields. It then writes the title and
 * description from the item and blanks artist, album, year and shoutcast. Finally it refreshes the
 * views and sets showingTrackInfo just before the dialog opens.
 */
package com.ixlerel.dev14664.app730453;

final class Audioplayer_1589037843_412aa52e51_ShowTrackInfoTask implements Runnable
{
    final Audioplayer_1589035204_122b2cf09d owner;
    final AudioItem item;

    Audioplayer_1589037843_412aa52e51_ShowTrackInfoTask(Audioplayer_1589035204_122b2cf09d player, AudioItem audioitem)
    {
        owner = player;
        item = audioitem;
    }

    @Override
    public final void run()
    {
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
