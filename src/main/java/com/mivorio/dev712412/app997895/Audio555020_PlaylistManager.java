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
 *
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio555020_PlaylistManager extends IntentService {
    /** Action: Load a playlist. */
    public static final String ACTION_LOAD = Audio555020_PlaylistManager.getPrefix() + "action.LOAD";
    /** Action: Expand a playlist. */
    public static final String ACTION_EXPAND = Audio555020_PlaylistManager.getPrefix() + "action.EXPAND";
    /** Action: Save a playlist. */
    public static final String ACTION_SAVE = Audio555020_PlaylistManager.getPrefix() + "action.SAVE";
    /** Action: Cancel loading, expanding or saving a playlist. */
    public static final String ACTION_CANCEL = Audio555020_PlaylistManager.getPrefix() + "action.CANCEL";

    /** Broadcast: Playlist loaded. */
    public static final String BROADCAST_PLAYLIST_LOADED = Audio555020_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";
    /** Broadcast: Playlist not loaded. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio555020_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /** Broadcast: Playlist expanded. */
    public static final String BROADCAST_PLAYLIST_EXPANDED = Audio555020_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /** Broadcast: Playlist successfully saved. */
    public static final String BROADCAST_PLAYLIST_SAVED = Audio555020_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";
    /** Broadcast: An error or cancellation has occurred. */
    /* package */ static final String BROADCAST_ERROR = Audio555020_PlaylistManager.getPrefix() + "broadcast.ERROR";

    /** Extra: the status of the playlist. */
    public static final String EXTRA_STATUS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS";
    /** Extra: the filename of the playlist to load or save.
     * Also included in the {@link #BROADCAST_ERROR}, {@link #BROADCAST_PLAYLIST_LOADED}
     * and {@link #BROADCAST_PLAYLIST_SAVED} broadcasts. */
    public static final String EXTRA_FILENAME = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME";
    /** Extra: the ID of the playlist.
     * Included in the {@link #BROADCAST_ERROR} and {@link #BROADCAST_PLAYLIST_LOADED} broadcasts. */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID";
    /** Extra: maximum age (in milliseconds) of the playlist to be loaded.
     * Used with the {@link #ACTION_LOAD} action. */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** Extra: resource ID of the string array containing the names of the files to be expanded.
     * Used with the {@link #ACTION_EXPAND} action. */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID";
    /** Extra: resource ID of the string array containing titles for the files to be expanded.
     * Used with the {@link #ACTION_EXPAND} action. */
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID";
    /** Extra: resource ID of the string array containing descriptions for the files to be expanded.
     * Used with the {@link #ACTION_EXPAND} action. */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** Extra: resource ID of the string array containing track types for the files to be expanded.
     * Used with the {@link #ACTION_EXPAND} action. */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** Extra: whether the playlist should be saved after expanding.
     * Used with the {@link #ACTION_EXPAND} action. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Get the constant action and broadcast prefix. */
    public static String getPrefix() {
        // Every ACTION_ and BROADCAST_ name is built from this prefix, so changing it renames all
        // of them. The EXTRA_ keys are separate literals and do not follow it.
        return "com.mivorio.dev712412.app997895.Audio555020.PlaylistManager.";
    }

    /** The most recently-loaded or expanded playlist, if any. */
    private static Playlist currentPlaylist = null;

    /** Returns the current playlist, if any. */
    /* package */ static Playlist getCurrentPlaylist() {
        // Static, so it is shared by every instance of the service. It is replaced after a
        // successful load or expand, or by setCurrentPlaylist().
        return (currentPlaylist);
    }

    /** The current loading/expanding/saving status; also saved in the preferences. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Checks if a service is currently loading a playlist. */
    /* package */ static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts as loading too. The status stays in the preferences after the service
        // stops, so this reports the last status written, not whether a service is running.
        PlaylistStatus status = getSavedStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)); }

    /** Checks if a service is currently expanding a playlist. */
    /* package */ static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getSavedStatus(context);
        return (status == PlaylistStatus.EXPANDING); }

    /** Checks if a service is currently saving a playlist. */
    /* package */ static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getSavedStatus(context);
        // EXPANDING counts as saving because an expand may end with a save.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)); }

    /** Returns the status saved in the preferences. */
    /* package */ static PlaylistStatus getSavedStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preference file name and the "STATUS" key must match those written in setStatus().
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev712412.app997895.Audio555020.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            // valueOf() throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant, so renaming a constant breaks reading a status stored under the old name.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return (status);
    }

    /** The loader (instantiated when a playlist is loaded). */
    private volatile Playlist.PlaylistLoader loader;
    /** The expander (instantiated when a playlist is expanded). */
    private volatile Playlist.PlaylistExpander expander;
    /** true after receiving a CANCEL intent. */
    private volatile boolean cancelled;
    /** The local broadcast manager. */
    private LocalBroadcastManager broadcaster;

    /**
     * Creates an instance of the service.
     */
    public Audio555020_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio555020_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load a playlist of any age.
     *
     * @param context
     *            The application context.
     * @param filename
     *            The filename of the playlist to be loaded.
     */
    /* package */ static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio555020_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 accepts a playlist of any age; see loadPlaylist().
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Load the playlist from a file.
     *
     * @param filename
     *            The filename of the playlist to be loaded.
     * @param maxAge
     *            The maximum age for the playlist, in milliseconds.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {

                // The time is taken before loading, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // If the loader was cancelled or failed without throwing, the status is left
                // unchanged and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    long age = now - loader.timestamp;
                    // Any maxAge <= 0 accepts every age. Otherwise the age must lie in [0,
                    // maxAge], so a modification time in the future is rejected. Example: maxAge
                    // 86400000 (24 h) and a file modified 25 h ago gives age 90000000, which is
                    // STALE.
                    boolean acceptablePlaylist = (maxAge <= 0) ||
                        ((age >= 0) && (age <= maxAge));
                    if (acceptablePlaylist) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        if (!cancelled && !loader.isCancelled()) {
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }

                }
            } catch (FileNotFoundException fnf) {
                // FileNotFoundException extends IOException, so this catch must stay before the
                // IOException one. A missing file is reported as NOT_FOUND without a stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return (playlist);
    }

    /**
     * Expand the current playlist.
     */
    private Playlist expandCurrentPlaylist(int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, String filename, boolean saveAfterExpanding) {
        Playlist expandedPlaylist = null;

        // Reads the static field once, so a concurrent setCurrentPlaylist() cannot change the
        // playlist partway through the expansion.
        Playlist playlist = currentPlaylist;
        if (playlist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return (null);
        }

        String currentPlaylistId = playlist.id;
        // Set by onStartCommand() on the main thread while this runs on the worker thread, which
        // is why the field is volatile.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylistId);
            return (null);
        } else {
            Resources resources = getResources();
            if (resources != null) {
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if (expander != null) {

                    // The resource IDs default to 0 when the extra is missing, and
                    // getStringArray() throws Resources.NotFoundException for an ID that does not
                    // exist.
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                    // The expanded playlist takes its author, artwork, album and genre from the
                    // source playlist.
                    expander.author = playlist.author;
                    expander.artwork = playlist.artwork;
                    expander.album = playlist.album;
                    expander.genre = playlist.genre;
                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                }
            }
        }

        // Cancellation wins over a result, so a cancelled expansion is never published.
        if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylistId);
        } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if (expandedPlaylist != null) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Assigned before the broadcast, so receivers calling getCurrentPlaylist() already
                // see the expanded playlist.
                currentPlaylist = expandedPlaylist;
                intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcaster.sendBroadcast(intent);
            }
            if (saveAfterExpanding) {
                // Runs on the same worker thread, after the EXPANDED broadcast. The status then
                // moves on to SAVED or ERROR_SAVING.
                savePlaylist(expandedPlaylist, filename);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, currentPlaylistId);
        }

        return (expandedPlaylist);
    }

    /**
     * Store a specified playlist to a specified file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Starts true, so every path that does not complete a save reports ERROR_SAVING, including
        // a null playlist and a null or empty filename.
        boolean error = true;

        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // SAVING must be stored before the loader field is replaced, so that onDestroy() does
            // not cancel a save in progress.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    error = false;
                    Intent intent = new Intent();
                    intent.setAction(Audio555020_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Audio555020_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException ioe) {
                    // The error flag stays true, so the failure is reported below.
                    ioe.printStackTrace();
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Set the current loading/expanding/saving status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds the broadcasts from this instance, and the preference feeds the static
        // isLoading(), isExpanding(), isSaving() and getSavedStatus(). commit() writes
        // synchronously, so the stored value is current once this returns.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev712412.app997895.Audio555020.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Set the current playlist.
     *
     * @param playlist
     *            The newly-loaded playlist.
     */
    /* package */ static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Broadcast an error.
     *
     * @param filename
     *            The filename of the playlist that could not be loaded, saved or expanded, if any.
     * @param playlistId
     *            The ID of the playlist that could not be loaded, saved or expanded, if any.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries whatever status is current, so callers set the status before
        // calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /** Get the local broadcast manager. */
    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast in this class goes through this manager, so it has to be set before any
        // intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /** Perform cleanup. */
    @Override
    public void onDestroy() {
        /* Do not kill the saver if it is in the middle of saving! */
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status, unlike the loader above.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle incoming intents.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a bad request briefly reads
                // as loading.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 h = 24 * 60 * 60 * 1000 = 86400000 ms when the extra is
                // absent. createLoadIntent() passes 0 to accept any age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else  {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancellation seen after the load takes precedence. The loaded playlist is
                    // then neither made current nor broadcast.
                    if (cancelled ||
                            ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            newIntent.putExtra(EXTRA_FILENAME, filename);
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(newIntent);
                        }
                    } else {
                        Intent newIntent = new Intent();
                        newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING if the loader failed without an
                        // exception.
                        newIntent.putExtra(EXTRA_STATUS, status.name());
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(newIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename disables saving here. A null filename still passes this
                // test, and savePlaylist() then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                expandCurrentPlaylist(filesResId, titlesResId, descriptionsResId, trackTypesResId, filename, saveAfterExpanding);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current when this intent reaches the worker thread.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // This is done (as well) in onStartCommand() before queuing via onHandleIntent().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand() runs on the main thread before the intent is queued, so a cancel
            // reaches the work already running instead of waiting behind it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() ends the service, so intents still queued behind the running one are
                // not handled. The cancelled flag stays true for the rest of this instance's life.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
