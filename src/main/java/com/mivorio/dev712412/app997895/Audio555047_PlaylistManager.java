/*
 * Runs playlist work on an IntentService worker thread: loading a playlist from a file, expanding
 * the shared playlist from string-array resources, and saving it. Results go out as local
 * broadcasts. Callers build intents, createLoadIntent for loads, and onHandleIntent takes them one
 * at a time, passing the work to loadPlaylist and savePlaylist. Each state change goes through
 * setStatus, which keeps a PlaylistStatus in a field and in SharedPreferences, so the static
 * isLoading, isExpanding and isSaving checks can read it from a ContextWrapper. A loaded or
 * expanded playlist is kept in the static sharedPlaylist, which the expand and save actions then
 * work on, so a load normally comes first. A cancel intent is caught in onStartCommand on the main
 * thread, which sets a flag and cancels the active loader or expander while a queued job runs.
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
 * An {@link android.app.IntentService} subclass for loading, expanding and saving playlists in the background.<br/>
 * Actions supported: {@link #ACTION_LOAD}, {@link #ACTION_EXPAND}, {@link #ACTION_SAVE}, {@link #ACTION_CANCEL}
 * <p/>
 */
public class Audio555047_PlaylistManager extends IntentService {

    // Actions
    private static final String ACTION_LOAD = "com.mivorio.dev712412.app997895.Audio555047.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev712412.app997895.Audio555047.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev712412.app997895.Audio555047.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev712412.app997895.Audio555047.PlaylistManager.action.CANCEL";

    // Broadcasts
    public static final String BROADCAST_LOADED = "com.mivorio.dev712412.app997895.Audio555047.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED = "com.mivorio.dev712412.app997895.Audio555047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED = "com.mivorio.dev712412.app997895.Audio555047.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev712412.app997895.Audio555047.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev712412.app997895.Audio555047.PlaylistManager.broadcast.ERROR";

