/*
 * Asset-error fallback for an Audio555010: when run, it closes dialog 3, clears the lookup
 * references and shows dialog 2 with only the item's title and description.
 */
package com.mivorio.dev712412.app997895;

final class Audio555075AssetErrorRunnable implements Runnable {

	final Audio555010 owner;
	final AudioItem item;

	Audio555075AssetErrorRunnable(Audio555010 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = item.title;
		// The other text fields are emptied so no earlier track's values are displayed.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
