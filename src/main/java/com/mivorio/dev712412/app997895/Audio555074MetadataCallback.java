/*
 * Metadata callback for an Audio555027 lookup. It closes dialog 3, clears trackInfoTask and
 * pendingTrackInfoItem, and fills title and description from the captured item and artist, album
 * and year from the metadata. It then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev712412.app997895;

final class Audio555074MetadataCallback implements MetadataCallback {

	final /* synthetic */ Audio555027 activity;

	final /* synthetic */ AudioItem item;

	Audio555074MetadataCallback(Audio555027 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public void onMetadata(TrackMetadata metadata) {
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.pendingTrackInfoItem = null;
		this.activity.trackInfoTitle = this.item.title;
		if (metadata != null) {
			this.activity.trackInfoArtist = metadata.artist;
			this.activity.trackInfoAlbum = metadata.album;
			this.activity.trackInfoYear = metadata.year;
		} else {
			// With null metadata the three fields become empty strings instead of keeping an
			// earlier track's values.
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.showingTrackInfo = true;
		this.activity.trackInfoScrollY = 0;
		this.activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
