package com.mivorio.dev712412.app997895;

/**
 * Fallback when the metadata cannot be read: the track info dialog still opens, showing only the
 * item's title and description with every other field emptied.
 */
final class Audio555070$18
    implements Runnable
{

    Audio555070$18(Audio555070 audio555070, AudioItem audioitem)
    {
        this$0 = audio555070;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio555070.access$4900(this$0);
        Audio555070.access$5200(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackComment = "";
        this$0.trackDescription = val$item.description;
        Audio555070.access$4700(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio555070 this$0;
    final AudioItem val$item;
}
