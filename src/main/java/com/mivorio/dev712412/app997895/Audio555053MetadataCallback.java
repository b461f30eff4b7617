package com.mivorio.dev712412.app997895;

// Shows the track info dialog once the embedded metadata has been read
final class Audio555053MetadataCallback implements MetadataCallback {
    final Audio555015 this$0;
    final AudioItem val$a;

    Audio555053MetadataCallback(Audio555015 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingItem = null;
        this$0.trackTitle = val$a.title;
        if (metadata != null) {
            this$0.trackArtist = metadata.artist;
            this$0.trackAlbum = metadata.album;
            this$0.trackYear = metadata.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        // The comment is always cleared, whether or not metadata was read.
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$a.description;
        this$0.showingTrackInfo = true;
        this$0.trackInfoScrollY = 0;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
