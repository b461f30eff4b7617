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
 * An {@link android.app.IntentService} subclass for handling asynchronous task
 * requests in a service.
 */

public class Audio555033_PlaylistManager extends IntentService {
    // The playlist that was loaded.
    private static Playlist loadedPlaylist = null;

    // Broadcast manager.
    private LocalBroadcastManager broadcastManager;

    // IDs associated with "Load Playlist" functionality.
    private static final String ID_PREFIX_LOAD =
            "com.mivorio.dev712412.app997895.Audio555033.PlaylistManager.";
    /**
     * Every ACTION_ string starts with ID_PREFIX_LOAD. The EXTRA_ keys do not, because they lack
     * the Audio555033 segment.
     */
    static final String ACTION_LOAD = "com.mivorio.dev712412.app997895.Audio555033.PlaylistManager.action.LOAD";
    static final String ACTION_LOADED = "com.mivorio.dev712412.app997895.Audio555033.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_NOT_LOADED = "com.mivorio.dev712412.app997895.Audio555033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_ERROR = "com.mivorio.dev712412.app997895.Audio555033.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS";

    // IDs associated with "Save Playlist" functionality.
    static final String ACTION_SAVE = "com.mivorio.dev712412.app997895.Audio555033.PlaylistManager.action.SAVE";
    static final String ACTION_SAVED = "com.mivorio.dev712412.app997895.Audio555033.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // IDs associated with "Expand Playlist" functionality.
    static final String ACTION_EXPAND = "com.mivorio.dev712412.app997895.Audio555033.PlaylistManager.action.EXPAND";
    static final String ACTION_EXPANDED = "com.mivorio.dev712412.app997895.Audio555033.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // IDs associated with cancelling a request.
    static final String ACTION_CANCEL = "com.mivorio.dev712412.app997895.Audio555033.PlaylistManager.action.CANCEL";

    // Playlist loader that fetches the playlist.
    private volatile Playlist.PlaylistLoader loader;

    // Playlist expander that expands the playlist.
    private volatile Playlist.PlaylistExpander expander;

    // Flag set to true if a "cancel" request came.
    private volatile boolean cancelled;

