package com.mivorio.dev712412.app997895;

final class Audio555023$18 implements Runnable {
    final Audio555023 activity;
    final AudioItem item;

    Audio555023$18(Audio555023 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the fallback when metadata cannot be read. It shows title and description only
        // and clears the rest.
        this.activity.removeDialog(3);
        Audio555023.cancelTrackInfoTask(this.activity);
        Audio555023.resetTrackInfoDialog(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        // This runs after every field is set, since the text is built from them.
        Audio555023.updateTrackInfoText(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
