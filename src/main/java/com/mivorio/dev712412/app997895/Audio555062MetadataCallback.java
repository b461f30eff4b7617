package com.mivorio.dev712412.app997895;

final class Audio555062MetadataCallback implements MetadataCallback {
    final Audio555015 outer;
    final AudioItem item;

    Audio555062MetadataCallback(Audio555015 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        // Dialog 3 is removed before the fields are set and dialog 2 is shown.
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingItem = null;
        outer.trackTitle = item.title;
        // A null result clears artist, album and year, so no values from an earlier track remain.
        if (metadata != null)
        {
            outer.trackArtist = metadata.artist;
            outer.trackAlbum = metadata.album;
            outer.trackYear = metadata.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        // The Shoutcast field is always cleared; this path never fills it.
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
