package com.mivorio.dev712412.app997895;

final class Audio555074AssetErrorRunnable implements Runnable {

	final /* synthetic */ Audio555027 this$0;

	final /* synthetic */ AudioItem val$item;

	Audio555074AssetErrorRunnable(Audio555027 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public void run() {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.pendingTrackInfoItem = null;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
