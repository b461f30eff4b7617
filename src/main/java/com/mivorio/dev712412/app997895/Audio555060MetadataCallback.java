/*
 * Shows metadata read for one item in Audio555015's track info dialog, closing dialog 3 and
 * clearing the pending request first.
 */
package com.mivorio.dev712412.app997895;

final class Audio555060MetadataCallback implements MetadataCallback {

	Audio555060MetadataCallback(Audio555015 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	final Audio555015 outer;
	final AudioItem item;

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.pendingItem = null;
		outer.trackTitle = item.title;
		// A null result leaves empty strings for album, artist and year rather than stale values.
		if (metadata != null) {
			outer.trackAlbum = metadata.album;
			outer.trackArtist = metadata.artist;
			outer.trackYear = metadata.year;
		} else {
			outer.trackAlbum = "";
			outer.trackArtist = "";
			outer.trackYear = "";
		}
		// Shoutcast is always blanked here.
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.showingTrackInfo = true;
		outer.trackInfoScrollY = 0;
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
