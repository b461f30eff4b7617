/*
 * Completes a metadata lookup for an Audio555015. Dialog 3 is closed, infoTask and pendingItem are
 * cleared, and the track fields are filled from the captured item and the delivered metadata.
 * Dialog 2 is then shown and an analytics event is logged.
 */
package com.mivorio.dev712412.app997895;

final class Audio555070MetadataCallback
    implements MetadataCallback
{

    Audio555070MetadataCallback(Audio555015 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        activity.removeDialog(3);
        // Both lookup references are dropped as soon as the callback fires, whether or not
        // metadata arrived.
        activity.infoTask = null;
        activity.pendingItem = null;
        activity.trackTitle = item.title;
        if (metadata != null)
        {
            activity.trackArtist = metadata.artist;
            activity.trackAlbum = metadata.album;
            activity.trackYear = metadata.year;
        } else
        {
            // With null metadata these fields are emptied rather than left holding a previous
            // track's values.
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        // showingTrackInfo and every track field are set before showDialog(2) is called.
        activity.showingTrackInfo = true;
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio555015 activity;
    final AudioItem item;
}
