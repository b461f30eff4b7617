/*
 * Fallback for Audio555015 when track metadata can't be read. It sets the same fields, to the same
 * values, as TrackInfoMetadataCallback2 does when its metadata is null.
 */
package com.mivorio.dev712412.app997895;

/**
 * Shows dialog 2 with only the item's title and URL. Artist, album, year and details are blanked.
 */
final class TrackInfoErrorRunnable5 implements Runnable {
    private final Audio555015 activity;

    private final AudioItem item;

    TrackInfoErrorRunnable5(Audio555015 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        // Dialog 3 is removed and infoTask and pendingItem are cleared before dialog 2 is shown,
        // so the activity holds no task or item for this request afterwards.
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingItem = null;
        activity.trackInfoScrollY = 0;
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.uri;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        // This label differs from the "MediaMetadata" label TrackInfoMetadataCallback2 sends, so
        // the two outcomes are counted apart.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
