package com.mivorio.dev712412.app997895;

/**
 * Fills the track info fields from media metadata, then swaps dialog 3 for dialog 2.
 */
final class Audio555040MetadataCallback
        implements MetadataCallback {

    final Audio555010 this$0;
    final AudioItem val$item;

    Audio555040MetadataCallback(Audio555010 audio555040, AudioItem audioitem) {
        this$0 = audio555040;
        val$item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$item.title;
        // With no metadata, artist, album and year become empty strings rather than null.
        if (trackmetadata != null) {
            this$0.trackInfoArtist = trackmetadata.artist;
            this$0.trackInfoAlbum = trackmetadata.album;
            this$0.trackInfoYear = trackmetadata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // Fields must be set before binding, or the views show stale values.
        this$0.showingTrackInfo = true;
        this$0.trackInfoScrollY = 0;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
