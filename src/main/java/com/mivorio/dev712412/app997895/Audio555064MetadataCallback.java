package com.mivorio.dev712412.app997895;

final class Audio555064MetadataCallback implements com.mivorio.dev712412.app997895.MetadataCallback
{
    
    final com.mivorio.dev712412.app997895.Audio555015 activity;
    final com.mivorio.dev712412.app997895.AudioItem item;
    
    Audio555064MetadataCallback(Audio555015 audio, AudioItem item)
    {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata mediaMetadata)
    {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingItem = null;
        activity.trackTitle = item.title;
        // Without metadata, artist, album and year are blanked so values from an earlier track
        // are not shown. Title and description always come from the item.
        if (mediaMetadata != null)
        {
            activity.trackArtist = mediaMetadata.artist;
            activity.trackAlbum = mediaMetadata.album;
            activity.trackYear = mediaMetadata.year;
        } else
        
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        // Set before trackInfoScrollY is reset and showDialog(2) runs.
        activity.showingTrackInfo = true;
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
