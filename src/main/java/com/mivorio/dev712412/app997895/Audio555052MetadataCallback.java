/*
 * Fills the Audio555010 activity's track info fields from one item and its embedded metadata, then
 * opens dialog 2 to show them.
 */
package com.mivorio.dev712412.app997895;

final class Audio555052MetadataCallback implements MetadataCallback {

	final Audio555010 outer;
	final AudioItem item;

	Audio555052MetadataCallback(Audio555010 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata trackMetadata) {
		outer.removeDialog(3);
		// Clearing trackInfoTask and pendingTrackItem ends the pending lookup before the result is
		// shown.
		outer.trackInfoTask = null;
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = item.title;
		// Null metadata gives empty strings, so no artist, album or year from an earlier track
		// remains.
		if (trackMetadata != null) {
			outer.trackInfoArtist = trackMetadata.artist;
			outer.trackInfoAlbum = trackMetadata.album;
			outer.trackInfoYear = trackMetadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.trackInfoScrollY = 0;
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
