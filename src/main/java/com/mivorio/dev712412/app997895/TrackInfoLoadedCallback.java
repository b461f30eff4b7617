/*
 * Fills the owner's track info fields from an AudioItem plus the metadata passed to the callback,
 * then shows dialog 2 and logs the event.
 */
package com.mivorio.dev712412.app997895;

final class TrackInfoLoadedCallback implements MetadataCallback {
    final Audio555042 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio555042 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed and the pending task cleared before any field is set or dialog 2 is
        // shown.
        owner.removeDialog(3);
        owner.trackInfoTask = null; owner.pendingTrackInfoItem = null;

        owner.trackInfoTitle = item.title;
        // Null metadata is treated like an empty result: artist, album and year become empty
        // strings, while title and description still come from the item.
        if (metadata != null) {
            owner.trackInfoArtist = (metadata.artist);
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        // Scroll position is reset to 0 for the newly shown info.
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
