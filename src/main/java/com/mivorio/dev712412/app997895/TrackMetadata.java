package com.mivorio.dev712412.app997895;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file. A tag the file does not have is null.
 */
public class TrackMetadata {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    TrackMetadata(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
