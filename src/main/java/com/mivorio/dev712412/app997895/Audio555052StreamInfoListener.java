/*
 * Hands a stream info result for one item to Audio555010.showTrackInfo; failures with code -3 or
 * -1 store their text in lastBadHtml.
 */
package com.mivorio.dev712412.app997895;

final class Audio555052StreamInfoListener implements StreamInfoTask.ResultListener {

	final Audio555010 outer;
	final AudioItem item;

	Audio555052StreamInfoListener(Audio555010 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(final StreamMetadata trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		switch (errorCode) {
		case -3:
			outer.lastBadHtml = html;
			break;
		case -1:
			outer.lastBadHtml = html;
			break;
		// Other codes are ignored and lastBadHtml keeps its earlier value.
		default:
			break;
		}
	}

}
