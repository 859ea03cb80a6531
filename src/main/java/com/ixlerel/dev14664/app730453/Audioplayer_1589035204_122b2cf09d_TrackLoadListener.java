/*
 * LoadListener that ties stream metadata and stream errors to one activity and item.
 * onMetadataLoaded passes the fixed item with each metadata to the activity, while onError only
 * writes lastFailedStreamUrl.
 */
package com.ixlerel.dev14664.app730453;

/**
 * Listener bound to one item. Loaded metadata is passed to the activity together with that item.
 */
final class Audioplayer_1589035204_122b2cf09d_TrackLoadListener implements TrackCallbacks.LoadListener {

	final Audioplayer_1589035204_122b2cf09d activity;
	final AudioItem item;

	Audioplayer_1589035204_122b2cf09d_TrackLoadListener(Audioplayer_1589035204_122b2cf09d activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(StreamMetadata metadata) {
		activity.onMetadataLoaded(item, metadata);
	}

	@Override
	public final void onError(String streamUrl, int code) {
		// Only codes -3 and -1 keep the stream URL in lastFailedStreamUrl. Other errors are ignored.
		if(code == TrackCallbacks.ERROR_NO_STATUS_PAGE || code == TrackCallbacks.ERROR_CONNECTION)
			activity.lastFailedStreamUrl = streamUrl;
	}
}
