package com.mivorio.dev712412.app997895;

final class Audio555074MetadataCallback implements MetadataCallback {

	final /* synthetic */ Audio555027 this$0;

	final /* synthetic */ AudioItem val$item;

	Audio555074MetadataCallback(Audio555027 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	/**
	 * Swaps dialog 3 for dialog 2. Null metadata blanks artist, album and year so values from an
	 * earlier track are not shown.
	 */
	@Override
	public void onMetadata(TrackMetadata metadata) {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.pendingTrackInfoItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		if (metadata != null) {
			this.this$0.trackInfoArtist = metadata.artist;
			this.this$0.trackInfoAlbum = metadata.album;
			this.this$0.trackInfoYear = metadata.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// Always cleared for this source.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.showingTrackInfo = true;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
