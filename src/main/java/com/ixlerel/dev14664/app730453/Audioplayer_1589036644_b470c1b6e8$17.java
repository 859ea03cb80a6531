package com.ixlerel.dev14664.app730453;

/**
 * Swaps dialog 3 for dialog 2 once the track fields are filled in. The title and URL always come
 * from the item.
 */
final class Audioplayer_1589036644_b470c1b6e8$17 implements InfoCallback {
    final Audioplayer_1589036644_b470c1b6e8 player;
    final AudioItem item;

    Audioplayer_1589036644_b470c1b6e8$17(Audioplayer_1589036644_b470c1b6e8 activity, AudioItem audioItem) {
        this.player = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        player.removeDialog(3);
        Audioplayer_1589036644_b470c1b6e8.access$4500(player);
        player.trackTitle = item.title;
        // With null info, artist, album and genre become empty strings, not null.
        if (trackInfo != null) {
            player.trackArtist = trackInfo.artist;
            player.trackAlbum = trackInfo.album;
            player.trackGenre = trackInfo.genre;
        } else {
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackGenre = "";
        }
        player.trackComment = "";
        player.trackUrl = item.url;
        Audioplayer_1589036644_b470c1b6e8.access$4300(player);
        // Set before access$4700 and showDialog(2) run.
        player.trackInfoReady = true;
        Audioplayer_1589036644_b470c1b6e8.access$4700(player);
        player.showDialog(2);
    }
}
