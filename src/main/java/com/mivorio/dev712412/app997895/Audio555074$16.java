package com.mivorio.dev712412.app997895;

final class Audio555074$16 implements TrackInfoLoader.ResultCallback {

	final /* synthetic */ Audio555074 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio555074$16(Audio555074 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	/**
	 * Only codes -1 and -3 keep the message; all other codes are ignored.
	 */
	@Override
	public void onError(String message, int errorCode) {
		switch (errorCode) {
			case -1:
			case -3:
				this.this$0.lastBadTrackInfoHtml = message;
				break;
		}

	}

	@Override
	public void onTrackInfoLoaded(TrackInfo pTrackInfo) {
		Audio555074.access$3100(this.this$0, this.val$item, pTrackInfo);
	}
}
