package com.mivorio.dev712412.app997895;

final class Audio555011StreamInfoListener implements StreamInfoTask.ResultListener {
	private final AudioItem item;
	private final Audio555010 audio;
	Audio555011StreamInfoListener(final Audio555010 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}
	@Override
	public final void onError(final String url, final int errType) {
		// Only error types -3 and -1 record the failing URL. Any other type leaves lastBadHtml
		// unchanged.
		if ((errType == -3)
				|| (errType == -1)) {
			audio.lastBadHtml = url;
		}
	}

};
