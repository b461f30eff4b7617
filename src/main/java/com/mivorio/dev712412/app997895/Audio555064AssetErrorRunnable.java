/*
 * Fallback for an Audio555015 when track details cannot be read from an asset. When run, it closes
 * dialog 3, ends the pending lookup and fills the track-info fields from the captured AudioItem
 * alone, then shows dialog 2. Only title and description come from the item, and every other text
 * field becomes an empty string. The analytics label names an AssetFileDescriptor error.
 */
package com.mivorio.dev712412.app997895;

final class Audio555064AssetErrorRunnable
    implements Runnable
{

    final com.mivorio.dev712412.app997895.Audio555015 activity;
    final com.mivorio.dev712412.app997895.AudioItem item;

    Audio555064AssetErrorRunnable(Audio555015 audio, AudioItem item)
    {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same fallback as the metadata callback with no metadata, but trackInfoScrollY is reset
        // before the fields are filled.
        activity.removeDialog(3);
        // Both lookup references are cleared before the dialog changes, so the activity no longer
        // refers to this lookup's task or item.
        activity.infoTask = null;
        activity.pendingItem = null;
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
}
