package com.mivorio.dev712412.app997895;

final class Audio555011$16 implements TrackInfoLoader.ResultCallback {
	private final AudioItem item;
	private final Audio555011 audio;
	Audio555011$16(final Audio555011 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo ti) {
		audio.showTrackInfo(item, ti);
	}
	@Override
	public final void onTrackInfoError(final String url, final int errType) {
		// Only error types -3 and -1 record the failing URL. Any other type leaves errorUrl
		// unchanged.
		if ((errType == -3)
				|| (errType == -1)) {
			audio.errorUrl = url;
		}
	}

};
