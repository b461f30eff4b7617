package com.mivorio.dev712412.app997895;

final class Audio555077MetadataCallback implements MetadataCallback {
    final Audio555077 this$0;
    final AudioItem val$item;

    Audio555077MetadataCallback(Audio555077 audio, AudioItem audioitem) {
        this.this$0 = audio;
        val$item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoTitle = val$item.title;
        // Null metadata gives empty strings rather than nulls, so the views show blank fields and
        // nothing carries over from a previous track.
        if (trackmetadata != null) {
            this.this$0.trackInfoArtist = trackmetadata.artist;
            this.this$0.trackInfoAlbum = trackmetadata.album;
            this.this$0.trackInfoYear = trackmetadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // This path has no stream data, so the shoutcast field is always cleared.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showDialog(2);
        // The label records that the info came from media metadata.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
