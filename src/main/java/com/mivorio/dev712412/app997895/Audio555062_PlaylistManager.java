/*
 * Loads, expands and saves a playlist one request at a time on the IntentService worker thread,
 * and reports each outcome with a local broadcast. Every step records a PlaylistStatus in shared
 * preferences, so the static query helpers can report progress even when no service instance
 * exists. Load reads a file through a PlaylistLoader and rejects it as stale when it is older than
 * a maximum age. Expand builds a new playlist from currentPlaylist plus four string-array
 * resources and can save the result. Save writes currentPlaylist to a file. The static
 * currentPlaylist is shared across instances: a successful load or expand replaces it, and expand
 * and save need one to be set first. Cancel requests arrive in onStartCommand on the main thread
 * and set volatile flags that the worker checks between steps.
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

public class Audio555062_PlaylistManager extends IntentService {

    /**
     * Incoming request actions all share this prefix, which getActionPrefix exposes to callers.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev712412.app997895.Audio555062.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Outgoing local broadcast actions, built on ACTION_PREFIX so they stay apart from the request
     * actions.
     */
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String EXTRA_STATUS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS";

    private static final String PREFS_NAME = "com.mivorio.dev712412.app997895.Audio555062.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * This default applies only when a load intent lacks the max-age extra; createLoadIntent
     * always supplies 0 instead.
     */
    static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours in milliseconds

    /**
     * Static, so a playlist loaded by one service instance is still there for a later expand or
     * save request handled by another.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read their EXTRA_STATUS
     * value from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * The most recent loader and expander are kept in fields so that onStartCommand and onDestroy
     * can cancel work that is still running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio555062_PlaylistManager() {
        super("Audio555062_PlaylistManager");
    }

    /**
     * Builds an explicit load intent aimed at this service. A max age of 0 makes loadPlaylist skip
     * the staleness check, so the file is used however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audio555062_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns the playlist only when the file opens, is not stale and is read without being
     * cancelled; in every other case it returns null. On a cancel or failure reported by the
     * loader itself, the status set earlier by the caller is left unchanged.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist result = null;

        // Assigned to the field before open so that a cancel arriving meanwhile can mark this
        // loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillisecs = now - loader.timestamp;
                    // Example: with a max age of 86,400,000 and a file timestamp 90,000,000 ms
                    // before now, the age exceeds the limit, so the status is STALE and null is
                    // returned. A timestamp in the future gives a negative age, which also counts
                    // as stale.
                    if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, unless the load was cancelled.
                        if (!cancelled && !loader.isCancelled()) {
                            AudioService.onPlaylistLoaded(result);
                        }
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any context
     * while the service is stopped. It returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusString);
        }

        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets callers provide the playlist that a later expand or save request will use, without
     * loading it from a file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty file name, skips the write and goes straight to
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saveOK = false;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a loader for writing. While the status is SAVING,
            // onDestroy deliberately leaves this loader alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    if (false) {
                        throw new IOException();
                    }
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    saveOK = true;
                    // The saved broadcast is sent only after the status has been committed as
                    // SAVED.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // The error broadcast carries the file name, which may be null.
        if (!saveOK) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit() writes synchronously, so the status that the static helpers read is already stored
     * before the next step runs.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers must call setStatus before this to report the
     * right failure kind.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Each of these helpers checks the persisted status, which reflects only the latest setStatus
     * call of any service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = Audio555062_PlaylistManager.getStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = Audio555062_PlaylistManager.getStatus(context);
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            result = true;
        }

        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = Audio555062_PlaylistManager.getStatus(context);
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            result = true;
        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every broadcast in this class goes through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is marked cancelled on destroy, but a save in progress is allowed to
        // finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before any checks so that isLoadingOrExpanding reports true while
                // the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                if ((fileName != null) && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // A cancel from any of three sources wins over the load result: the service
                    // flag, the loader, or an expander left over from an earlier expand.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            Intent broadcastIntent = null;
                            if (playlist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only by a load that succeeded and
                                // was not cancelled.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Carries the status so that receivers can tell the reason, such as
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    // A missing or empty file name is reported as a loading error without any
                    // attempt to open a file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The playlistId stays null when there is no current playlist, so the error
                // broadcast then has no id extra.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = currentPlaylist;
                String playlistId = null;
                if (source != null) {
                    playlistId = source.id;
                    // Each resource ID falls back to 0 when the intent does not supply it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null file name also passes this check, and savePlaylist then reports
                    // ERROR_SAVING for it.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist playlist = null;
                    // If a cancel was requested before the build starts, the handler stops here
                    // without creating an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new expander takes its id, title and other metadata from the
                            // source playlist. It is stored in the field so that a cancel can
                            // reach it during expand.
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (expander != null) {
                                String files[] = res.getStringArray(filesResId);
                                String titles[] = res.getStringArray(titlesResId);
                                String descriptions[] = res.getStringArray(descriptionsResId);
                                String trackTypes[] = res.getStringArray(trackTypesResId);
                                expander.author = source.author;
                                expander.description = source.description;
                                expander.artist = source.artist;
                                expander.artwork = source.artwork;
                                // The four arrays are passed in order as files, titles,
                                // descriptions and track types.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the pre-expansion source playlist, before
                            // currentPlaylist is replaced by the expanded one.
                            AudioService.onPlaylistExpanded(source);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The save runs after the expanded broadcast, so the status then moves
                            // on to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The save uses whatever currentPlaylist holds at this moment, and savePlaylist
                // sets SAVING again itself.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This method runs on the main thread before the intent is queued, so a cancel takes
        // effect even while the worker is busy with an earlier request. stopSelf then leads to
        // onDestroy, which repeats the cancellation for any work still running.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // Flag the running work as cancelled so it can stop early.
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
