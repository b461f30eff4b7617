package com.mivorio.dev712412.app997895;

final class Audio555056AssetErrorRunnable implements Runnable {
    final Audio555010 outer;
    final AudioItem item;

    Audio555056AssetErrorRunnable(Audio555010 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Shows the info dialog with only the item's own title and description. Artist, album, year
     * and Shoutcast fields are blanked.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.pendingTrackItem = null;
        this.outer.trackInfoScrollY = 0;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
        // The label records that the fallback path produced this dialog.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
