package com.mivorio.dev712412.app997895;

final class Audio555025$18 implements Runnable {
    final Audio555025 audio;
    final AudioItem item;

    Audio555025$18(Audio555025 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows the same track info dialog with only the item's title and description. All other
     * fields are blanked.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio555025.resetTrackInfo(this.audio);
        Audio555025.hideTrackInfoProgress(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio555025.refreshTrackInfoViews(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
