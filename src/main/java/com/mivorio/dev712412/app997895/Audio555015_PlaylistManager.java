/*
 * Loads, expands and saves playlists on a background worker thread and reports each outcome
 * through local broadcasts. Load, expand and save intents are queued and run one at a time in
 * onHandleIntent. A cancel intent is acted on at once in onStartCommand on the main thread, which
 * sets flags the worker checks between steps. Every status change goes through setStatus, which
 * also writes the status name to private shared preferences so that readStatus and the is-helpers
 * can query it from other components. The static current playlist is set by a successful load or
 * expand and is the input for later expand and save requests.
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
 * Each action handler sets a status first and ends with either a success broadcast or
 * broadcastError, which reports that status.
 */
public class Audio555015_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev712412.app997895.Audio555015.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.mivorio.dev712412.app997895.Audio555015.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.mivorio.dev712412.app997895.Audio555015.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev712412.app997895.Audio555015.PlaylistManager.action.EXPAND";

    static final String EXTRA_FILENAME = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID";

    static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev712412.app997895.Audio555015.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev712412.app997895.Audio555015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev712412.app997895.Audio555015.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev712412.app997895.Audio555015.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_ERROR =
            "com.mivorio.dev712412.app997895.Audio555015.PlaylistManager.broadcast.ERROR";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Loader and expander are volatile because onStartCommand and onDestroy cancel them from the
     * main thread while the worker thread is still using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent, and nothing in this class clears it, so later load and expand
     * requests handled by the same instance also end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance and is shared by every instance in the process.
     */
    private static Playlist currentPlaylist;

    public Audio555015_PlaylistManager() {
        super("Audio555015_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp; if the extra is
     * absent, onHandleIntent defaults it to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio555015_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, because every handler path ends in a broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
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
                // The cancel intent is still passed to super below and queued, but onHandleIntent
                // matches no branch for it, so it does nothing there.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra defaults to one day, so callers that do not use
                // createLoadIntent get a freshness check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checks both the service-wide flag and the loader's own state, because a
                    // cancel can land during open or readPlaylist.
                    if (!cancelled && (loader == null || !loader.isCancelled())) {
                        // An expander left from an earlier expand request that was cancelled also
                        // suppresses the load result.
                        if (expander == null || !expander.isCancelled()) {
                            if (playlist != null) {
                                // playlistLoadedIntent also stores the playlist as
                                // currentPlaylist, so this call is what makes a loaded playlist
                                // available to expand and save.
                                Intent broadcastIntent = playlistLoadedIntent(filename, playlist);
                                if (broadcastIntent != null) {
                                    broadcastManager.sendBroadcast(broadcastIntent);
                                }
                            } else {
                                // The status sent here is whatever loadPlaylist left, for example
                                // STALE, NOT_FOUND or ERROR_LOADING.
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            return;
                        }
                    }
                    // Reached only when one of the cancellation checks above failed.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once, so a concurrent setCurrentPlaylist cannot change
                // the source partway through expansion.
                Playlist randomPlaylist = currentPlaylist;
                String playlistId = null;
                if (randomPlaylist != null) {
                    playlistId = randomPlaylist.id;
                    // All four resource ids default to 0 when missing, so the caller must supply
                    // each one.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this test, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion starts is reported with the source
                    // playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, randomPlaylist.id);
                        return;
                    } else {
                        if (randomPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field before expand runs so that a cancel intent
                                // or onDestroy can stop it midway.
                                expander = new Playlist.PlaylistExpander(randomPlaylist.id, randomPlaylist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descs = resources.getStringArray(descsResId);
                                    String[] types = resources.getStringArray(typesResId);
                                    // The expander starts from the current playlist's description,
                                    // author, artist and album before it receives the
                                    // resource arrays.
                                    expander.description = randomPlaylist.description;
                                    expander.author = randomPlaylist.author;
                                    expander.artist = randomPlaylist.artist;
                                    expander.album = randomPlaylist.album;
                                    expandedPlaylist = expander.expand(files, titles, descs, types).build();
                                }
                            }
                        }
                    }
                    // A cancel during expand wins over any result that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, while the
                        // broadcast and currentPlaylist below carry the expanded one.
                        AudioService.onPlaylistExpanded(randomPlaylist);
                        if (expandedPlaylist != null) {
                            // playlistExpandedIntent replaces currentPlaylist with the expanded
                            // playlist.
                            Intent broadcastIntent = playlistExpandedIntent(expandedPlaylist);
                            if (broadcastIntent != null) {
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        if (saveAfterExpanding) {
                            // Saves the expanded playlist directly, under the filename from this
                            // intent.
                            savePlaylist(expandedPlaylist, filename);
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
                // Saves whatever currentPlaylist holds; a null playlist or empty filename ends in
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Returns null unless the file opens, the loader is neither cancelled nor failed, and the data
     * is fresh enough. It assigns the loader field first so that cancel and onDestroy can reach
     * it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long whenRequestedMillisecs = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long whenReceivedMillisecs = loader.timestamp;
                    // Example: requested at 1,000,000 with timestamp 900,000 gives an age of
                    // 100,000, which is accepted under a one-day limit of 86,400,000. A negative
                    // age, meaning a timestamp later than the request, is rejected unless
                    // maxAgeMillisecs is 0 or less.
                    long ageMillisecs = whenRequestedMillisecs - whenReceivedMillisecs;
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.readPlaylist(this);
                        // FRESH is set only after readPlaylist returns; if it throws an
                        // IOException, the status becomes ERROR_LOADING instead.
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist only if no cancel arrived during
                        // the read, but the playlist is still returned to the caller.
                        if (!cancelled && !loader.isCancelled()) {
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException error) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException error) {
                error.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns null only for a null playlist. Building the intent also makes the playlist current,
     * a side effect of this method.
     */
    private Intent playlistLoadedIntent(String filename, Playlist playlist) {
        Intent intent = null;
        if (playlist != null) {
            intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        return intent;
    }

    private Intent playlistExpandedIntent(Playlist playlist) {
        Intent intent = null;
        if (playlist != null) {
            intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        return intent;
    }

    /**
     * Replaces the loader field with one wrapping the playlist, so a later cancel targets the
     * save. onDestroy leaves this loader alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    // SAVED and its broadcast follow only if save returns without throwing; an
                    // IOException goes to ERROR_SAVING.
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = playlistSavedIntent(filename);
                    if (broadcastIntent != null) {
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } catch (IOException error) {
                    error.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private Intent playlistSavedIntent(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        return intent;
    }

    /**
     * Uses commit, not apply, so the value is written synchronously and readStatus in another
     * component sees it once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev712412.app997895.Audio555015.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers call setStatus before this to report the right reason.
     * Filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not cancelled, so a destroy does not cancel a save in
        // progress.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // An expander that has not finished is cancelled whatever the status.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been written yet; otherwise it maps the stored enum name
     * back with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev712412.app997895.Audio555015.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString(
                        "STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Counts EXPANDING as loading as well.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true for EXPANDING as well as SAVING.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the preferences name followed by a trailing dot.
     */
    public static String getPrefsName() {
        return "com.mivorio.dev712412.app997895.Audio555015.PlaylistManager.";
    }

}
