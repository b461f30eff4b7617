/*
 * Background service that loads, expands and saves playlists one intent at a time on the
 * IntentService worker thread, reporting each outcome through local broadcasts. Every step records
 * a PlaylistStatus both in the volatile status field and in private shared preferences, so other
 * components can poll it through getStatus, isLoading, isExpanding and isSaving. The loaded or
 * expanded playlist is kept in the static currentPlaylist, which expand and save requests then
 * work on, so it must be set by a load or by setCurrentPlaylist before either. Cancellation
 * arrives through onStartCommand on the main thread and reaches the worker through the volatile
 * cancelled flag and the loader and expander objects.
 */
package com.mivorio.dev712412.app997895;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio555025_PlaylistManager extends IntentService {

    /**
     * The loader and expander in use are held in fields, volatile because onStartCommand and
     * onDestroy on the main thread cancel them while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request; the worker checks it before and after the steps of a load or
     * expand.
     */
    private volatile boolean cancelled;
    /**
     * Last value passed to setStatus; every broadcast copies its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;

    /**
     * Prefix of the request actions and broadcast actions, exposed through getActionPrefix so
     * receivers can match on it.
     */
    private static final String PREFIX =
            "com.mivorio.dev712412.app997895.Audio555025.PlaylistManager.";
    /**
     * Name of the preferences file that stores the status under the key "STATUS".
     */
    private static final String PREFS_NAME =
            "com.mivorio.dev712412.app997895.Audio555025.PlaylistManager";

    // Supported Intent actions:
    private static final String BASE_ACTION = PREFIX + "action.";
    private static final String LOAD_ACTION = BASE_ACTION + "LOAD";
    private static final String EXPAND_ACTION = BASE_ACTION + "EXPAND";
    private static final String SAVE_ACTION = BASE_ACTION + "SAVE";
    private static final String CANCEL_ACTION = BASE_ACTION + "CANCEL";

    private static final String EXTRA_FILENAME =
            "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID";

    // Supported broadcast actions:
    public static final String ACTION_PLAYLIST_LOADED =
            PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * All results are sent with LocalBroadcastManager and category DEFAULT, so only receivers
     * registered in this process get them.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED =
            PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED =
            PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR =
            PREFIX + "broadcast.ERROR";
    /**
     * Holds a PlaylistStatus constant name, which a receiver can turn back into the enum with
     * valueOf.
     */
    public static final String EXTRA_STATUS =
            "com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS";

    public static String getActionPrefix() { return PREFIX; }

    /**
     * Reads the stored status rather than the field, so it works without a service instance and
     * after the service stops; returns UNKNOWN when nothing is stored. valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audio555025_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio555025_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so all the notification methods can rely on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel running operations (unless currently saving):
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request stops any running operation and the service:
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() without a start id stops the service outright, so requests still queued
            // behind the current one are dropped.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates an intent that asks this service to load the given playlist file.
     *
     * @see IntentService
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audio555025_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the expiry test in loadPlaylist, so a load started from
        // this intent accepts a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch sets its status before doing the work, so isLoading, isExpanding and
        // isSaving report the request while it runs, and ends with a broadcast.
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86400000 ms, that is 24 × 60 × 60 × 1000, one
                // day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading, so a load cancelled midway reports
                    // CANCELLED_LOADING even when loadPlaylist returned a playlist.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // The operation was cancelled:
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else {
                        if (playlist != null) {
                            playlistLoadedNotification(playlist, filename);
                            return;
                        } else {
                            // Broadcast an error status:
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // A null or empty filename skips loading altogether and reports ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The source is copied to a local so this whole request uses one playlist even if
                // currentPlaylist is replaced meanwhile.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String sourcePlaylistId = sourcePlaylist.id;
                Playlist expandedPlaylist = null;
                // The four string arrays are looked up by these resource ids and passed together
                // to expand.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving follows only when the caller asked for it and the filename is not the
                // empty string; savePlaylist itself rejects a null name.
                final boolean save = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expanding so that onStartCommand and
                        // onDestroy can cancel it.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Copy display properties from source playlist to the expander:
                            expander.artwork = sourcePlaylist.artwork;
                            expander.description = sourcePlaylist.description;
                            expander.author = sourcePlaylist.author;
                            expander.genre = sourcePlaylist.genre;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked before the result, so an expand cancelled part way reports
                // CANCELLED_EXPANDING with the source id instead of broadcasting the result.
                if (expander != null && expander.isCancelled()) {
                    // The operation was cancelled:
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                } else if (expandedPlaylist != null) {
                    // Broadcast the expanded playlist
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the source playlist before expandedNotification
                    // makes the expanded one current.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    expandedNotification(expandedPlaylist);
                    // A save after expanding sends its own SAVED or ERROR broadcast and leaves the
                    // status at SAVED or ERROR_SAVING instead of EXPANDED.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Broadcast an error status:
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; a null playlist or filename ends in
                // ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the file opens without cancel or failure and is young enough,
     * otherwise null with the status explaining why. With a limit of 86400000 and a timestamp
     * 90000000 ms before now, the age exceeds the limit and the status becomes STALE; a timestamp
     * in the future gives a negative age and is stale too, while a limit of 0 skips the test.
     */
    private Playlist loadPlaylist(String filename, long maximumAgeMillis) {
        Playlist playlist = null;
        // Assigned to the field before opening so a cancel request can reach it during the read.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before opening, so time spent opening the file does not count
                // toward the age.
                long nowMillis = (long) System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled or failed open sets no status here, so it stays LOADING and the
                // result is null.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Cancelled or failed: nothing to return
                } else {
                    long ageMillis = nowMillis - loader.timestamp;
                    if (maximumAgeMillis > 0 && (ageMillis < 0 || ageMillis > maximumAgeMillis)) {
                        // The playlist has expired
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist only when neither the service nor
                        // the loader was cancelled.
                        if (!cancelled && !loader.isCancelled()) {
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Validates its arguments, then writes the playlist through a loader built from it; the result
     * is broadcast as SAVED or as an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            // Broadcast an error status:
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the field while the status is SAVING means onDestroy leaves this loader
        // running.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                playlistSavedNotification(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void playlistLoadedNotification(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before the broadcast, so a receiver calling
            // getCurrentPlaylist sees the playlist just loaded.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void expandedNotification(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the source as current before receivers are told.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void playlistSavedNotification(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends the current status name, so callers set the status first; filename and playlist id are
     * added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit() writes synchronously, so the stored status is updated before the next step; this
     * runs on the worker thread rather than the main thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

}
