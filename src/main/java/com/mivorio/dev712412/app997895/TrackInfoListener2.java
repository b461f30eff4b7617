/*
 * Stream-info listener: a result is passed to the activity's showTrackInfo, and on error the HTML
 * body is kept only for codes -3 and -1.
 */
package com.mivorio.dev712412.app997895;

final class TrackInfoListener2 implements StreamInfoTask.ResultListener {

	private final Audio555030 activity;
	private final AudioItem item;

	TrackInfoListener2(Audio555030 inActivity, AudioItem inItem) {
		activity = inActivity;
		item = inItem;
	}

	@Override
	public final void onResult(StreamMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int responseCode) {
		// Any other response code is ignored, and the previous lastBadHtml is left unchanged.
		if (responseCode != -3 && responseCode != -1) {
			return;
		}
		activity.lastBadHtml = html;
	}

}
