/*
 * Fallback that displays dialog 2 for an item using only its title and description, with artist,
 * album, year and shoutcast blanked. It first clears the pending lookup fields on Audio555010.
 */
package com.mivorio.dev712412.app997895;

final class Audio555016AssetErrorRunnable implements Runnable {

    final Audio555010 activity;
    final AudioItem item;

    Audio555016AssetErrorRunnable(Audio555010 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // 3: track info loading dialog
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        // Zeroed before the fields, unlike the metadata callback, but in both paths ahead of
        // showDialog(2).
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        // 2: track info dialog
        activity.showDialog(2);
        Analytics.trackEvent("Audio",
                "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
