package com.mivorio.dev712412.app997895;

final class Audio555023$17 implements MetadataCallback {
    final Audio555023 activity;
    final AudioItem item;

    Audio555023$17(Audio555023 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is dismissed and the pending task cancelled before dialog 2 is shown.
        this.activity.removeDialog(3);
        Audio555023.cancelTrackInfoTask(this.activity);
        this.activity.trackTitle = this.item.title;
        if (metadata != null) {
            this.activity.trackArtist = metadata.artist;
            this.activity.trackAlbum = metadata.album;
            this.activity.trackYear = metadata.year;
        } else {
            // Missing metadata blanks these fields so values from an earlier track are not shown.
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }

        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        // The fields must all be set before the text is rebuilt from them.
        Audio555023.updateTrackInfoText(this.activity);
        this.activity.showingTrackInfo = true;
        Audio555023.resetTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
