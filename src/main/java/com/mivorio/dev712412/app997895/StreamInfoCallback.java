package com.mivorio.dev712412.app997895;

	final class StreamInfoCallback implements StreamInfoTask.ResultListener {
final Audio555010 this$0;
final AudioItem val$curItem;

StreamInfoCallback(Audio555010 main, AudioItem curItem) {
	this$0 = main;
	this.val$curItem = curItem;
}

@Override
public final void onResult(StreamMetadata md) {
      	this$0.showTrackInfo(val$curItem, md);
}
 
@Override
public final void onError(String html, int errorType) {
	// Only these error types keep the returned page
	if (errorType != -3 && errorType != -1) {
		return;
	}
	this$0.lastBadHtml = html;
}
}
