package com.mivorio.dev712412.app997895;

/**
 * Fallback when track info could not be read. It shows only the item's title and description.
 */
final class Audio555040AssetErrorRunnable
        implements Runnable {

    final Audio555010 this$0;
    final AudioItem val$item;

    Audio555040AssetErrorRunnable(Audio555010 audio555040, AudioItem audioitem) {
        this$0 = audio555040;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoTitle = val$item.title;
        // Other fields are blanked so values from an earlier track do not remain.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        // The label marks this as the error path in analytics.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
