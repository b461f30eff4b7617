package com.mivorio.dev712412.app997895;

final class Audio555009AssetErrorRunnable implements Runnable {

    final Audio555010 outer;
    final AudioItem item;

    Audio555009AssetErrorRunnable(Audio555010 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback path: only the item's title and description are shown. Unlike the metadata
        // path, the dialog is prepared before the fields are filled.
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.pendingTrackItem = null;
        this.outer.trackInfoScrollY = 0;
        this.outer.trackInfoTitle = item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = item.description;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
