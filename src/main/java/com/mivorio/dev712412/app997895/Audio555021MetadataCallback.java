package com.mivorio.dev712412.app997895;

final class Audio555021MetadataCallback implements MetadataCallback {
    final Audio555010 this$0;
    final AudioItem val$track;

    Audio555021MetadataCallback(Audio555010 audio555021, AudioItem audioItem) {
        this.this$0 = audio555021;
        this.val$track = audioItem;
    }

    @Override // com.mivorio.dev712412.app997895.MetadataCallback
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoTitle = this.val$track.title;
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always empty on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.description;
        this.this$0.showingTrackInfo = true;
        // Set after the fields are applied and showingTrackInfo is set.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
