/*
 * Stores tags from a possibly null TrackMetadata, with the item's title and description, on
 * Audio555010. It then replaces dialog 3 with dialog 2 and logs a MediaMetadata event.
 */
package com.mivorio.dev712412.app997895;

final class Audio555020MetadataCallback implements MetadataCallback {

final Audio555010 audio;
final AudioItem item;

Audio555020MetadataCallback(final Audio555010 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
}

    @Override
    public final void onMetadata(final TrackMetadata metadata) {

        // Always show some Track Info right away
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;

        audio.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year rather than keeping those of an earlier
        // track.
        if (metadata != null) {

            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {

            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is always emptied on this path.
        audio.trackInfoShoutcast =  "";
        audio.trackInfoDescription = item.description;

        // Remember to show later
        audio.showingTrackInfo = true;

        audio.trackInfoScrollY = 0;
        audio.showDialog(2);
        Analytics.trackEvent("Audio",
                "Show Track Info", "MediaMetadata");
    }
}
