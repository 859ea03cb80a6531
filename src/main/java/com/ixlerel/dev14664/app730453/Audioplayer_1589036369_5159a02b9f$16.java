package com.ixlerel.dev14664.app730453;

final class Audioplayer_1589036369_5159a02b9f$16
		implements
		MetadataLoader.LoadListener
{
	final Audioplayer_1589036369_5159a02b9f owner;
	final AudioItem item;
	
	Audioplayer_1589036369_5159a02b9f$16(Audioplayer_1589036369_5159a02b9f owner, AudioItem item)
	{
		super();
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		Audioplayer_1589036369_5159a02b9f.applyMetadata(owner, item, metadata);
	}
	
	@Override
	public final void onMessage(String message, int messageType)
	{
		// Only message types -3 and -1 are kept as the owner's error message; all other types are
		// ignored.
		if (messageType == -3 || messageType == -1)
		{
			owner.errorMessage = message;
		}
	}
}
