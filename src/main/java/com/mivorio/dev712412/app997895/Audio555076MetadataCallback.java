package com.mivorio.dev712412.app997895;

final class Audio555076MetadataCallback implements MetadataCallback
{
    final Audio555076 this$0;
    final AudioItem item;

    Audio555076MetadataCallback(final Audio555076 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.item = val$item;
    }
    
    /**
     * Swaps dialog 3 for dialog 2 after filling the track fields. Null metadata blanks artist,
     * album and year, and the shoutcast field is always cleared.
     */
    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = item.title;
        if (trackMetadata != null) {
            this.this$0.trackInfoArtist = trackMetadata.artist;
            this.this$0.trackInfoAlbum = trackMetadata.album;
            this.this$0.trackInfoYear = trackMetadata.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = item.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
