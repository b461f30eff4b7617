/*
 * Runs on an Audio555023 screen when reading a track's file fails. The request state is reset and
 * the shared track-info fields are rewritten before DIALOG_TRACK_INFO opens, and then an analytics
 * event records the asset error path.
 */
package com.mivorio.dev712412.app997895;

final class Audio555023AssetErrorRunnable implements Runnable {
    final Audio555023 activity;
    final AudioItem item;

    Audio555023AssetErrorRunnable(Audio555023 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the fallback when metadata cannot be read. It shows title and description only
        // and clears the rest.
        this.activity.removeDialog(3);
        this.activity.infoTask = null;
        this.activity.pendingItem = null;
        // The scroll offset starts at 0 for each newly shown track, on this path as on the
        // metadata path.
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio555023.DIALOG_TRACK_INFO);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
