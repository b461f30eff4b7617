package com.mivorio.dev712412.app997895;

/**
 * Result callback for TrackInfoLoader, bound to one Audio555075 and the item being inspected.
 */
final class Audio555075$16 implements TrackInfoLoader.ResultCallback {

	final Audio555075 owner;
	final AudioItem item;

	Audio555075$16(Audio555075 owner, AudioItem item) {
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
			owner.lastFailedTrack = trackFilenameOrUrl;
			break;

		case -2:
		default:
			break;
		}
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		Audio555075.applyTrackInfo(owner, item, trackInfo);
	}

}
