/*
 * Runnable used on the asset-error path of Audio555015: it ends the pending lookup, fills the info
 * fields from the item alone and opens dialog 2.
 */
package com.mivorio.dev712412.app997895;

// Shows the track info dialog without metadata when the file could not be read
final class Audio555053AssetErrorRunnable implements Runnable {
    final Audio555015 activity;
    final AudioItem item;

    Audio555053AssetErrorRunnable(Audio555015 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingItem = null;
        // Resets the stored scroll offset so the dialog does not reuse the previous item's
        // position.
        activity.trackInfoScrollY = 0;
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.showingTrackInfo = true;
        // All fields are set before showDialog so the dialog reads this item's values.
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
