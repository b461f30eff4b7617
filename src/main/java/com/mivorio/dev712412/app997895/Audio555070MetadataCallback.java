package com.mivorio.dev712412.app997895;

final class Audio555070MetadataCallback
    implements MetadataCallback
{

    Audio555070MetadataCallback(Audio555015 audio555070, AudioItem audioitem)
    {
        this$0 = audio555070;
        val$item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingItem = null;
        this$0.trackTitle = val$item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than left over from the previous track.
        if (metadata != null)
        {
            this$0.trackArtist = metadata.artist;
            this$0.trackAlbum = metadata.album;
            this$0.trackYear = metadata.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        // showingTrackInfo and every track field are set before showDialog(2) is called.
        this$0.showingTrackInfo = true;
        this$0.trackInfoScrollY = 0;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio555015 this$0;
    final AudioItem val$item;
}
