/*
 * Copies metadata for one item into the activity and opens dialog 2. Dialog 3 is closed and the
 * task and pending item cleared first. The item supplies title and description, the metadata
 * supplies artist, album and year, and shoutcast is always cleared.
 */
package com.mivorio.dev712412.app997895;

final class Audio555033MetadataCallback
implements MetadataCallback
{
    final /* synthetic */ Audio555010 audio;
    final /* synthetic */ AudioItem item;

    Audio555033MetadataCallback(Audio555010 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // For example, null metadata yields "" for artist, album and year. A non-null object with
        // a null album copies that null into trackInfoAlbum.
        if (trackMetadata != null) {
            this.audio.trackInfoArtist = trackMetadata.artist;
            this.audio.trackInfoAlbum = trackMetadata.album;
            this.audio.trackInfoYear = trackMetadata.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.showingTrackInfo = true;
        this.audio.trackInfoScrollY = 0;
        // Dialog 2 opens only after the scroll offset is reset, and the analytics event is logged
        // after it.
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
