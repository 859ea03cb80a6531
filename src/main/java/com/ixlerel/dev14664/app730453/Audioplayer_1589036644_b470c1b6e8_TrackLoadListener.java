/*
 * LoadListener tied to one player and item. Each metadata delivery goes to the player's
 * onMetadataLoaded with the fixed item. Errors with ERROR_NO_STATUS_PAGE or ERROR_CONNECTION store
 * the failing stream URL in lastFailedStreamUrl, replacing any earlier one.
 */
package com.ixlerel.dev14664.app730453;

/**
 * Passes metadata for this item on to the player through onMetadataLoaded.
 */
final class Audioplayer_1589036644_b470c1b6e8_TrackLoadListener implements TrackCallbacks.LoadListener {
    final Audioplayer_1589035204_122b2cf09d player;
    final AudioItem item;

    Audioplayer_1589036644_b470c1b6e8_TrackLoadListener(Audioplayer_1589035204_122b2cf09d activity, AudioItem audioItem) {
        this.player = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata) {
        player.onMetadataLoaded(item, metadata);
    }

    @Override
    public final void onError(String streamUrl, int code) {
        // Only codes -3 and -1 are recorded. Any other code leaves lastFailedStreamUrl unchanged.
        if ((code == TrackCallbacks.ERROR_NO_STATUS_PAGE) || (code == TrackCallbacks.ERROR_CONNECTION))
            player.lastFailedStreamUrl = streamUrl;
    }
}
