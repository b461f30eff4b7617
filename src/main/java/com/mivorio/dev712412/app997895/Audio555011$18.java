package com.mivorio.dev712412.app997895;

final class Audio555011$18 implements Runnable {
	final Audio555011 audio;
	private final AudioItem item;

	Audio555011$18(final Audio555011 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback when track info cannot be read: only the item's own title and description are
		// shown, with every other field blank.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.refreshTrackInfo();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoNotes = "";
		audio.infoDescription = item.description;
		audio.updateTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio",
				"Show Track Info",
				"Error (AssetFileDescriptor)");
	}

};
