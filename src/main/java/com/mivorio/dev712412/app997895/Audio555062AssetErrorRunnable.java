/*
 * Fallback for one item on Audio555015. It closes dialog 3, clears the pending task and item,
 * fills the track fields from the item alone and opens dialog 2.
 */
package com.mivorio.dev712412.app997895;

final class Audio555062AssetErrorRunnable implements Runnable {
    final Audio555015 outer;
    final AudioItem item;

    Audio555062AssetErrorRunnable(Audio555015 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingItem = null;
        outer.trackInfoScrollY = 0;
        outer.trackTitle = item.title;
        // Blank strings rather than null are set, so values from an earlier track are not shown.
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        // The label sets this path apart from the MediaMetadata one.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
