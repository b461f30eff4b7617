/*
 * Listener for one AudioItem's stream lookup on an Audio555027: results go to showTrackInfo with
 * that item, and some errors record their message.
 */
package com.mivorio.dev712412.app997895;

final class Audio555074StreamInfoListener implements StreamInfoTask.ResultListener {

	final /* synthetic */ Audio555027 activity;
	final /* synthetic */ AudioItem item;

	Audio555074StreamInfoListener(Audio555027 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public void onError(String message, int errorCode) {
		switch (errorCode) {
			// Case -1 falls through to -3, so both codes store the message, while any other code,
			// such as -2, leaves lastBadTrackInfoHtml unchanged.
			case -1:
			case -3:
				this.activity.lastBadTrackInfoHtml = message;
				break;
		}

	}

	@Override
	public void onResult(StreamMetadata metadata) {
		this.activity.showTrackInfo(this.item, metadata);
	}
}
