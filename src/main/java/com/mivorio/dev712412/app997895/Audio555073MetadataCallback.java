package com.mivorio.dev712412.app997895;

/**
 * Fills the activity's shared track-info fields from metadata for the captured item, then shows
 * dialog 2.
 */
final class Audio555073MetadataCallback implements MetadataCallback {
    final Audio555073 this$0;
    final AudioItem val$item;

    Audio555073MetadataCallback(Audio555073 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
	public final void onMetadata(TrackMetadata metaData) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.gettingTrackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // Null metadata clears artist, album and year to empty strings, so values from a
        // previously shown track never remain.
        if (metaData != null) {
            this.this$0.trackInfoArtist = metaData.artist;
            this.this$0.trackInfoAlbum = metaData.album;
            this.this$0.trackInfoYear = metaData.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // Every field is set before showDialog(2), so the dialog reads this
        // track's values.
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
