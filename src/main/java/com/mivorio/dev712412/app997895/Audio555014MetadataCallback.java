/*
 * Receives tags for an item, possibly null, and stores them with the item's title and description
 * on Audio555010 before replacing dialog 3 with dialog 2.
 */
package com.mivorio.dev712412.app997895;

final class Audio555014MetadataCallback implements MetadataCallback {
    
    final Audio555010 audio;
    final AudioItem item;
    
    Audio555014MetadataCallback(Audio555010 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        // Null metadata sets artist, album and year to empty strings instead of leaving a prior
        // track's text.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.trackInfoScrollY = 0;
        audio.showDialog(2);
        // The label is MediaMetadata whether or not tags were found.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
