package com.mivorio.dev712412.app997895;

final class Audio555062$18 implements Runnable {
    final Audio555062 outer;
    final AudioItem item;

    Audio555062$18(Audio555062 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio555062.access$4900(outer);
        Audio555062.access$5200(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackYear = "";
        outer.trackDescription = item.description;
        Audio555062.access$4700(outer);
        outer.showTrackInfo = true;
        outer.showDialog(2);
        // The label sets this path apart from the MediaMetadata one.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
