package com.mivorio.dev712412.app997895;

final class Audio555054MetadataCallback implements MetadataCallback {
    final Audio555010 this$0;
    final AudioItem val$ai;

    Audio555054MetadataCallback(Audio555010 a, AudioItem paramAudioItem) {
        this$0 = a;
        val$ai = paramAudioItem;
    }

    /**
     * Dialog 3 is removed and retrieval cancelled before dialog 2 opens. If metadata is null,
     * artist, album and year are set to empty strings so values from an earlier track are not
     * shown.
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$ai.title;
        if (metadata != null) {
            this$0.trackInfoArtist = metadata.artist;
            this$0.trackInfoAlbum = metadata.album;
            this$0.trackInfoYear = metadata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$ai.description;
        this$0.showingTrackInfo = true;
        this$0.trackInfoScrollY = 0;

        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
