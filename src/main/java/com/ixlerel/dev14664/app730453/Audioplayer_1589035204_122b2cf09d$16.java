package com.ixlerel.dev14664.app730453;

/**
 * Listener bound to one item. Loaded metadata is passed to the activity together with that item.
 */
final class Audioplayer_1589035204_122b2cf09d$16 implements TrackCallbacks.LoadListener {

	final Audioplayer_1589035204_122b2cf09d this$0;
	final AudioItem val$item;

	Audioplayer_1589035204_122b2cf09d$16(Audioplayer_1589035204_122b2cf09d activity, AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onMetadataLoaded(StreamMetadata metadata) {
		this$0.onMetadataLoaded(val$item, metadata);
	}

	@Override
	public final void onError(String response, int code) {
		// Only codes -3 and -1 keep the response in lastBadHtml. Other errors are ignored.
		if(code == -3 || code == -1)
			this$0.lastBadHtml = response;
	}
}
