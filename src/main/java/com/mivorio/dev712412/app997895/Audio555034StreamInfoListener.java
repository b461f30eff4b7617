package com.mivorio.dev712412.app997895;

/**
 * Result callback for one track-info lookup. The item is captured when the callback is created.
 */
final class Audio555034StreamInfoListener implements StreamInfoTask.ResultListener
{
	final Audio555010 this$0;
	final AudioItem val$item;

	Audio555034StreamInfoListener(Audio555010 paramAudio555034, AudioItem paramAudioItem)
	{
		this.this$0 = paramAudio555034;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onResult(StreamMetadata paramTrackInfo)
	{
		this.this$0.showTrackInfo(this.val$item, paramTrackInfo);
	}

	@Override
	public final void onError(String paramString, int paramInt)
	{
		// Only codes -3 and -1 store the message in lastBadHtml. Every other code is dropped.
		if ((paramInt != -3) && (paramInt != -1))
			return;
		this.this$0.lastBadHtml = paramString;
	}
}