    // Status of the playlist manager.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses this name for its single worker thread. Requests run there one at a time,
     * in arrival order.
     */
    public Audio555033_PlaylistManager() {
        super("Audio555033_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to perform action Load Playlist.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio555033_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 turns the staleness check off, so a load started from this intent accepts
        // a file of any age. The one-day default in onHandleIntent applies only when this extra is
        // absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Handle action Load Playlist in the provided background thread with the provided
     * parameters.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        // Create a loader for the playlist file.
        loader = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;
        if (loader != null) {
            try {
                // The time is taken before the read, so time spent reading is not counted in the
                // file's age.
                long todayTime = System.currentTimeMillis();

                loader.open(this, playlistFilename);

                // A cancelled or failed read returns null without setting a status. A failure that
                // throws nothing therefore leaves LOADING in place.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return loadedPlaylist;
                }

                long fileDateTime = loader.timestamp;
                // Example: with the default one-day maximum of 86,400,000 ms, a file written 25
                // hours ago has an age of 90,000,000 and is stale. A negative age means the file
                // time lies ahead of the clock, and that is treated as stale too.
                long age = todayTime - fileDateTime;

                // If the playlist file is older than the maximum age, treat it as stale.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    // Returning null makes onHandleIntent send NOT_LOADED, with STALE as its
                    // status.
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Build the playlist.
                loadedPlaylist = loader.readPlaylist(this);
                // FRESH is stored before the playlist is handed to AudioService.
                setStatus(PlaylistStatus.FRESH);

                // Pass the playlist to the audio service.
                if (!cancelled && !loader.isCancelled()) {
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught ahead of the IOException it extends, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Write stack trace to log.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Reads the status that setStatus persisted, so any ContextWrapper can query it without this
     * service instance. Gives UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Read playlist status from shared preferences.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Uses the same preferences name and "STATUS" key as setStatus. Both must change together.
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.mivorio.dev712412.app997895.Audio555033.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Callers can match any action of this service against this prefix.
     */
    public static String getActionPrefix() {
        return ID_PREFIX_LOAD;
    }

    /**
     * A mutator for the loadedPlaylist field that provides a global interface
     * to an initial loadedPlaylist object.
     *
     * @param initialPlaylist The initial loadedPlaylist object.
     */
    static void setLoadedPlaylist(Playlist initialPlaylist) {
        // The field is static, so the playlist outlives each service instance. IntentService stops
        // the instance once its queue is empty.
        loadedPlaylist = initialPlaylist;
    }

    /**
     * Handle action Save Playlist in the provided background thread with the provided
     * parameters.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // This replaces any loader left from an earlier load. onDestroy leaves it alone while
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // SAVED is committed before the broadcast, so a receiver calling readStatus sees
                // it.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                // Write stack trace to log.
                e.printStackTrace();
            }
        }

        // If playlist or filename is missing or blank, or if an exception occurred, set the error.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // When filename is null, broadcastError omits the filename extra.
        broadcastError(filename, null);
    }

    /**
     * Update playlist status.
     *
     * @param newStatus  The new status value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Update status.
        status = newStatus;

        // Write playlist status to shared preferences.
        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev712412.app997895.Audio555033.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so the stored status is current before any
                // broadcast that follows it.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast playlist manager error.
     *
     * @param filename    Name of file or null if not applicable.
     * @param playlistId  ID of playlist or null if not applicable.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra takes whatever status is current, so setStatus has to run before this
        // method.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Accessor for the loadedPlaylist field that provides a global interface to the current loaded playlist.
     *
     * @return The current loaded playlist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because the service has no usable Context before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unblock the thread fetching the playlist.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // Skipped while SAVING, so stopping the service does not mark a write in progress as
            // cancelled.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handle the intent.
     * @param intent The intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set playlist status.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing. createLoadIntent
                // always sets 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    // loadPlaylist returns null both for a cancelled load and for a missing, stale
                    // or unreadable file. The checks below tell these apart, testing cancellation
                    // first.
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // If canceled or interrupted, broadcast cancellation message.
                    if (cancelled ||
                            loader != null && loader.isCancelled() ||
                            expander != null && expander.isCancelled()) {
                        // Set cancelled status.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                        // the loader failed without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set loaded playlist.
                        setLoadedPlaylist(loadedPlaylist);

                        // The static playlist was stored before the intent is passed on, so a
                        // receiver calling getLoadedPlaylist() gets this playlist.
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached when the filename extra is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set playlist status.
                setStatus(PlaylistStatus.EXPANDING);

                // Get original playlist.
                Playlist emptyPlaylist = getLoadedPlaylist();
                String playlistId = null;
                if (emptyPlaylist != null) {
                    playlistId = emptyPlaylist.id;

                    // Get resource data.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Expand and add files to items.
                    Playlist expandedPlaylist = null;
                    // onStartCommand sets cancelled on the main thread. A cancel that arrived
                    // before this request started stops it here.
                    if (cancelled) {
                        // Set cancelled status.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, emptyPlaylist.id);
                        return;
                    } else if (emptyPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Kept in a volatile field so onStartCommand and onDestroy can cancel
                            // it from another thread.
                            expander = new Playlist.PlaylistExpander(emptyPlaylist.id, emptyPlaylist.title);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);

                                // Metadata is copied from the original playlist. Only the items
                                // come from the resource arrays.
                                expander.description = emptyPlaylist.description;
                                expander.artwork = emptyPlaylist.artwork;
                                expander.author = emptyPlaylist.author;
                                expander.link = emptyPlaylist.link;

                                expandedPlaylist = expander.expand(files, titles, descriptions,
                                        trackTypes).build();

                            }
                        }
                    }

                    // If canceled or interrupted, broadcast cancellation message.
                    if (expander != null && expander.isCancelled()) {
                        // Set cancelled status.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(emptyPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set loaded playlist.
                            setLoadedPlaylist(expandedPlaylist);

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Save the expanded playlist if requested.
                        if (saveAfterExpanding) {
                            // Runs after EXPANDED is broadcast. savePlaylist then moves status on
                            // to SAVING, and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // There is no loaded playlist, so the error carries no playlist ID.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Cancel running work when a cancel request arrives.
     *
     * @param cancelFlag  Accompanying flags.
     * @param startId     An ID for the request.
     */
    @Override
    public int onStartCommand(Intent intent, int cancelFlag, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here because onStartCommand runs at once on the main thread.
            // onHandleIntent would only see it after the current job finishes. The cancelled flag
            // then stays set for the rest of this instance's life.
            if (ACTION_CANCEL.equals(action)) {
                // Set cancelled status.
                cancelled = true;

                // Unblock the thread fetching the playlist.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // Cancel the playlist expansion.
                if (expander != null) {
                    expander.cancel();
                }

                // Stop service.
                stopSelf();
            }
        }
        // super queues the intent for onHandleIntent, where ACTION_CANCEL does nothing.
        return super.onStartCommand(intent, cancelFlag, startId);
    }
}
