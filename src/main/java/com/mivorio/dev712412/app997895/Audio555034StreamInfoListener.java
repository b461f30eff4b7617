package com.mivorio.dev712412.app997895;

/**
 * Result callback for one track-info lookup. The item is captured when the callback is created.
 */
final class Audio555034StreamInfoListener implements StreamInfoTask.ResultListener
{
	final Audio555010 activity;
	final AudioItem item;

	Audio555034StreamInfoListener(Audio555010 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(StreamMetadata metadata)
	{
		this.activity.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only codes -3 and -1 store the message in lastBadHtml. Every other code is dropped.
		if ((code != -3) && (code != -1))
			return;
		this.activity.lastBadHtml = url;
	}
}
