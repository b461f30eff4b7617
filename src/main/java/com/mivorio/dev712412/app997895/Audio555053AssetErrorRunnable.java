package com.mivorio.dev712412.app997895;

// Shows the track info dialog without metadata when the file could not be read
final class Audio555053AssetErrorRunnable implements Runnable {
    final Audio555015 this$0;
    final AudioItem val$a;

    Audio555053AssetErrorRunnable(Audio555015 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    /**
     * Fills the same fields as the metadata callback, but with every metadata field left empty.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoScrollY = 0;
        this$0.trackTitle = val$a.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$a.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        // The event label tells this path apart from the one that read metadata.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
