package com.mivorio.dev712412.app997895;

final class Audio555064AssetErrorRunnable
    implements Runnable
{

    final com.mivorio.dev712412.app997895.Audio555015 this$0;
    final com.mivorio.dev712412.app997895.AudioItem val$item;

    Audio555064AssetErrorRunnable(Audio555015 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        // Same fallback as the metadata callback with no metadata, but trackInfoScrollY is reset
        // before the fields are filled.
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoScrollY = 0;
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        // The event label separates this path from the metadata one.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
