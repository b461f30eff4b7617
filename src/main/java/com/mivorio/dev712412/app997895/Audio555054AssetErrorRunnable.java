/*
 * Shows dialog 2 for an item on Audio555010 when the asset path fails: it ends the pending lookup,
 * blanks artist, album, year and Shoutcast, and keeps the item's own title and description.
 */
package com.mivorio.dev712412.app997895;

final class Audio555054AssetErrorRunnable implements Runnable {
    final Audio555010 activity;
    final AudioItem item;

    Audio555054AssetErrorRunnable(Audio555010 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, so it is gone before dialog 2 opens.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
