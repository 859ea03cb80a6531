/*
 * Runnable that swaps GETTING_TRACK_INFO_DIALOG for TRACK_INFO_DIALOG using only the item's title
 * and description. run() removes the progress dialog, clears playback state and shows the fields.
 * It then writes all six trackInfo fields, refreshes the views and sets showingTrackInfo, in that
 * order.
 */
package com.ixlerel.dev14664.app730453;

/**
 * Fallback that fills the track fields from the item alone and leaves every other field empty.
 */
final class Audioplayer_1589036644_b470c1b6e8_ShowTrackInfoTask implements Runnable {
    /**
     * The owning activity; every field write and dialog call in run() goes to it.
     */
    final Audioplayer_1589035204_122b2cf09d player;
    final AudioItem item;

    Audioplayer_1589036644_b470c1b6e8_ShowTrackInfoTask(Audioplayer_1589035204_122b2cf09d activity, AudioItem audioItem) {
        this.player = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        player.removeDialog(Audioplayer_1589035204_122b2cf09d.GETTING_TRACK_INFO_DIALOG);
        Audioplayer_1589035204_122b2cf09d.clearPlaybackState(player);
        // Unlike the details callback, this runs before the track fields are set and before showingTrackInfo.
        Audioplayer_1589035204_122b2cf09d.showTrackInfoFields(player);
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        // The description is copied from the item as it is, so a null description stays null.
        player.trackInfoDescription = item.description;
        Audioplayer_1589035204_122b2cf09d.updateTrackInfoViews(player);
        player.showingTrackInfo = true;
        player.showDialog(Audioplayer_1589035204_122b2cf09d.TRACK_INFO_DIALOG);
    }
}
