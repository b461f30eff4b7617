/*
 * Fallback for Audio555027 on the AssetFileDescriptor error path. It clears trackInfoTask and
 * pendingTrackInfoItem, fills title and description from the item with every other field blank,
 * and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev712412.app997895;

final class Audio555074AssetErrorRunnable implements Runnable {

	final /* synthetic */ Audio555027 activity;

	final /* synthetic */ AudioItem item;

	Audio555074AssetErrorRunnable(Audio555027 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public void run() {
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.pendingTrackInfoItem = null;
		this.activity.trackInfoScrollY = 0;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
		// This is logged apart from the MediaMetadata path.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
