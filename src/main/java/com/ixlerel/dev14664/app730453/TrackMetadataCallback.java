package com.ixlerel.dev14664.app730453;

/**
 * Forwards fetched metadata to the owner and keeps HTML from certain responses.
 */
final class TrackMetadataCallback implements MetadataFetcher.TrackCallback
{
	final Audioplayer_1589035624_b8f9189f63 owner;
	final AudioItem item;

	TrackMetadataCallback(Audioplayer_1589035624_b8f9189f63 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		Audioplayer_1589035624_b8f9189f63.onMetadataLoaded(owner, item, metadata);
	}

	@Override
	public final void onResponse(String html, int responseCode)
	{
		// Only codes -3 and -1 keep their HTML. Other codes leave lastBadHtml unchanged.
		if (responseCode == -3 || responseCode == -1)
		{
			owner.lastBadHtml = html;
		}
	}
}
