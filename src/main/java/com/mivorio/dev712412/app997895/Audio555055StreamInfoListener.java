/*
 * Delivers a stream info lookup for one item to Audio555010: showTrackInfo on success, lastBadHtml
 * on error codes -3 and -1.
 */
package com.mivorio.dev712412.app997895;

final class Audio555055StreamInfoListener implements StreamInfoTask.ResultListener {
	
	final Audio555010 activity;
	final AudioItem item;
	
	Audio555055StreamInfoListener(Audio555010 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(StreamMetadata trackInfo) {
		activity.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String htmlOrMessageOrNull, int httpCode) {
		// Any other code is ignored.
		if (httpCode == -3 || httpCode == -1) {
			activity.lastBadHtml = htmlOrMessageOrNull;
		}
	}
}
