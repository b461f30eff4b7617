package com.mivorio.dev712412.app997895;

/**
 * Same dialog as the metadata path, but only title and description are filled; the analytics label
 * records that this came from the error path.
 */
final class Audio555024$18 implements Runnable {
	final /* synthetic */ Audio555024 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio555024$18(Audio555024 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audio555024.access$4900(this.this$0);
		Audio555024.access$5200(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio555024.access$4700(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
