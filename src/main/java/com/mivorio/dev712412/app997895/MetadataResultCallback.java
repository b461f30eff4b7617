/*
 * Handles a finished metadata lookup for one AudioItem on an Audio555013 screen. It fills the
 * screen's track-info fields from the item and the metadata, then shows dialog 2 and logs an
 * analytics event.
 */
package com.mivorio.dev712412.app997895;

final class MetadataResultCallback implements MetadataCallback
{
    final Audio555013 owner;
    final AudioItem item;

    MetadataResultCallback(Audio555013 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // With null metadata, artist, album and year become empty strings, so no earlier track's
        // values remain on screen.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
