package com.mivorio.dev712412.app997895;

/**
 * Same dialog as the metadata path, but only title and description are filled; the analytics label
 * records that this came from the error path.
 */
final class Audio555024AssetErrorRunnable implements Runnable {
	final /* synthetic */ Audio555010 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio555024AssetErrorRunnable(Audio555010 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.pendingTrackItem = null;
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
