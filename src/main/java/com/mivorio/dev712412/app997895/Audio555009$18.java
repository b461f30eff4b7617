package com.mivorio.dev712412.app997895;

final class Audio555009$18 implements Runnable {

    final Audio555009 outer;
    final AudioItem item;

    Audio555009$18(Audio555009 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback path: only the item's title and description are shown. Unlike the metadata
        // path, prepareTrackInfoDialog runs before the fields are filled.
        this.outer.removeDialog(3);
        Audio555009.clearTrackInfo(this.outer);
        Audio555009.prepareTrackInfoDialog(this.outer);
        this.outer.trackInfoTitle = item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = item.description;
        Audio555009.updateTrackInfoViews(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
