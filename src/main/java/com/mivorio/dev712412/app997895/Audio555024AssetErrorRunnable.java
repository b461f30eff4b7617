/*
 * On the path logged as an AssetFileDescriptor error, shows track info built only from the item.
 * It closes dialog 3, drops the pending task and item, and resets the scroll offset. Artist,
 * album, year and shoutcast are left empty before dialog 2 opens.
 */
package com.mivorio.dev712412.app997895;

final class Audio555024AssetErrorRunnable implements Runnable {
	final /* synthetic */ Audio555010 activity;
	final /* synthetic */ AudioItem item;

	Audio555024AssetErrorRunnable(Audio555010 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.pendingTrackItem = null;
		this.activity.trackInfoScrollY = 0;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.showingTrackInfo = true;
		// Every field is set before this call, so whatever builds dialog 2 reads this item's
		// values rather than an earlier track's.
		this.activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
