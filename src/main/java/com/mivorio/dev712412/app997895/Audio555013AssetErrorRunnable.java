/*
 * Fallback for Audio555013 that removes dialog 3, clears trackInfoTask and pendingItem, fills the
 * track info with only the item's title and description, and shows dialog 2.
 */
package com.mivorio.dev712412.app997895;

final class Audio555013AssetErrorRunnable
    implements Runnable
{

    Audio555013AssetErrorRunnable(Audio555013 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingItem = null;
        audio.trackInfoScrollY = 0;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        // The error label marks this fallback in analytics, distinct from MediaMetadata.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio555013 audio;
    final AudioItem item;
}
