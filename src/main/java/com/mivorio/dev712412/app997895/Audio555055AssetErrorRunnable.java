/*
 * Shows dialog 2 on Audio555010 with only the item's title and description after the asset read
 * fails, and logs the error event.
 */
package com.mivorio.dev712412.app997895;

final class Audio555055AssetErrorRunnable implements Runnable {
	
	final Audio555010 activity;
	final AudioItem item;
	
	Audio555055AssetErrorRunnable(Audio555010 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		// Clearing the task and pending item first ends the request this runnable answers.
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoScrollY = 0;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
