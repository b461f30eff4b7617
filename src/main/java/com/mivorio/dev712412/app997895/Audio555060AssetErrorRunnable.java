/*
 * Runnable for Audio555015 that shows dialog 2 with only the item's title and description after
 * the asset read fails.
 */
package com.mivorio.dev712412.app997895;

final class Audio555060AssetErrorRunnable implements Runnable {

	Audio555060AssetErrorRunnable(Audio555015 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	final Audio555015 outer;
	final AudioItem item;

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.pendingItem = null;
		// Resets the scroll offset and clears the other fields so nothing from the previous item
		// shows.
		outer.trackInfoScrollY = 0;
		outer.trackTitle = item.title;
		outer.trackAlbum = "";
		outer.trackArtist = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
