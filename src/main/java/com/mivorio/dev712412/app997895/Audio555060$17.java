package com.mivorio.dev712412.app997895;

/**
 * On metadata arrival, dismisses dialog 3, fills the track fields and shows dialog 2.
 */
final class Audio555060$17 implements MetadataCallback {

	Audio555060$17(Audio555060 audio555060, AudioItem audioitem) {
		outer = audio555060;
		item = audioitem;
	}

	final Audio555060 outer;
	final AudioItem item;

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		outer.removeDialog(3);
		Audio555060.access$4900(outer);
		outer.trackTitle = item.title;
		if (metadata != null) {
			outer.trackAlbum = metadata.album;
			outer.trackArtist = metadata.artist;
			outer.trackYear = metadata.year;
		} else {
			// Null metadata blanks these fields so values from the previous track do not remain.
			outer.trackAlbum = "";
			outer.trackArtist = "";
			outer.trackYear = "";
		}
		outer.trackComment = "";
		outer.trackDescription = item.description;
		Audio555060.access$4700(outer);
		outer.trackInfoShown = true;
		Audio555060.access$5200(outer);
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
