/*
 * Receives metadata for one item and opens the owner's track info dialog. It removes dialog 3 and
 * clears the owner's pending loader and item, then fills title and description from the item.
 * Artist, album and year come from the metadata, or are blanked when it is null. Scrolling resets
 * before the dialog shows and an analytics event is logged.
 */
package com.mivorio.dev712412.app997895;

final class MetadataLoadedCallback2 implements MetadataCallback {
	final Audio555072 owner;
	final AudioItem item;
	
	MetadataLoadedCallback2(Audio555072 ownerParam, AudioItem itemParam) {
		owner = ownerParam;
		item = itemParam;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.trackInfoLoader = null;
		owner.trackInfoItem = null;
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
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(Audio555072.DIALOG_TRACK_INFO);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
	
}
