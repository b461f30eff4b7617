/*
 * Asset-error fallback for an Audio555077: when run, it closes dialog 3, clears trackInfoTask and
 * pendingTrackItem, resets the scroll offset and shows dialog 2 with only the item's title and
 * description.
 */
package com.mivorio.dev712412.app997895;

final class Audio555077AssetErrorRunnable implements Runnable {
    final Audio555077 activity;
    final AudioItem item;

    Audio555077AssetErrorRunnable(Audio555077 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast become empty strings since no metadata is available on
        // this path, so no previous track's values remain.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
