package com.mivorio.dev712412.app997895;

/**
 * Result callback for StreamInfoTask, bound to one Audio555010 and the item being inspected.
 */
final class Audio555075StreamInfoListener implements StreamInfoTask.ResultListener {

	final Audio555010 owner;
	final AudioItem item;

	Audio555075StreamInfoListener(Audio555010 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onError(String trackFilenameOrUrl, int errorCode) {
		// Only error codes -1 and -3 record the failed track
		switch (errorCode) {
		case -1:
		case -3:
			owner.lastBadHtml = trackFilenameOrUrl;
			break;

		case -2:
		default:
			break;
		}
	}

	@Override
	public void onResult(StreamMetadata trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

}
