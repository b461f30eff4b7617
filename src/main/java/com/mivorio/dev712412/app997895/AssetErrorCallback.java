package com.mivorio.dev712412.app997895;

	final class AssetErrorCallback implements Runnable {
final Audio555010 this$0;
final AudioItem val$curItem;

AssetErrorCallback(Audio555010 main, AudioItem curItem) {
	this$0 = main;
	this.val$curItem = curItem;
}

@Override
public final void run() {
		// Fallback path: shows the track info dialog with only the item's own title and
		// description, and clears every other field.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingTrackItem = null;
		this$0.trackInfoScrollY = 0;
		this$0.trackInfoTitle = val$curItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$curItem.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
}
}
