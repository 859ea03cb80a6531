package com.ixlerel.dev14664.app730453;

/**
 * Passes metadata for this item on to the player through access$2900.
 */
final class Audioplayer_1589036644_b470c1b6e8$16 implements MetadataFetcher.LoadListener {
    final Audioplayer_1589036644_b470c1b6e8 player;
    final AudioItem item;

    Audioplayer_1589036644_b470c1b6e8$16(Audioplayer_1589036644_b470c1b6e8 activity, AudioItem audioItem) {
        this.player = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        Audioplayer_1589036644_b470c1b6e8.access$2900(player, item, metadata);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Only codes -3 and -1 are recorded. Any other code leaves metadataError unchanged.
        if ((code == -3) || (code == -1))
            player.metadataError = message;
    }
}
