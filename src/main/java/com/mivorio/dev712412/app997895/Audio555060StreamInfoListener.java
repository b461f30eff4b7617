package com.mivorio.dev712412.app997895;

/**
 * Forwards stream metadata to the outer activity and records only some errors.
 */
final class Audio555060StreamInfoListener implements StreamInfoTask.ResultListener {
	final Audio555015 outer;
	final AudioItem item;

	Audio555060StreamInfoListener(Audio555015 audio555060, AudioItem audioitem) {
		outer = audio555060;
		item = audioitem;
	}

	@Override
	public final void onResult(StreamMetadata m) {
		outer.showTrackInfo(item, m);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 are stored in lastInvalidUrl; other codes are ignored.
		if (i == -3 || i == -1)
			outer.lastInvalidUrl = s;
	}
}
