package com.mivorio.dev712412.app997895;

/**
 * Forwards stream metadata to the outer activity and records only some errors.
 */
final class Audio555060StreamInfoListener implements StreamInfoTask.ResultListener {
	final Audio555015 outer;
	final AudioItem item;

	Audio555060StreamInfoListener(Audio555015 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(StreamMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 are stored in lastInvalidUrl; other codes are ignored.
		if (code == -3 || code == -1)
			outer.lastInvalidUrl = url;
	}
}
