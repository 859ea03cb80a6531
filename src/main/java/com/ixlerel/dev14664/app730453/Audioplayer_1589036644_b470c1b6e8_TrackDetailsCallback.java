/*
 * DetailsCallback for one item that builds the track info dialog from a details lookup. onResult
 * clears playback state, copies the title and description from the item, and copies artist, album
 * and year from the result. It then blanks shoutcast and refreshes the views before setting
 * showingTrackInfo and calling showTrackInfoFields and showDialog.
 */
package com.ixlerel.dev14664.app730453;

/**
 * Swaps dialog 3 for dialog 2 once the track fields are filled in. The title and description always come
 * from the item.
 */
final class Audioplayer_1589036644_b470c1b6e8_TrackDetailsCallback implements DetailsCallback {
    final Audioplayer_1589035204_122b2cf09d player;
    final AudioItem item;

    Audioplayer_1589036644_b470c1b6e8_TrackDetailsCallback(Audioplayer_1589035204_122b2cf09d activity, AudioItem audioItem) {
        this.player = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(DetailsResult trackInfo) {
        player.removeDialog(Audioplayer_1589035204_122b2cf09d.GETTING_TRACK_INFO_DIALOG);
        Audioplayer_1589035204_122b2cf09d.clearPlaybackState(player);
        player.trackInfoTitle = item.title;
        // With null info, artist, album and year become empty strings, not null.
        if (trackInfo != null) {
            // A non-null result is copied without checks, so any null field in it reaches the
            // player as null.
            player.trackInfoArtist = trackInfo.artist;
            player.trackInfoAlbum = trackInfo.album;
            player.trackInfoYear = trackInfo.year;
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        // Shoutcast is never taken from the result and is blanked on both paths.
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        Audioplayer_1589035204_122b2cf09d.updateTrackInfoViews(player);
        // Set before showTrackInfoFields and showDialog(2) run.
        player.showingTrackInfo = true;
        Audioplayer_1589035204_122b2cf09d.showTrackInfoFields(player);
        player.showDialog(Audioplayer_1589035204_122b2cf09d.TRACK_INFO_DIALOG);
    }
}
