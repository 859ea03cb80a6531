package com.ixlerel.dev14664.app730453;

/**
 * Forwards fetched metadata to the owner and keeps the stream URL of certain failures.
 */
final class TrackMetadataCallback implements TrackCallbacks.LoadListener
{
	final Audioplayer_1589035204_122b2cf09d owner;
	final AudioItem item;

	TrackMetadataCallback(Audioplayer_1589035204_122b2cf09d owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(StreamMetadata metadata)
	{
		owner.onMetadataLoaded(item, metadata);
	}

	@Override
	public final void onError(String streamUrl, int code)
	{
		// Only codes -3 and -1 keep the stream URL. Other codes leave lastFailedStreamUrl unchanged.
		if (code == TrackCallbacks.ERROR_NO_STATUS_PAGE || code == TrackCallbacks.ERROR_CONNECTION)
		{
			owner.lastFailedStreamUrl = streamUrl;
		}
	}
}
