/*
 * Replaces dialog 3 with dialog 2 showing just the item's title and description, with artist,
 * album, year and shoutcast cleared so no earlier track's values remain.
 */
package com.mivorio.dev712412.app997895;

final class Audio555011AssetErrorRunnable implements Runnable {
	final Audio555010 audio;
	private final AudioItem item;

	Audio555011AssetErrorRunnable(final Audio555010 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoScrollY = 0;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		// The error label keeps this path apart from the MediaMetadata event.
		Analytics.trackEvent("Audio",
				"Show Track Info",
				"Error (AssetFileDescriptor)");
	}

};
