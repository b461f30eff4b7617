/*
 * Shows track info built only from the item. It closes dialog 3, clears the pending task and item,
 * and resets the scroll offset. Title and description come from the item while artist, album, year
 * and shoutcast are empty. Then dialog 2 opens and an AssetFileDescriptor error event is logged.
 */
package com.mivorio.dev712412.app997895;

final class Audio555031AssetErrorRunnable
		implements Runnable {
	private final com.mivorio.dev712412.app997895.Audio555010 activity;
	private final AudioItem item;
	Audio555031AssetErrorRunnable(com.mivorio.dev712412.app997895.Audio555010 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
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
