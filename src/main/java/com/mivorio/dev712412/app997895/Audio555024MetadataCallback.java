package com.mivorio.dev712412.app997895;

/**
 * Fills the track-info fields from metadata and shows dialog 2 in place of dialog 3;
 * showingTrackInfo is set before the dialog is shown.
 */
final class Audio555024MetadataCallback implements MetadataCallback {
	final /* synthetic */ Audio555010 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio555024MetadataCallback(Audio555010 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.pendingTrackItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		// Null metadata leaves empty strings rather than nulls in the artist, album and year
		// fields.
		if (metadata != null) {
			this.this$0.trackInfoArtist = metadata.artist;
			this.this$0.trackInfoAlbum = metadata.album;
			this.this$0.trackInfoYear = metadata.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.showingTrackInfo = true;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
