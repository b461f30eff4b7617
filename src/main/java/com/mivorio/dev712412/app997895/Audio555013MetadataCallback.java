/*
 * Applies a TrackMetadata result, which may be null, to Audio555013. Title and description come
 * from the captured item and the tags from the metadata, and dialog 3 gives way to dialog 2.
 */
package com.mivorio.dev712412.app997895;

final class Audio555013MetadataCallback
    implements MetadataCallback
{

    Audio555013MetadataCallback(Audio555013 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = this.item.title;
        // With no metadata the tags are set to empty strings, overwriting an earlier track's
        // values.
        if(metadata != null)
        {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.showingTrackInfo = true;
        audio.trackInfoScrollY = 0;
        audio.showDialog(2);
        // Logged as MediaMetadata even for null metadata.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio555013 audio;
    final AudioItem item;
}
