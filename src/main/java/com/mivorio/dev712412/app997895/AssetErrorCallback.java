/*
 * Runnable that closes the activity's dialog 3, clears any pending track-info lookup, fills the
 * track-info fields from the item's own title and description with the rest blank, then shows
 * dialog 2 and logs an analytics event.
 */
package com.mivorio.dev712412.app997895;

	final class AssetErrorCallback implements Runnable {
final Audio555010 activity;
final AudioItem curItem;

AssetErrorCallback(Audio555010 main, AudioItem curItem) {
	activity = main;
	this.curItem = curItem;
}

@Override
public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoScrollY = 0;
		activity.trackInfoTitle = curItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = curItem.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
}
}
