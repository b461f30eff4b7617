/*
 * Hands a stream info result for the item to showTrackInfo. On error it keeps the given string in
 * lastBadHtml for codes -3 and -1.
 */
package com.mivorio.dev712412.app997895;

final class Audio555031StreamInfoListener
		implements StreamInfoTask.ResultListener {
	private final com.mivorio.dev712412.app997895.Audio555010 activity;
	private final AudioItem item;
	Audio555031StreamInfoListener(com.mivorio.dev712412.app997895.Audio555010 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String jsoup, int code) {
 		// Both branches store the same value. Any other code, for example -2, leaves lastBadHtml
 		// unchanged.
 		if (code == -3) {
 			activity.lastBadHtml = jsoup;
 		} else if (code == -1) {
 			activity.lastBadHtml = jsoup;
 		}
	}
	
}
