package com.mivorio.dev712412.app997895;

final class Audio555064$17 implements com.mivorio.dev712412.app997895.MetadataCallback
{
    
    final com.mivorio.dev712412.app997895.Audio555064 this$0;
    final com.mivorio.dev712412.app997895.AudioItem val$item;
    
    Audio555064$17(Audio555064 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata mediaMetadata)
    {
        this$0.removeDialog(3);
        Audio555064.access$4900(this$0);
        this$0.trackTitle = val$item.title;
        // Without metadata, artist, album and genre are blanked so values from an earlier track
        // are not shown. Title and description always come from the item.
        if (mediaMetadata != null)
        {
            this$0.trackArtist = mediaMetadata.artist;
            this$0.trackAlbum = mediaMetadata.album;
            this$0.trackGenre = mediaMetadata.genre;
        } else
        
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        this$0.trackComment = "";
        this$0.trackDescription = val$item.description;
        Audio555064.access$4700(this$0);
        // Set before access$5200 and showDialog(2) run.
        this$0.trackInfoAvailable = true;
        Audio555064.access$5200(this$0);
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
