package com.mivorio.dev712412.app997895;

/**
 * One entry of an AudioCacheMap. fileName is the name of the cached file, which
 * AudioCacheService.getCachePath turns into a full path.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    public String fileName = "";
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public int progress;

    // A fresh item each time, so a caller that changes it changes nothing else.
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.downloaded = downloaded;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
