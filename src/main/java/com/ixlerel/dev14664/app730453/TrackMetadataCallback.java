package com.ixlerel.dev14664.app730453;

/**
 * Forwards fetched metadata to the owner and keeps HTML from certain responses.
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
	public final void onError(String html, int responseCode)
	{
		// Only codes -3 and -1 keep their HTML. Other codes leave lastBadHtml unchanged.
		if (responseCode == TrackCallbacks.ERROR_NO_STATUS_PAGE || responseCode == TrackCallbacks.ERROR_CONNECTION)
		{
			owner.lastBadHtml = html;
		}
	}
}
