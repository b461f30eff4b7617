/*
 * Runs playlist loading, expansion and saving as queued background work, one intent at a time, and
 * reports each outcome through local broadcasts. A load reads a playlist file and rejects it if it
 * is too old. An expand builds a new playlist from the current one plus string-array resources,
 * and can save the result afterwards. A save writes the current playlist to a file. A static
 * current playlist and a status copied into shared preferences let other components see results
 * and progress without binding to the service. A cancel intent is handled outside the queue so it
 * can stop work that is already running.
 */
package com.mivorio.dev712412.app997895;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background service which handles loading, saving, and expanding audio playlists.
 */
public class Audio555072_PlaylistManager extends IntentService {

    /**
     * Prefix for the incoming action strings and, through BROADCAST_ACTION_PREFIX, for the
     * outgoing ones, so receivers can filter on one namespace.
     */
    private final static String ACTION_PREFIX = "com.mivorio.dev712412.app997895.Audio555072.PlaylistManager.";
    /**
     * Name of the private preferences file that holds the persisted status under KEY_STATUS, read
     * by the static status queries.
     */
    private final static String PREFS_NAME = "com.mivorio.dev712412.app997895.Audio555072.PlaylistManager";
    private final static String EXTRA_PREFIX = "com.mivorio.dev712412.app997895.PlaylistManager.";
    // Incoming intent
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // Default maximum age of a playlist when the load intent doesn't specify one
    private final static long DEFAULT_MAX_PLAYLIST_AGE = DateUtils.DAY_IN_MILLIS;
    // Intent parameters
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    // Outgoing custom intents
    private final static String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Preference key only; it is never put on an intent, unlike EXTRA_STATUS.
     */
    private final static String KEY_STATUS = "STATUS";
    /**
     * A value of zero or less turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Only read when the expand intent's filename is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Outcome actions sent through the LocalBroadcastManager, so only receivers inside this app
     * process get them.
     */
    static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    static final String ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Set in onCreate, which runs before any intent is handled; every broadcast goes through it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus keeps it in step with the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance and can be read and replaced through the
     * static accessors by other components.
     */
    private static Playlist currentPlaylist;

    // These references are necessary to cancel the task
    private volatile boolean cancelled = false;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile. Both load and save store their loader here.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * IntentService needs a worker thread name; this passes the class name.
     */
    public Audio555072_PlaylistManager() {
        super("Audio555072_PlaylistManager");
    }

    /**
     * Added to every outgoing broadcast, so receiver filters must list this category to match.
     */
    private static final String CATEGORY = "android.intent.category.DEFAULT";

    /**
     * Builds an explicit intent aimed at this service. A maximum age of 0L disables the staleness
     * check, so a load started this way accepts a playlist of any age.
     */
    static Intent createLoadIntent(Context packageContext, String playlistFilename) {
        final Intent broadcastIntent = new Intent(ACTION_LOAD, null, packageContext, Audio555072_PlaylistManager.class);

        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return broadcastIntent;
    }

    /**
     * Returns null when the load is cancelled, fails, finds a stale file or hits an I/O error;
     * each case except cancel or failure first records its own status. Example: with maxAgeMillis
     * of one day (86,400,000 ms) and a timestamp two days before startTime, creationAge is
     * 172,800,000, which is over the limit, so the status becomes STALE and nothing is read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long startTime = System.currentTimeMillis();
                // The loader is stored in the field before open, so a cancel arriving during the
                // open can mark it cancelled.
                loader.open(Audio555072_PlaylistManager.this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist; // we're out of here (abnormal exit)
                }
                // startTime is taken before open, so time spent opening does not count toward the
                // age.
                final long creationAge = startTime - loader.timestamp;

                // Is this an old playlist?
                if (maxAgeMillis > 0 && (creationAge < 0 || creationAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.readPlaylist(Audio555072_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    if (!cancelled && !loader.isCancelled()) {
                        // AudioService is only told about the playlist if neither the service flag
                        // nor the loader was cancelled while reading.
                        AudioService.onPlaylistLoaded(playlist);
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

    /**
     * Reads the persisted status so it can be called from any component holding a context. Returns
     * UNKNOWN when nothing has been stored yet. Names written by setStatus come from name(), so
     * valueOf maps them back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (null != settings && settings.contains(KEY_STATUS)) {
            final String statusName = settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            retval = PlaylistStatus.valueOf(statusName);
        }

        return retval;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast. Only success returns early, after sending ACTION_PLAYLIST_SAVED with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces any load loader in the shared field, so onStartCommand or onDestroy act on
            // this save loader from now on.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast the playlist saved intent
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(CATEGORY);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status first, then writes it synchronously with commit(). A query made
     * right after this returns therefore sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != settings) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Puts the current status field on the intent, so callers must call setStatus before calling
     * this. The filename and playlist id are added only when they are not null.
     */
    private void broadcastError (String errorFilename, String errorPlaylistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(CATEGORY);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (errorFilename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, errorFilename);
        }
        if (errorPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, errorPlaylistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Goes by the persisted status, so it reflects the last value written by any instance of this
     * service.
     */
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus playlistStatus = getStatus(context);

        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here, and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        // expanding substates loading
        final PlaylistStatus playlistStatus = getStatus(context);

        return (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        // expanding substates saving
        final PlaylistStatus playlistStatus = getStatus(context);

        return (playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Used to send the local status broadcasts
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is not cancelled while the status is SAVING, so a save in progress is left to
     * finish. A pending or running expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null &&
                (expander.isPending() || expander.isRunning()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread; intents are handled one after another, never at the
     * same time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing; createLoadIntent
                // always sets it to 0.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checks the expander too, since a cancel from onStartCommand may have flagged an
                // expander left over from an earlier expand.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // Broadcast the playlist loaded intent
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(CATEGORY);
                        // The playlist becomes the shared current playlist only on success, right
                        // before the loaded broadcast.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Broadcast the playlist not loaded intent
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(CATEGORY);
                    // Carries whatever status loadPlaylist left behind, for example STALE or
                    // NOT_FOUND, so receivers can tell why nothing was loaded.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean doSave = false;
                // Expansion works from the shared current playlist, so a load or
                // setCurrentPlaylist must come before it.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The resource IDs default to 0 when the extras are missing; each one is passed to
                // getStringArray below.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename does not equal "", so the save flag is still read; savePlaylist
                // then rejects the null filename and reports ERROR_SAVING.
                if (!"".equals(saveFilename)) {
                    doSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources resources = getResources();

                    if (resources != null) {
                        // Copies the descriptive fields of the source playlist onto the expander
                        // before expanding, so build() produces a new playlist that keeps them.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;
                            expander.author = playlist.author;
                            expander.artist = playlist.artist;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the playlist as it was before expansion;
                    // currentPlaylist is replaced with the expanded one only afterwards.
                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(CATEGORY);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    if (doSave) {
                        // The save runs on the same worker thread, straight after the expanded
                        // broadcast, and reports its own outcome.
                        savePlaylist(expandedPlaylist, saveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current at this point, which may be a loaded or an expanded
                // playlist; if it is null, the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker thread is still busy. The cancel intent is still passed to super and queued
     * afterwards, but onHandleIntent matches no branch for it. The cancelled flag stays set for
     * the life of this instance.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancels all background playlist tasks
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
