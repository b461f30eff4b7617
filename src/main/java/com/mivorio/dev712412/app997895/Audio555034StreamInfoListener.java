package com.mivorio.dev712412.app997895;

/**
 * Result callback for one track-info lookup. The item is captured when the callback is created.
 */
final class Audio555034StreamInfoListener implements StreamInfoTask.ResultListener
{
	final Audio555010 activity;
	final AudioItem item;

	Audio555034StreamInfoListener(Audio555010 paramAudio555034, AudioItem paramAudioItem)
	{
		this.activity = paramAudio555034;
		this.item = paramAudioItem;
	}

	@Override
	public final void onResult(StreamMetadata paramTrackInfo)
	{
		this.activity.showTrackInfo(this.item, paramTrackInfo);
	}

	@Override
	public final void onError(String paramString, int paramInt)
	{
		// Only codes -3 and -1 store the message in lastBadHtml. Every other code is dropped.
		if ((paramInt != -3) && (paramInt != -1))
			return;
		this.activity.lastBadHtml = paramString;
	}
}
