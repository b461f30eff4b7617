package com.mivorio.dev712412.app997895;

final class Audio555064$18
    implements Runnable
{

    final com.mivorio.dev712412.app997895.Audio555064 this$0;
    final com.mivorio.dev712412.app997895.AudioItem val$item;

    Audio555064$18(Audio555064 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        // Same fallback as the metadata callback with no metadata, but access$5200 runs before the
        // fields are filled.
        this$0.removeDialog(3);
        com.mivorio.dev712412.app997895.Audio555064.access$4900(this$0);
        com.mivorio.dev712412.app997895.Audio555064.access$5200(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackDescription = val$item.description;
        com.mivorio.dev712412.app997895.Audio555064.access$4700(this$0);
        this$0.trackInfoAvailable = true;
        this$0.showDialog(2);
        // The event label separates this path from the metadata one.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
