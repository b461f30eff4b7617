/*
 * Relays StreamInfoTask results for one item to Audio555010. StreamInfoTask calls onResult after
 * every onError, so showTrackInfo also runs after a failure.
 */
package com.mivorio.dev712412.app997895;

	final class StreamInfoCallback implements StreamInfoTask.ResultListener {
final Audio555010 activity;
final AudioItem curItem;

StreamInfoCallback(Audio555010 main, AudioItem curItem) {
	activity = main;
	this.curItem = curItem;
}

@Override
public final void onResult(StreamMetadata md) {
      	activity.showTrackInfo(curItem, md);
}
 
@Override
public final void onError(String html, int errorType) {
	// Only these error types keep the returned page
	if (errorType != -3 && errorType != -1) {
		return;
	}
	activity.lastBadHtml = html;
}
}
