/*
 * Asset-error fallback for an Audio555067: when run, it closes dialog 3, drops the lookup task and
 * item, and shows dialog 2 with track info built only from the item's title and description.
 */
package com.mivorio.dev712412.app997895;

final class Audio555067AssetErrorRunnable implements Runnable {
    final Audio555067 activity;
    final AudioItem item;

    Audio555067AssetErrorRunnable(Audio555067 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        // The scroll offset is reset before the fields are filled, while the metadata callback
        // resets it just before showDialog(2); both finish before the dialog is requested.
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
