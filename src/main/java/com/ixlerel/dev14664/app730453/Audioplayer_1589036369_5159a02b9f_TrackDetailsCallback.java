/*
 * DetailsCallback that turns a details lookup into the track info dialog for one item. onResult
 * clears playback state and writes the title and description from the item. It takes artist, album
 * and year from the result, blanks shoutcast and refreshes the views, then shows the fields and
 * the dialog.
 */
package com.ixlerel.dev14664.app730453;

final class Audioplayer_1589036369_5159a02b9f_TrackDetailsCallback
									implements
									DetailsCallback {
    final Audioplayer_1589035204_122b2cf09d owner;
    final AudioItem item;

    Audioplayer_1589036369_5159a02b9f_TrackDetailsCallback(Audioplayer_1589035204_122b2cf09d owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(DetailsResult info) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(Audioplayer_1589035204_122b2cf09d.GETTING_TRACK_INFO_DIALOG);
        Audioplayer_1589035204_122b2cf09d.clearPlaybackState(owner);
        owner.trackInfoTitle = item.title;
        // A null info blanks artist, album and year, so no values from the previous track remain.
        if (info != null) {
            // A non-null result is copied field by field with no check, so a null artist inside it
            // stays null.
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is blanked in both branches; the result is never read for it.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audioplayer_1589035204_122b2cf09d.updateTrackInfoViews(owner);
        // Set before showTrackInfoFields and showDialog, so both see the details as shown.
        owner.showingTrackInfo = true;
        Audioplayer_1589035204_122b2cf09d.showTrackInfoFields(owner);
        owner.showDialog(Audioplayer_1589035204_122b2cf09d.TRACK_INFO_DIALOG);
    }
}
