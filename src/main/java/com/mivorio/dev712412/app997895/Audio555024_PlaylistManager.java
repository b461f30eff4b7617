/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to in-process receivers through LocalBroadcastManager. Every step
 * records a PlaylistStatus both in a volatile field and in a private SharedPreferences entry, so
 * the static isLoading, isExpanding and isSaving helpers can check progress from any context. A
 * loaded or expanded playlist is kept in a static field that other classes can reach through the
 * accessors. Expand and save requests work on that field, so a load or a setCurrentPlaylist call
 * must come first for them to do anything. Cancel intents are caught in onStartCommand on the main
 * thread, where they flag the loader or expander the worker is using.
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

public class Audio555024_PlaylistManager extends IntentService {
    private static final String PACKAGE_NAME;
    private static final String ACTION_PREFIX;

    private static final String ACTION_LOAD;
    private static final String ACTION_EXPAND;
    private static final String ACTION_SAVE;
    private static final String ACTION_CANCEL;

    private static final String BROADCAST_ACTION_PREFIX;
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED;
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED;
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED;
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED;
    private static final String BROADCAST_ACTION_ERROR;

    private static final String EXTRA_PREFIX;

    private static final String EXTRA_FILENAME;
    private static final String EXTRA_MAX_AGE_MILLISECS;
    private static final String EXTRA_FILES_RES_ID;
    private static final String EXTRA_TITLES_RES_ID;
    private static final String EXTRA_DESCRIPTIONS_RES_ID;
    private static final String EXTRA_TRACK_TYPES_RES_ID;
    private static final String EXTRA_SAVE_AFTER_EXPANDING;
    private static final String EXTRA_PLAYLIST_ID;
    private static final String EXTRA_STATUS;

    private static final String PREFS_NAME;
    private static final String PREFS_KEY_STATUS;

    /**
     * Both are volatile because onStartCommand and onDestroy reach them from the main thread while
     * onHandleIntent creates and uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the value last passed to setStatus; the NOT_LOADED and error broadcasts report it in
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel intent and checked by the worker after each load and
     * before each expansion.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;

    static {
        PACKAGE_NAME = "com.mivorio.dev712412.app997895";

        ACTION_PREFIX = PACKAGE_NAME + ".Audio555024.PlaylistManager.";

        ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
        ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
        ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
        ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

        BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
        BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
        BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
        BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
        BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
        BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

        EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";

        EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
        EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
        EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
        EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
        EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
        EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
        EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
        EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
        EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

        // This is the action prefix without its trailing dot, giving
        // "com.mivorio.dev712412.app997895.Audio555024.PlaylistManager".
        PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
        PREFS_KEY_STATUS = "STATUS";
    }

    public Audio555024_PlaylistManager() {
        super("Audio555024_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio555024_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero replaces the one-day default that onHandleIntent uses when the extra is absent, so
        // a load built here accepts a stored playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The stored string is turned back into a
     * constant with valueOf, which works because setStatus writes only name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expand request
     * can end with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The field is updated first so that broadcasts sent next on this thread carry the new status.
     * commit() writes synchronously, so readStatus sees the value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All result broadcasts go through this manager and stay inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // loadPlaylist replaces LOADING with FRESH, STALE, NOT_FOUND or ERROR_LOADING.
                // When it returns null, that status travels in the NOT_LOADED broadcast. For
                // example, a file older than maxAge gives STALE, a null playlist and a broadcast
                // with STATUS "STALE".
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is one day: 24 × 60 × 60 × 1000.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after loadPlaylist returns, because a cancel intent handled on the
                    // main thread during the load only sets flags and does not interrupt this
                    // thread.
                    if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist find the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A missing or empty filename ends here without any attempt to open a file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Builds a new playlist from the current one plus four string-array resources
                // whose ids arrive as extras. Each extra must name a real string-array resource; a
                // missing one falls back to 0, which getStringArray cannot resolve.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist basePlaylist = currentPlaylist;
                Playlist playlist = null;
                if (basePlaylist != null) {
                    String playlistId = basePlaylist.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this test, so if
                    // the flag is set, savePlaylist receives null and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(basePlaylist.id,
                                basePlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The expander is built only from the base id and title, so the
                                // remaining metadata is copied across by hand.
                                expander.artwork = basePlaylist.artwork;
                                expander.description = basePlaylist.description;
                                expander.author = basePlaylist.author;
                                expander.artist = basePlaylist.artist;

                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked again after the build, because onStartCommand may cancel the
                    // expander while expand() is running.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the EXPANDED broadcast goes out and before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(basePlaylist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            // Reuses the save path, so the status moves from EXPANDED to SAVING
                            // and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. If none is loaded, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which lets a cancel reach work the
     * worker thread is already doing. The cancel intent is still passed to super, so it is queued
     * and later reaches the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly, while the expander is
                    // cancelled through its own cancel().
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

    @Override
    public void onDestroy() {
        // The loader is not cancelled while the status is SAVING, so an unfinished save is not
        // marked cancelled here. A pending or running expander is cancelled in every case.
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

    /**
     * Returns null if the open is cancelled or fails, if the data is too old, if the file is
     * missing, or on an IOException. A fresh playlist is read and returned.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long playlistLastModified = 0L;
                long now = System.currentTimeMillis();

                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    playlistLastModified = loader.timestamp;
                } else {
                    // This return leaves the status at LOADING. If the loader was cancelled,
                    // onHandleIntent changes it to CANCELLED_LOADING. On a plain failure, the
                    // NOT_LOADED broadcast carries STATUS "LOADING".
                    return null;
                }

                // With maxAge 86400000 and a timestamp 90000000 ms in the past, dataAge is
                // 90000000, which exceeds maxAge, so the status becomes STALE and nothing is read.
                // A timestamp in the future gives a negative age and is also treated as stale.
                long dataAge = now - playlistLastModified;
                // a non-positive max age accepts data of any age
                if (maxAge > 0L && (dataAge < 0L || dataAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist only if no cancel has arrived, though
                    // the playlist is still returned to onHandleIntent.
                    if (!cancelled && !loader.isCancelled()) {
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save loader takes the place of any load loader in the field, so cancels from
            // onStartCommand and the checks in onDestroy act on it from now on.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);

                    error = false;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        // Every failure ends here: a null playlist, a null or empty filename, or an IOException
        // from save.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sends the status most recently set by the caller. The filename and playlist id are added
     * only when non-null, so receivers must allow for either extra being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_ERROR);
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
}
