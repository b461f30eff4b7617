package com.mivorio.dev712412.app997895;

final class TrackInfoErrorRunnable implements Runnable {
    private final AudioItem item;
    private final Audio555032 audio;

    TrackInfoErrorRunnable(Audio555032 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows the same dialog as the metadata path with all metadata empty. Here
     * prepareTrackInfoDialog runs before the fields are set and refreshTrackInfo after.
     */
    @Override
    public void run() {
        audio.removeDialog(3);
        Audio555032.clearTrackInfo(audio);
        Audio555032.prepareTrackInfoDialog(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio555032.refreshTrackInfo(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
