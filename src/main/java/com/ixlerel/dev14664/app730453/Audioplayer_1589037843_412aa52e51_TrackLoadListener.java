/*
 * LoadListener bound to one owner and item. It forwards metadata to the owner's onMetadataLoaded
 * together with that item, and records the URLs of failed streams.
 */
package com.ixlerel.dev14664.app730453;

/**
 * Forwards metadata for the track it was created with.
 */
final class Audioplayer_1589037843_412aa52e51_TrackLoadListener implements TrackCallbacks.LoadListener
{
    final Audioplayer_1589035204_122b2cf09d owner;
    final AudioItem item;

    Audioplayer_1589037843_412aa52e51_TrackLoadListener(Audioplayer_1589035204_122b2cf09d player, AudioItem audioitem)
    {
        owner = player;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata)
    {
        owner.onMetadataLoaded(item, metadata);
    }

    @Override
    public final void onError(String streamUrl, int code)
    {
        // Only error codes -3 and -1 record the message. All other codes are dropped.
        if (code == TrackCallbacks.ERROR_NO_STATUS_PAGE || code == TrackCallbacks.ERROR_CONNECTION)
        {
            // Each matching error overwrites lastFailedStreamUrl, so it holds the URL of the
            // latest such failure.
            owner.lastFailedStreamUrl = streamUrl;
        }
    }
}
