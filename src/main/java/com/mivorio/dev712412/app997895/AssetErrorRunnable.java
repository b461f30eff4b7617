/*
 * When reading an item's asset file descriptor fails, this removes dialog 3 of the Audio555018
 * activity and shows dialog 2, filled with only the item's title and description, then logs an
 * analytics event.
 */
package com.mivorio.dev712412.app997895;

final class AssetErrorRunnable implements Runnable {
    final Audio555018 activity;
    final AudioItem item;

    AssetErrorRunnable(Audio555018 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are blanked so that no values from an earlier track
        // appear.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
