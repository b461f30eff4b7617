/*
 * Turns metadata for one item into the activity's track info fields and shows them. Dialog 3 is
 * closed and the request state is cleared first. Title and description always come from the item,
 * and shoutcast is always empty.
 */
package com.mivorio.dev712412.app997895;

final class Audio555024MetadataCallback implements MetadataCallback {
	final /* synthetic */ Audio555010 activity;
	final /* synthetic */ AudioItem item;

	Audio555024MetadataCallback(Audio555010 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.pendingTrackItem = null;
		this.activity.trackInfoTitle = this.item.title;
		// For example, null metadata gives artist "", album "" and year "". A non-null object with
		// a null year copies that null as is.
		if (metadata != null) {
			this.activity.trackInfoArtist = metadata.artist;
			this.activity.trackInfoAlbum = metadata.album;
			this.activity.trackInfoYear = metadata.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.showingTrackInfo = true;
		this.activity.trackInfoScrollY = 0;
		// Opened only after all fields and the scroll offset are set, then logged as
		// MediaMetadata.
		this.activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
