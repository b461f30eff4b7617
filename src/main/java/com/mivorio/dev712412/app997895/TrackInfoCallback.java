/*
 * MetadataCallback that closes dialog 3, clears the activity's pending track-info task and item,
 * and fills its track-info fields from the item and the tags before opening dialog 2. When the
 * metadata is null, artist, album and year are set empty and the dialog still opens. The analytics
 * event is logged in both cases, and the scroll position is reset to the top.
 */
package com.mivorio.dev712412.app997895;

	final class TrackInfoCallback implements MetadataCallback {
final Audio555010 activity;
final AudioItem curItem;

TrackInfoCallback(Audio555010 main, AudioItem curItem) {
	activity = main;
	this.curItem = curItem;
}

@Override
public final void onMetadata(TrackMetadata trackMetadata) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = curItem.title;
		if (trackMetadata != null) {
			activity.trackInfoArtist = trackMetadata.artist;
			activity.trackInfoAlbum = trackMetadata.album;
			activity.trackInfoYear = trackMetadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = curItem.description;
		activity.showingTrackInfo = true;
		activity.trackInfoScrollY = 0;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
}
}
