package com.mivorio.dev712412.app997895;

final class Audio555076AssetErrorRunnable implements Runnable
{
    final Audio555076 this$0;
    final AudioItem item;

    Audio555076AssetErrorRunnable(final Audio555076 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.item = val$item;
    }
    
    /**
     * Shows the same info dialog as the metadata path, but only the item's title and description
     * are filled in.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoTitle = item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = item.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
