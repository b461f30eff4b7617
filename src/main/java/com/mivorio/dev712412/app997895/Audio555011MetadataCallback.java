/*
 * Copies a possibly null TrackMetadata and the captured item's title and description onto
 * Audio555010 and clears trackInfoTask and pendingTrackItem. It then removes dialog 3 and shows
 * dialog 2.
 */
package com.mivorio.dev712412.app997895;

final class Audio555011MetadataCallback implements MetadataCallback {
	final Audio555010 audio;
	private final AudioItem item;

	Audio555011MetadataCallback(final Audio555010 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		// Null metadata yields empty artist, album and year rather than keeping the previous
		// track's values.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.trackInfoScrollY = 0;
		audio.showDialog(2);
		Analytics.trackEvent("Audio",
				"Show Track Info",
				"MediaMetadata");
	}

};
