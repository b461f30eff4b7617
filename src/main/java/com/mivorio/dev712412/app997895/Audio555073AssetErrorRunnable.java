package com.mivorio.dev712412.app997895;

/**
 * Fallback used when metadata cannot be read. It shows the item's own title and description with
 * all other fields emptied.
 */
final class Audio555073AssetErrorRunnable implements Runnable {
    final Audio555073 this$0;
    final AudioItem val$item;

    Audio555073AssetErrorRunnable(Audio555073 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
	public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.gettingTrackInfoItem = null;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        // The analytics label separates this path from the metadata path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
