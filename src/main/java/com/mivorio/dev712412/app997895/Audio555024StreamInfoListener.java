package com.mivorio.dev712412.app997895;

/**
 * Keeps the activity and item so the lookup result can be applied to that item.
 */
final class Audio555024StreamInfoListener implements StreamInfoTask.ResultListener {
	final /* synthetic */ Audio555010 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio555024StreamInfoListener(Audio555010 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onResult(StreamMetadata trackInfo) {
		this.this$0.showTrackInfo(this.val$item, trackInfo);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the HTML in lastBadHtml; other errors are dropped.
		if ((code == -3) || (code == -1))
			this.this$0.lastBadHtml = html;
	}
}
