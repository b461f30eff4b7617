package com.mivorio.dev712412.app997895;

/**
 * Fills the track info fields from media metadata, then swaps dialog 3 for dialog 2.
 */
final class Audio555040MetadataCallback
        implements MetadataCallback {

    final Audio555010 activity;
    final AudioItem item;

    Audio555040MetadataCallback(Audio555010 audio555040, AudioItem audioitem) {
        activity = audio555040;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        // With no metadata, artist, album and year become empty strings rather than null.
        if (trackmetadata != null) {
            activity.trackInfoArtist = trackmetadata.artist;
            activity.trackInfoAlbum = trackmetadata.album;
            activity.trackInfoYear = trackmetadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Fields must be set before binding, or the views show stale values.
        activity.showingTrackInfo = true;
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
