package com.mivorio.dev712412.app997895;

final class Audio555011$17 implements MetadataCallback {
	final Audio555011 audio;
	private final AudioItem item;

	Audio555011$17(final Audio555011 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		audio.removeDialog(3);
		// Fields are reset first, and without metadata they are blanked, so nothing from an
		// earlier track shows through.
		audio.resetTrackInfo();
		audio.infoTitle = item.title;
		if (metadata != null) {
			audio.infoArtist = metadata.artist;
			audio.infoAlbum = metadata.album;
			audio.infoGenre = metadata.genre;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		audio.infoNotes = "";
		audio.infoDescription = item.description;
		// The info is updated and flagged as showing before dialog 2 opens, replacing dialog 3.
		audio.updateTrackInfo();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfo();
		audio.showDialog(2);
		Analytics.trackEvent("Audio",
				"Show Track Info",
				"MediaMetadata");
	}

};
