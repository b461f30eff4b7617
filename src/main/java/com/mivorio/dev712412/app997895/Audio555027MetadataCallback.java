/*
 * Shows metadata for one track on the owner. It closes dialog 3, clears trackInfoTask and
 * pendingTrackInfoItem, and takes title and description from the track. Then it fills artist,
 * album and year, resets the scroll offset, opens dialog 2 and logs a MediaMetadata event.
 */
package com.mivorio.dev712412.app997895;

final class Audio555027MetadataCallback
    implements MetadataCallback
{

    Audio555027MetadataCallback(Audio555027 owner, AudioItem track)
    {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = track.title;
        // With null metadata the three fields become "". Otherwise each is copied as is, so a null
        // artist in the metadata stays null.
        if(metadata != null)
        {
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
        owner.trackInfoDescription = track.description;
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio555027 owner;
    final AudioItem track;
}
