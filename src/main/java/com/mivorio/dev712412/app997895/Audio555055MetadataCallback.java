/*
 * Copies one item's title and description and any read metadata into Audio555010's track info
 * fields, then shows dialog 2.
 */
package com.mivorio.dev712412.app997895;

final class Audio555055MetadataCallback implements MetadataCallback {
	
	final Audio555010 activity;
	final AudioItem item;

	Audio555055MetadataCallback(Audio555010 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		// Without metadata, artist, album and year are set to empty strings instead of keeping old
		// values.
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// This path always blanks the Shoutcast field.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.trackInfoScrollY = 0;
		activity.showDialog(2);
	    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
