package com.mivorio.dev712412.app997895;

/**
 * Shows dialog 2 with only the item's title and URL. Artist, album, genre and details are blanked.
 */
final class TrackInfoErrorRunnable implements Runnable {
    private final Audio555066 activity;

    private final AudioItem item;

    TrackInfoErrorRunnable(Audio555066 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.resetTrackInfoDialog();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackDetails = "";
        activity.trackUrl = item.url;
        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
