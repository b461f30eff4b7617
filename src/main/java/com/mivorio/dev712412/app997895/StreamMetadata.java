package com.mivorio.dev712412.app997895;

/**
 * The figures of a live stream's status page.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /**
     * 0 when the stream is offline.
     */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one instance that stands for no metadata; compare with it by identity.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * The title of the song the stream plays, empty when it has none.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
