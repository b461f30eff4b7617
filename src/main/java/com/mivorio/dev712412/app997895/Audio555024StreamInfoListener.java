/*
 * Passes a stream info result for the captured item to showTrackInfo. On error it keeps the HTML
 * in lastBadHtml only when the code is -3 or -1, and ignores any other code.
 */
package com.mivorio.dev712412.app997895;

final class Audio555024StreamInfoListener implements StreamInfoTask.ResultListener {
	final /* synthetic */ Audio555010 activity;
	final /* synthetic */ AudioItem item;

	Audio555024StreamInfoListener(Audio555010 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(StreamMetadata trackInfo) {
		this.activity.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String html, int code) {
		if ((code == -3) || (code == -1))
			this.activity.lastBadHtml = html;
	}
}
