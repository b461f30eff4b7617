package com.mivorio.dev712412.app997895;

final class TrackInfoErrorRunnable implements Runnable {
    private final AudioItem item;
    private final Audio555015 audio;

    TrackInfoErrorRunnable(Audio555015 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows the same dialog as the metadata path with all metadata empty. Here
     * trackInfoScrollY is reset before the fields are set.
     */
    @Override
    public void run() {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.pendingItem = null;
        audio.trackInfoScrollY = 0;
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
