package com.mivorio.dev712412.app997895;

final class Audio555052$17 implements MetadataCallback {

	final Audio555052 outer;
	final AudioItem item;

	Audio555052$17(Audio555052 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata trackMetadata) {
		outer.removeDialog(3);
		Audio555052.access$4900(outer);
		outer.trackInfoTitle = item.title;
		// A null trackMetadata still shows the dialog, with artist, album and year blanked to
		// empty strings.
		if (trackMetadata != null) {
			outer.trackInfoArtist = trackMetadata.artist;
			outer.trackInfoAlbum = trackMetadata.album;
			outer.trackInfoYear = trackMetadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Always cleared here, so a value from an earlier track does not remain.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio555052.access$4700(outer);
		outer.showingTrackInfo = true;
		Audio555052.access$5200(outer);
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
