package com.mivorio.dev712412.app997895;

final class ErrorInfoRunnable implements Runnable {

    final Audio555015 screen;
    final AudioItem item;

    ErrorInfoRunnable(Audio555015 screen, AudioItem item) {
        this.screen = screen;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as MetadataLoadedCallback with artist, album and year always blank, except
        // that trackInfoScrollY is reset before the fields are set.
        screen.removeDialog(3);
        screen.infoTask = null;
        screen.pendingItem = null;
        screen.trackInfoScrollY = 0;
        screen.trackTitle = item.title;
        screen.trackArtist = "";
        screen.trackAlbum = "";
        screen.trackYear = "";
        screen.trackShoutcast = "";
        screen.trackDescription = item.description;
        screen.showingTrackInfo = true;
        screen.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
