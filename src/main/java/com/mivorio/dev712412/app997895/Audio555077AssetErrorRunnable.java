package com.mivorio.dev712412.app997895;

final class Audio555077AssetErrorRunnable implements Runnable {
    final Audio555077 this$0;
    final AudioItem val$item;

    Audio555077AssetErrorRunnable(Audio555077 audio, AudioItem audioitem) {
        this.this$0 = audio;
        val$item = audioitem;
    }

    /**
     * Fallback used when the file could not be opened. Only the item's title and description are
     * shown, and every other field is blanked so no earlier track info remains.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoTitle = val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        // The label records that this info came from the error path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
