/*
 * Runnable holding an Audio555044 and an AudioItem, both in private fields declared at the end of
 * the class. When run, it clears the pending request, fills track info from the item alone and
 * shows dialog 2.
 */
package com.mivorio.dev712412.app997895;

final class Audio555044AssetErrorRunnable implements Runnable {
    Audio555044AssetErrorRunnable(Audio555044 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The task and item references are cleared first, so the host stops holding the request
        // this runnable finishes.
        activity.trackInfoTask = null; activity.trackInfoItem = null;
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
        // This path has no metadata, so artist, album, year and shoutcast are set to "".
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    private final Audio555044 activity;
    private final AudioItem item;
}
