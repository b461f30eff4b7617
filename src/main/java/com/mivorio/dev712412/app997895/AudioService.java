package com.mivorio.dev712412.app997895;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * Called by the playlist managers on their worker thread after a fresh load.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /**
     * Called by the playlist managers on their worker thread with the playlist as it was before
     * expansion.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
