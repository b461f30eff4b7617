package com.mivorio.dev712412.app997895;

/**
 * Fallback when the metadata cannot be read: the track info dialog still opens, showing only the
 * item's title and description with every other field emptied.
 */
final class Audio555070AssetErrorRunnable
    implements Runnable
{

    Audio555070AssetErrorRunnable(Audio555015 audio555070, AudioItem audioitem)
    {
        this$0 = audio555070;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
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
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio555015 this$0;
    final AudioItem val$item;
}