    // Parameters
    private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Persistence
    private static final String PREFS = "com.mivorio.dev712412.app997895.Audio555047.PlaylistManager";
    /**
     * Key under which setStatus stores the status name and readStatus reads it back, both in the
     * PREFS preferences file.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Set in onCreate; every broadcast in this class goes through it, so nothing can be sent
     * before onCreate has run.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread by loadPlaylist and savePlaylist, and read on the main thread
     * by onStartCommand and onDestroy to cancel work in progress, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent in onStartCommand and checked by the worker between steps of a load
     * or expansion.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance and can be read or replaced through
     * getSharedPlaylist and setSharedPlaylist; a successful load or expansion replaces it, and the
     * expand and save actions read it.
     */
    private static Playlist sharedPlaylist;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast report its name, while other components read the persisted copy through
     * readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public Audio555047_PlaylistManager() {
        super("Audio555047_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist from the given file.
     *
     * @see android.app.IntentService
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio555047_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so the file is used
        // however old it is; without this extra onHandleIntent would default to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Loads a Playlist
     * @param filename Name of the file to load the Playlist from
     * @param maxAgeMillisecs Return null if the file is older than this age in milliseconds
     * @return Playlist if loaded OK
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {

        Playlist playlist = null;
        // Kept in the field rather than a local so onStartCommand and onDestroy can cancel this
        // load from the main thread.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before open, so the time spent opening the file does not count toward its
                // age.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);

                // A cancelled or failed open returns null without changing the status, which stays
                // at the LOADING set by onHandleIntent.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }

                // Check how long ago Playlist was last downloaded
                final long fileAge = now - loader.timestamp;
                // Example: now 10,000 and timestamp 4,000 give an age of 6,000, so with a max age
                // of 5,000 the playlist is stale. A negative age, from a timestamp in the future,
                // is stale too. A max age of 0 or less skips the check.
                if ( maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                    // Playlist is too old - return null
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Try to parse the playlist
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told about the new playlist only when neither the service flag
                // nor the loader reports a cancel; onHandleIntent repeats this check and reports
                // the cancel itself.
                if (!cancelled && !loader.isCancelled()) {
                    AudioService.onPlaylistLoaded(playlist);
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
     * Returns UNKNOWN when the key is absent. Otherwise the stored name is mapped back with
     * valueOf, which throws IllegalArgumentException for a string that is not a PlaylistStatus
     * name; setStatus stores status.name(), so values written here round-trip.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns PREFS plus a dot, which begins every ACTION_ and BROADCAST_ constant in this class,
     * so a receiver can match this service's actions by prefix.
     */
    public static String getActionPrefix() {
        return PREFS + ".";
    }

    static void setSharedPlaylist(final Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Saves through a PlaylistLoader built around the playlist, then broadcasts BROADCAST_SAVED
     * with the filename. A null playlist, a null or empty filename, or an IOException all end in
     * ERROR_SAVING and an error broadcast, so the caller hears back either way.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Save
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the field so onDestroy can see it; onDestroy leaves the loader running while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    final Intent intent = new Intent();
                    // Let the receiver know the playlist has been saved
                    intent.setAction(BROADCAST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);

                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if( ! saved ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and persists the name. commit blocks until the write finishes, which here
     * happens on the worker thread.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit(); // Synchronous
            }
        }
    }

    /**
     * Each error broadcast carries the current status name, which is how receivers tell a failed
     * load, a cancel or a failed save apart. Filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        //
        // Broadcast that an (uncategorised) error has happened
        //
        final Intent intent = new Intent();
        // Let the receiver know an error has happened
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here, and isSaving also counts it as saving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here rather than in the constructor because a service has no usable context
        // until onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so a write in progress is not cut short; a running
        // or pending load is marked cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the worker thread, one intent at a time, so actions never overlap; only a
        // cancel, caught in onStartCommand, reaches a job that is already running.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit of 86,400,000 ms; createLoadIntent passes
                // 0 to turn the limit off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

                if (filename != null && !"".equals(filename)) {
                    // Load from file

                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // If cancelled, report it and return
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                        // Checked before the result, so a load cancelled even after parsing ends
                        // as CANCELLED_LOADING with an error broadcast and leaves sharedPlaylist
                        // unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            // Let the receiver know the playlist has been loaded
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so receivers that call
                            // getSharedPlaylist get this playlist.
                            sharedPlaylist = playlist;
                            loadedIntent.putExtra(Audio555047_PlaylistManager.EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(Audio555047_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Didn't load
                        final Intent notLoadedIntent = new Intent();
                        // Let the receiver know the playlist could not be loaded
                        notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left, for example STALE for an old
                        // file or NOT_FOUND for a missing one.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(Audio555047_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // No filename specified
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // Read once into a local so the whole expansion works on one playlist even if
                // setSharedPlaylist replaces the static meanwhile.
                final Playlist currentPlaylist = sharedPlaylist;
                final String currentPlaylistId = (currentPlaylist != null ? currentPlaylist.id : null);
                boolean saved = false;

                if (currentPlaylist != null) {
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the SAVE_AFTER_EXPANDING flag and a filename that is
                    // not empty. A null filename still passes here; savePlaylist then rejects it
                    // with ERROR_SAVING.
                    saved = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Cancelled before any work starts: report CANCELLED_EXPANDING with the
                    // current playlist id and stop.
                    if (cancelled) {
                        // Cancelled before expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;

                    } else {
                        // Expand
                        final Resources res = currentPlaylist != null ? getResources() : null;
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descs = res.getStringArray(descsResId);
                                final String[] types = res.getStringArray(trackTypesResId);

                                // Position, repeat and shuffle modes and description are copied
                                // from the current playlist, so the expanded playlist keeps them.
                                expander.currentIndex = currentPlaylist.getCurrentIndex();
                                expander.repeatMode = currentPlaylist.repeatMode;
                                expander.shuffleMode = currentPlaylist.shuffleMode;
                                expander.description = currentPlaylist.description;

                                // The four arrays are passed in the same order as their resource
                                // ids: files, titles, descriptions, track types.
                                playlist = expander.expand(files, titles, descs, types).build();
                            }
                        }
                    }
                }

                // If the expansion was cancelled, report it and return
                if (currentPlaylist != null && expander != null && expander.isCancelled()) {
                    // Checked before the result, so a cancelled expansion never replaces
                    // sharedPlaylist or triggers a save.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the playlist as it was before expansion;
                    // sharedPlaylist is swapped to the expanded one only after this call.
                    AudioService.onPlaylistExpanded(currentPlaylist);

                    if (playlist != null) {

                        final Intent expandedIntent = new Intent();
                        // Let the receiver know the playlist has been expanded
                        expandedIntent.setAction(BROADCAST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                    }

                    // Save if necessary
                    if (saved) {
                        // The filename is read from the intent again; savePlaylist sends its own
                        // saved or error broadcast.
                        savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist, which saves whatever
                // sharedPlaylist holds now; with no playlist loaded the save ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(sharedPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier intent rather than waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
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
