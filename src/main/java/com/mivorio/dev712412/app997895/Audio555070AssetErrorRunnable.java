/*
 * Asset-error fallback for an Audio555015: when run, it closes dialog 3, clears infoTask and
 * pendingItem and shows dialog 2 with track info built only from the captured item.
 */
package com.mivorio.dev712412.app997895;

final class Audio555070AssetErrorRunnable
    implements Runnable
{

    Audio555070AssetErrorRunnable(Audio555015 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingItem = null;
        // The scroll offset resets first, and artist, album, year and shoutcast are then emptied
        // so no earlier track's values remain.
        activity.trackInfoScrollY = 0;
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio555015 activity;
    final AudioItem item;
}
