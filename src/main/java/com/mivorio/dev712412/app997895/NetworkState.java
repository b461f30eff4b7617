package com.mivorio.dev712412.app997895;

import android.os.Environment;

/**
 * Whether the audio cache can be used. The cached files live on external storage (see
 * AudioCacheMap.getDirectory), so the answers follow the state of that storage.
 */
public class NetworkState {

    // Cached files can be read, and the cache service may work on them.
    public static boolean isAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    // New files can be written, so queued downloads may start on their own.
    public static boolean isDownloadAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
