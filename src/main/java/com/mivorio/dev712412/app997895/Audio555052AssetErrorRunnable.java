/*
 * Error-path track info display, logged to analytics as an AssetFileDescriptor error: dialog 3 is
 * removed and dialog 2 opens with only the item's title and description.
 */
package com.mivorio.dev712412.app997895;

final class Audio555052AssetErrorRunnable implements Runnable {

	final Audio555010 outer;
	final AudioItem item;

	Audio555052AssetErrorRunnable(Audio555010 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackItem = null;
		outer.trackInfoScrollY = 0;
		outer.trackInfoTitle = item.title;
		// Empty strings overwrite any values left from an earlier track.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
