package com.mivorio.dev712412.app997895;

/**
 * What clients of AudioCacheService reach through its binder. Keys are the URIs of the items.
 */
public interface PendingWork {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    boolean download(String key);

    void cancelDownload(String key);

    void mergeCacheFile(String filename);

    void setCurrentFile(String filename);

    CacheItem getCacheItem(String key);

    boolean hasEntry(String key);

    boolean isCached(String key);

    String getCachePath(String key);

    void setDownloaded(String key, boolean downloaded);

    void updateStatus(String key, CacheItem.CacheState status);

    void updateProgress(String key, int pos);
}
