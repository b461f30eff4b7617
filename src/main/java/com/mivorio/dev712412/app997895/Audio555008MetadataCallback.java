/*
 * Receives a track's TrackMetadata, which may be null (AssetInfoTask delivers null for an asset
 * the retriever cannot read). It copies that metadata, with the captured item's title and
 * description, into the shared trackInfo fields of Audio555010, then dismisses dialog 3 and shows
 * dialog 2.
 */
package com.mivorio.dev712412.app997895;

final class Audio555008MetadataCallback implements MetadataCallback {

    final Audio555010 outer;
    final AudioItem item;

    Audio555008MetadataCallback(Audio555010 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.pendingTrackItem = null;
        this.outer.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so values from an earlier track are not left
        // on the activity.
        if (null != metadata) {
            this.outer.trackInfoArtist = metadata.artist;
            this.outer.trackInfoAlbum = metadata.album;
            this.outer.trackInfoYear = metadata.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = item.description;
        this.outer.showingTrackInfo = true;
        // Here the dialog is prepared after the fields are filled and the flag is set; it is then
        // shown as dialog 2.
        this.outer.trackInfoScrollY = 0;
        this.outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
