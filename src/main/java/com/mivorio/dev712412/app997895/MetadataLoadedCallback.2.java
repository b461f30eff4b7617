package com.mivorio.dev712412.app997895;

/**
 * On success, closes dialog 3 and opens the track info dialog 2. Null metadata clears artist,
 * album and year so values from an earlier track are not shown.
 */
final class MetadataLoadedCallback implements MetadataCallback {
	final Audio555072 owner;
	final AudioItem item;
	
	MetadataLoadedCallback(Audio555072 ownerParam, AudioItem itemParam) {
		owner = ownerParam;
		item = itemParam;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoDialog();
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
	
}
