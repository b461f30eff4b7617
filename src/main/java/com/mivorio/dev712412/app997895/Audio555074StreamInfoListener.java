package com.mivorio.dev712412.app997895;

final class Audio555074StreamInfoListener implements StreamInfoTask.ResultListener {

	final /* synthetic */ Audio555027 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio555074StreamInfoListener(Audio555027 audio, AudioItem item) {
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
	public void onResult(StreamMetadata pTrackInfo) {
		this.this$0.showTrackInfo(this.val$item, pTrackInfo);
	}
}
