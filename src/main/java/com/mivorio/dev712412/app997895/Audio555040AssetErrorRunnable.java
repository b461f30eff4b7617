/*
 * Runnable holding an Audio555010 and an AudioItem that, when run, removes dialog 3, clears the
 * pending request and shows dialog 2 with only the item's title and description.
 */
package com.mivorio.dev712412.app997895;

final class Audio555040AssetErrorRunnable
        implements Runnable {

    final Audio555010 activity;
    final AudioItem item;

    Audio555040AssetErrorRunnable(Audio555010 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        // The scroll value is reset before the fields are filled, and all of it happens before
        // showDialog(2).
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
        // No metadata exists on this path, so artist, album, year and shoutcast are blanked
        // instead of keeping a previous track's values.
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
