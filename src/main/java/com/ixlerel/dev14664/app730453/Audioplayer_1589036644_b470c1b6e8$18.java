package com.ixlerel.dev14664.app730453;

/**
 * Fallback that fills the track fields from the item alone and leaves every other field empty.
 */
final class Audioplayer_1589036644_b470c1b6e8$18 implements Runnable {
    final Audioplayer_1589036644_b470c1b6e8 player;
    final AudioItem item;

    Audioplayer_1589036644_b470c1b6e8$18(Audioplayer_1589036644_b470c1b6e8 activity, AudioItem audioItem) {
        this.player = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Audioplayer_1589036644_b470c1b6e8.access$4500(player);
        // Unlike $17, this runs before the track fields are set and before trackInfoReady.
        Audioplayer_1589036644_b470c1b6e8.access$4700(player);
        player.trackTitle = item.title;
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackGenre = "";
        player.trackComment = "";
        player.trackUrl = item.url;
        Audioplayer_1589036644_b470c1b6e8.access$4300(player);
        player.trackInfoReady = true;
        player.showDialog(2);
    }
}
