/*
 * LoadListener bound to one owner and item. Metadata is forwarded with the fixed item to the
 * owner's onMetadataLoaded, while errors only update the owner's lastFailedStreamUrl.
 */
package com.ixlerel.dev14664.app730453;

final class Audioplayer_1589036369_5159a02b9f_TrackLoadListener
		implements
		TrackCallbacks.LoadListener
{
	final Audioplayer_1589035204_122b2cf09d owner;
	final AudioItem item;
	
	Audioplayer_1589036369_5159a02b9f_TrackLoadListener(Audioplayer_1589035204_122b2cf09d owner, AudioItem item)
	{
		super();
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(StreamMetadata metadata)
	{
		owner.onMetadataLoaded(item, metadata);
	}
	
	@Override
	public final void onError(String streamUrl, int messageType)
	{
		// Only message types -3 and -1 are kept as the owner's lastFailedStreamUrl; all other types are
		// ignored.
		if (messageType == TrackCallbacks.ERROR_NO_STATUS_PAGE || messageType == TrackCallbacks.ERROR_CONNECTION)
		{
			// Each matching error overwrites the earlier URL, so only the most recent failure is
			// kept.
			owner.lastFailedStreamUrl = streamUrl;
		}
	}
}
