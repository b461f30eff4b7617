/*
 * Result listener for one AudioItem's stream lookup: a successful result goes to the activity's
 * showTrackInfo with that same item, while an error can only update the activity's lastBadHtml.
 */
package com.mivorio.dev712412.app997895;

	final class Audio555065StreamInfoListener implements StreamInfoTask.ResultListener {
		final Audio555010 activity;
		final AudioItem item;

		Audio555065StreamInfoListener(Audio555010 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onResult(StreamMetadata trackInfo) {
			activity.showTrackInfo(item, trackInfo);
		}

		@Override
		public final void onError(String track, int result) {
			// Only the error codes -1 and -3 are remembered
			if ((result != -3) && (result != -1)) {
				// For example, result -2 returns here and lastBadHtml keeps its earlier value.
				return;
			}
			activity.lastBadHtml = track;
		}
	}
