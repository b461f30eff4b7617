package com.mivorio.dev712412.app997895;

	/**
	 * Result callback for track info loading on one audio item; both outcomes are passed back to
	 * the outer activity.
	 */
	final class Audio555065StreamInfoListener implements StreamInfoTask.ResultListener {
		final Audio555010 this$0;
		final AudioItem val$ai;

		Audio555065StreamInfoListener(Audio555010 paramAudio555065, AudioItem paramAudioItem) {
			this$0 = paramAudio555065;
			val$ai = paramAudioItem;
		}

		@Override
		public final void onResult(StreamMetadata trackInfo) {
			this$0.showTrackInfo(val$ai, trackInfo);
		}

		@Override
		public final void onError(String track, int result) {
			// Only the error codes -1 and -3 are remembered
			if ((result != -3) && (result != -1)) {
				return;
			}
			this$0.lastBadHtml = track;
		}
	}
