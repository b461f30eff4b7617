/*
 * Stream-lookup listener for one AudioItem: results are forwarded to the activity's showTrackInfo
 * with that item, and errors matter only for codes -3 and -1.
 */
package com.mivorio.dev712412.app997895;

final class Audio555069StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio555010 outer;
    final AudioItem item;
    
    Audio555069StreamInfoListener(Audio555010 outer, AudioItem item) {
	super();
	this.outer = outer;
	this.item = item;
    }
    
    @Override
    public final void onResult(StreamMetadata trackInfo) {
	this.outer.showTrackInfo(this.item, trackInfo);
    }
    @Override
    public final void onError(String errorMessage, int errorCode) {
	// Only -3 and -1 store the message in lastBadHtml, so -2, for example, leaves the previous
	// value.
	if (errorCode == -3 || errorCode == -1)
	    this.outer.lastBadHtml = errorMessage;
    }
}
