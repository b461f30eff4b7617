package com.mivorio.dev712412.app997895;

/**
 * Forwards stream metadata to the outer activity and records only some errors.
 */
final class Audio555060$16 implements StreamInfoTask.ResultListener {
	final Audio555060 outer;
	final AudioItem item;

	Audio555060$16(Audio555060 audio555060, AudioItem audioitem) {
		outer = audio555060;
		item = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamMetadata m) {
		Audio555060.access$3100(outer, item, m);
	}

	@Override
	public final void onStreamError(String s, int i) {
		// Only codes -3 and -1 are stored in streamError; other codes are ignored.
		if (i == -3 || i == -1)
			outer.streamError = s;
	}
}
