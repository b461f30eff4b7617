/*
 * Completes an Audio555010 metadata lookup. It closes dialog 3, clears trackInfoTask and
 * pendingTrackItem, and fills the track fields from the captured item and the delivered metadata.
 * It then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev712412.app997895;

final class Audio555075MetadataCallback implements MetadataCallback {

	final Audio555010 owner;
	final AudioItem item;

	Audio555075MetadataCallback(Audio555010 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onMetadata(TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		if (metadata != null) {
			//set track info from metadata
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			//set empty track info
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast is empty on both branches, and title and description never come from the
		// metadata.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
