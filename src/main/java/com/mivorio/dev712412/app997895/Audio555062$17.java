package com.mivorio.dev712412.app997895;

final class Audio555062$17 implements MetadataCallback {
    final Audio555062 outer;
    final AudioItem item;

    Audio555062$17(Audio555062 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        // Dialog 3 is removed before the fields are set and dialog 2 is shown.
        outer.removeDialog(3);
        Audio555062.access$4900(outer);
        outer.trackTitle = item.title;
        // A null result clears artist, album and genre, so no values from an earlier track remain.
        if (metadata != null)
        {
            outer.trackArtist = metadata.artist;
            outer.trackAlbum = metadata.album;
            outer.trackGenre = metadata.genre;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        // The year is always cleared; this path never fills it.
        outer.trackYear = "";
        outer.trackDescription = item.description;
        Audio555062.access$4700(outer);
        outer.showTrackInfo = true;
        Audio555062.access$5200(outer);
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
