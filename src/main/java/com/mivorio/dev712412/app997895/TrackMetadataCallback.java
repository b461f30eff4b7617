/*
 * Metadata callback for Audio555030. It closes dialog 3, clears the pending task and item, and
 * copies the item's title and description plus the metadata's artist, album and year into the
 * activity's fields. Null metadata gives empty strings instead. It then resets the scroll
 * position, opens dialog 2 and logs an analytics event.
 */
package com.mivorio.dev712412.app997895;

final class TrackMetadataCallback implements MetadataCallback {

	private final Audio555030 activity;
	private final AudioItem item;

	TrackMetadataCallback(Audio555030 inActivity, AudioItem inItem) {
		activity = inActivity;
		item = inItem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoTitle = item.title;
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
