package com.mivorio.dev712412.app997895;

final class Audio555056$17 implements MetadataCallback {
    final Audio555056 outer;
    final AudioItem item;

    Audio555056$17(Audio555056 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Removes dialog 3 and then shows dialog 2 with this item's details.
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.outer.removeDialog(3);
        Audio555056.access$4900(this.outer);
        this.outer.infoTitle = this.item.title;
        // Empty strings replace missing metadata so values from an earlier track are never shown.
        // Genre is always cleared.
        if (metadata != null) {
            this.outer.infoArtist = metadata.artist;
            this.outer.infoAlbum = metadata.album;
            this.outer.infoYear = metadata.year;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        this.outer.infoGenre = "";
        this.outer.infoDescription = this.item.description;
        Audio555056.access$4700(this.outer);
        this.outer.trackInfoShown = true;
        Audio555056.access$5200(this.outer);
        this.outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
