package com.mivorio.dev712412.app997895;

final class Audio555064MetadataCallback implements com.mivorio.dev712412.app997895.MetadataCallback
{
    
    final com.mivorio.dev712412.app997895.Audio555015 this$0;
    final com.mivorio.dev712412.app997895.AudioItem val$item;
    
    Audio555064MetadataCallback(Audio555015 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata mediaMetadata)
    {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingItem = null;
        this$0.trackTitle = val$item.title;
        // Without metadata, artist, album and year are blanked so values from an earlier track
        // are not shown. Title and description always come from the item.
        if (mediaMetadata != null)
        {
            this$0.trackArtist = mediaMetadata.artist;
            this$0.trackAlbum = mediaMetadata.album;
            this$0.trackYear = mediaMetadata.year;
        } else
        
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        // Set before trackInfoScrollY is reset and showDialog(2) runs.
        this$0.showingTrackInfo = true;
        this$0.trackInfoScrollY = 0;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
