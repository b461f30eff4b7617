/*
 * Passes the finished stream-info lookup to the owning screen, together with the item it was
 * started for. On error codes -3 and -1, the returned html is stored in the owner instead.
 */
package com.mivorio.dev712412.app997895;

final class TrackInfoResultListener2 implements StreamInfoTask.ResultListener {
	final Audio555048 owner;
	final AudioItem item;
    
    TrackInfoResultListener2(Audio555048 owner, AudioItem item) {
    	this.owner = owner;
    	this.item = item;
    } 
    
    @Override
    public final void onResult(StreamMetadata metadata) {
    	owner.showTrackInfo(item, metadata);
    }

	@Override
	public final void onError(final String html, final int errorCode) {
        // The html is kept only for codes -3 and -1; other errors are dropped.
        if (errorCode == -3 || errorCode == -1) {
        	owner.lastBadTrackInfoUrl = html;
        }

	}
}
