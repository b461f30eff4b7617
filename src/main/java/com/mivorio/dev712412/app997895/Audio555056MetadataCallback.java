/*
 * Completes a metadata lookup on Audio555010: dialog 3 is removed, the pending task and item are
 * cleared, the info fields are filled from the item and the metadata, and dialog 2 is shown with
 * the scroll offset reset.
 */
package com.mivorio.dev712412.app997895;

final class Audio555056MetadataCallback implements MetadataCallback {
    final Audio555010 outer;
    final AudioItem item;

    Audio555056MetadataCallback(Audio555010 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.pendingTrackItem = null;
        // The title always comes from the item, not from the metadata.
        this.outer.trackInfoTitle = this.item.title;
        // Empty strings replace missing metadata so values from an earlier track are never shown.
        // The Shoutcast field is always cleared.
        if (metadata != null) {
            this.outer.trackInfoArtist = metadata.artist;
            this.outer.trackInfoAlbum = metadata.album;
            this.outer.trackInfoYear = metadata.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.showingTrackInfo = true;
        this.outer.trackInfoScrollY = 0;
        // Fields are set before showDialog so the dialog reads this item's values, then the
        // MediaMetadata event is logged.
        this.outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
