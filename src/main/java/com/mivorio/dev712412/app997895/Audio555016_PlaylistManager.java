/*
 * Runs playlist load, expand and save requests on an IntentService worker thread. Each outcome is
 * reported as a LocalBroadcastManager broadcast, and a PlaylistStatus is saved in shared
 * preferences so static helpers can query progress from any ContextWrapper. onHandleIntent
 * dispatches on the action: load reads a file through PlaylistLoader and rejects stale data,
 * expand builds a new Playlist from four string-array resources through PlaylistExpander, and save
 * writes the current playlist. The static currentPlaylist links these steps, so expand and save
 * need a prior load or setCurrentPlaylist. Cancel requests act in onStartCommand by setting flags
 * that the worker checks between steps.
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

public class Audio555016_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker writes it through setStatus while onDestroy reads it on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and never cleared, so this instance treats any later load or expand
     * as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The latest expander and loader are kept in fields so onStartCommand and onDestroy can cancel
     * work in progress. Each load, save or expand replaces them.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so a playlist stored by one load or expand is read by a later expand or save, even
     * in a new service instance.
     */
    private static Playlist currentPlaylist;

    public Audio555016_PlaylistManager() {
        super("Audio555016_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when no STATUS key exists. A stored name matching no constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev712412.app997895.Audio555016.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String s = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    /**
     * Ends in either a PLAYLIST_SAVED broadcast with the filename or an ERROR_SAVING error
     * broadcast. A null playlist or a null or empty filename fails before any file access.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        Intent i;
        if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
            return;
        }

        // While status is SAVING, onDestroy leaves this loader uncancelled.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
             return;
        }

        try {
            loader.save(this, playlistFileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVED);

        i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, playlistFileName);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The status extra carries the current status name, such as ERROR_LOADING or
     * CANCELLED_EXPANDING, so receivers can tell failures apart. The filename and id extras are
     * added only when non-null.
     */
    private void broadcastError(String playlistFileName, String expandedPlaylistId) {
        Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(PLAYLIST_MANAGER_STATUS_EXTRA, status.name());
        if (playlistFileName != null) {
            i.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, playlistFileName);
        }
        if (expandedPlaylistId != null) {
            i.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA, expandedPlaylistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is under way. The expander
        // is cancelled under the same pending-or-running test.
        if ((status != PlaylistStatus.SAVING) && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(PLAYLIST_MANAGER_FILENAME_EXTRA);
            // The default limit is 86400000 ms, one day (24 × 60 × 60 × 1000). A value of 0 or
            // less, as createLoadIntent sends, skips the age check.
            final long ageLimit = intent.getLongExtra(PLAYLIST_MANAGER_MAX_AGE_EXTRA, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, ageLimit);
            // Cancellation is tested after loading ends, so even a successfully read playlist is
            // dropped here. In that case currentPlaylist keeps its old value and CANCELLED_LOADING
            // is broadcast.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The status extra tells why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING, or
            // still LOADING when the loader failed right after opening.
            if (playlist == null) {
                Intent i = new Intent();
                i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(PLAYLIST_MANAGER_STATUS_EXTRA, status.name());
                i.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, filename);
                broadcastManager.sendBroadcast(i);
                return;
            }

            if (playlist != null) {
                Intent i = new Intent();
                i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                i.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, filename);
                i.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA, playlist.id);
                broadcastManager.sendBroadcast(i);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // With no current playlist, ERROR_EXPANDING is broadcast without a filename or id.
            final Playlist source = currentPlaylist;
            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String sourceId = source.id;

            // A missing extra yields 0, so the caller must supply all four ids for getStringArray
            // to resolve them.
            final int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_FILES_RES_ID_EXTRA, 0);
            final int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_TITLES_RES_ID_EXTRA, 0);
            final int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID_EXTRA, 0);
            final int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_TRACK_TYPES_RES_ID_EXTRA, 0);

            final String saveFileName = intent.getStringExtra(PLAYLIST_MANAGER_FILENAME_EXTRA);
            // An empty filename disables saving, but a null one does not. With the flag set and no
            // filename, savePlaylist reports ERROR_SAVING after PLAYLIST_EXPANDED has been sent.
            final boolean saveAfter = "".equals(saveFileName) ? false : intent.getBooleanExtra(PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING_EXTRA, false);

            final Playlist expanded;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                expanded = null;
                return;
            } else {
                expanded = createExpandedPlaylist(source, filesResId, titlesResId, descriptionsResId, trackTypesResId);
            }

            // If the expander was cancelled from the main thread during expand, the result is
            // dropped and currentPlaylist stays on the source.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourceId);
                return;
            }

            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(source);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, sourceId);
                return;
            }

            if (expanded != null) {
                Intent i = new Intent();
                i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // A later save writes the expanded version.
                currentPlaylist = expanded;
                i.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA, expanded.id);
                broadcastManager.sendBroadcast(i);
            }

            if (saveAfter) {
                savePlaylist(expanded, saveFileName);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(PLAYLIST_MANAGER_FILENAME_EXTRA);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted status, which keeps its last written value after the service
     * stops, until the next setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * The field is set first so an error broadcast sent right after reads the new value. commit
     * then writes synchronously, so getStatus sees it at once.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences =
            getSharedPreferences("com.mivorio.dev712412.app997895.Audio555016.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        try {
            final long ageLimit = System.currentTimeMillis();
            loader.open(this, filename);

            // A failed open returns null with status still LOADING. A cancelled open becomes
            // CANCELLED_LOADING in the caller.
            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist; // null
            }
            final long age = ageLimit - loader.timestamp;
            // Age is the time taken before open minus the file's timestamp. With the default
            // limit, a file stamped 90000000 ms earlier is STALE (90000000 > 86400000), and a
            // future timestamp gives a negative age, also STALE.
            if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            if (!cancelled && !loader.isCancelled()) {
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so it must be caught first to record
            // NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Uses the source's id and title and copies its author, description, artist and artwork.
     * Returns null when source or resources are null.
     */
    private Playlist createExpandedPlaylist(Playlist source, int filesResId, int titlesResId,
                                            int descriptionsResId, int trackTypesResId) {
        Playlist expanded = null;
        if (source != null) {
            Resources res = getResources();
            if (res != null) {
                // The expander is stored in the field before expand runs so a cancel can reach it.
                expander = new Playlist.PlaylistExpander(source.id, source.title);
                if (expander != null) {
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);
                    expander.author = source.author;
                    expander.description = source.description;
                    expander.artist = source.artist;
                    expander.artwork = source.artwork;
                    expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                }
            }
        }
        return expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev712412.app997895.Audio555016.PlaylistManager.";
    }

    private static final String
        ACTION_LOAD = "com.mivorio.dev712412.app997895.Audio555016.PlaylistManager.action.LOAD",
        ACTION_CANCEL = "com.mivorio.dev712412.app997895.Audio555016.PlaylistManager.action.CANCEL",
        ACTION_EXPAND = "com.mivorio.dev712412.app997895.Audio555016.PlaylistManager.action.EXPAND",
        ACTION_SAVE = "com.mivorio.dev712412.app997895.Audio555016.PlaylistManager.action.SAVE",
        PLAYLIST_MANAGER_FILENAME_EXTRA = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME",
        PLAYLIST_MANAGER_MAX_AGE_EXTRA = "com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS",
        PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        PLAYLIST_MANAGER_STATUS_EXTRA = "com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS",
        PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA = "com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID",
        PLAYLIST_MANAGER_FILES_RES_ID_EXTRA = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID",
        PLAYLIST_MANAGER_TITLES_RES_ID_EXTRA = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID",
        PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        PLAYLIST_MANAGER_TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Max age 0 disables the staleness check, so the file is loaded however old its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent load = new Intent(ACTION_LOAD, null, context, Audio555016_PlaylistManager.class)
            .putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, filename)
            .putExtra(PLAYLIST_MANAGER_MAX_AGE_EXTRA, 0L);
        return load;
    }
}
