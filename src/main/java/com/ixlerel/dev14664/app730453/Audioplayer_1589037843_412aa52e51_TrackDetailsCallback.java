/*
 * DetailsCallback that turns a details lookup into the track info dialog for one item, replacing
 * the progress dialog.
 */
package com.ixlerel.dev14664.app730453;

final class Audioplayer_1589037843_412aa52e51_TrackDetailsCallback implements DetailsCallback
{
    final Audioplayer_1589035204_122b2cf09d owner;
    final AudioItem item;

    Audioplayer_1589037843_412aa52e51_TrackDetailsCallback(Audioplayer_1589035204_122b2cf09d player, AudioItem audioitem)
    {
        owner = player;
        item = audioitem;
    }

    @Override
    public final void onResult(DetailsResult detailsresult)
    {
        owner.removeDialog(Audioplayer_1589035204_122b2cf09d.GETTING_TRACK_INFO_DIALOG);
        Audioplayer_1589035204_122b2cf09d.clearPlaybackState(owner);
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so no value from a previous track stays in
        // them; the title and description always come from the item.
        if (detailsresult != null)
        {
            owner.trackInfoArtist = detailsresult.artist;
            owner.trackInfoAlbum = detailsresult.album;
            owner.trackInfoYear = detailsresult.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is blanked on both paths because the result is never read for it.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The views are refreshed after every field is written and before showingTrackInfo is set.
        Audioplayer_1589035204_122b2cf09d.updateTrackInfoViews(owner);
        // Set before showTrackInfoFields, so it sees the loaded info.
        owner.showingTrackInfo = true;
        Audioplayer_1589035204_122b2cf09d.showTrackInfoFields(owner);
        owner.showDialog(Audioplayer_1589035204_122b2cf09d.TRACK_INFO_DIALOG);
    }
}
