/*
 * Passes a stream metadata result for one item to the owner's showTrackInfo; an error shows
 * nothing and at most records the returned HTML on the owner.
 */
package com.mivorio.dev712412.app997895;

final class TrackInfoResultListener3 implements StreamInfoTask.ResultListener {
	final Audio555072 owner;
	final AudioItem item;
	
	TrackInfoResultListener3(Audio555072 ownerParam, AudioItem itemParam) {
		owner = ownerParam;
		item = itemParam;
	}

	@Override
	public final void onResult(StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String html, int errorReason) {
		// only these two error codes keep the returned text
		switch (errorReason) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}

}
