/*
 * Applies metadata for one item. It closes dialog 3, clears the request state and takes title and
 * description from the item. Artist, album and year come from the metadata, then it opens dialog 2
 * and logs a MediaMetadata event.
 */
package com.mivorio.dev712412.app997895;

final class Audio555031MetadataCallback
		implements MetadataCallback {
	private final com.mivorio.dev712412.app997895.Audio555010 activity;
	private final AudioItem item;
	Audio555031MetadataCallback(com.mivorio.dev712412.app997895.Audio555010 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		// With null metadata the three fields become "". Otherwise each is copied directly, so a
		// null artist in the metadata stays null.
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.trackInfoScrollY = 0;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
