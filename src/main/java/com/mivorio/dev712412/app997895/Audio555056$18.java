package com.mivorio.dev712412.app997895;

final class Audio555056$18 implements Runnable {
    final Audio555056 outer;
    final AudioItem item;

    Audio555056$18(Audio555056 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Shows the info dialog with only the item's own title and description. Artist, album, year
     * and genre are blanked.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio555056.access$4900(this.outer);
        Audio555056.access$5200(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoGenre = "";
        this.outer.infoDescription = this.item.description;
        Audio555056.access$4700(this.outer);
        this.outer.trackInfoShown = true;
        this.outer.showDialog(2);
        // The label records that the fallback path produced this dialog.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
