/*
 * Takes the result of a metadata lookup for one AudioItem and copies it, with the item's own title
 * and description, into the track-info fields of an Audio555078 screen. It then opens the
 * track-info dialog and logs an analytics event.
 */
package com.mivorio.dev712412.app997895;

final class LocalTrackInfoReceiver implements MetadataCallback {
    final Audio555078 audio;
    final AudioItem item;

    LocalTrackInfoReceiver(Audio555078 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fills every track info field before showingTrackInfo is set and dialog 2 is shown, so the
     * dialog is built from this item.
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Closes dialog 3 and clears infoTask and pendingInfoItem, because the lookup they refer
        // to has now finished.
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.pendingInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
            this.audio.trackInfoYear = metadata.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The Shoutcast field is always emptied, so no value from an earlier item shows beside
        // this metadata.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.showingTrackInfo = true;
        // The new dialog content starts scrolled to the top.
        this.audio.trackInfoScrollY = 0;
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
