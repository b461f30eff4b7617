/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, driven
 * by action intents, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus in a volatile field and also persists it in private shared preferences under
 * "STATUS", so the static helpers such as readStatus and isExpanding can query progress from any
 * ContextWrapper. The loaded or expanded playlist is kept in a static field that expand and save
 * both read, so a successful load (or setCurrentPlaylist) must come before either has anything to
 * work on. A cancel intent is caught in onStartCommand on the main thread; it sets the cancelled
 * flag and cancels the active loader or expander, and the worker checks these after its long
 * steps.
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

public class Audio555065_PlaylistManager extends IntentService {
    /**
     * Intent actions dispatched in onHandleIntent; CANCEL is acted on in onStartCommand instead,
     * because the worker thread is busy with the job being cancelled.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev712412.app997895.Audio555065.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND = "com.mivorio.dev712412.app997895.Audio555065.PlaylistManager.action.EXPAND";

    private static final String ACTION_CANCEL = "com.mivorio.dev712412.app997895.Audio555065.PlaylistManager.action.CANCEL";

    private static final String ACTION_SAVE = "com.mivorio.dev712412.app997895.Audio555065.PlaylistManager.action.SAVE";

    /**
     * Broadcast actions sent through LocalBroadcastManager, each with CATEGORY_DEFAULT added, so
     * receivers must register in-process with matching filters.
     */
    private static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev712412.app997895.Audio555065.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev712412.app997895.Audio555065.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev712412.app997895.Audio555065.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev712412.app997895.Audio555065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String ERROR_BROADCAST = "com.mivorio.dev712412.app997895.Audio555065.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * A value of 0 disables the staleness check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses 86400000 ms, which is 24 hours.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS";

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the playlist outlives this service instance, which is destroyed once its intent
     * queue drains.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by onStartCommand and polled by the worker during load and expand.
     */
    private volatile boolean cancelled;

    /**
     * With the trailing dot removed, this string names the SharedPreferences file that setStatus
     * writes and readStatus reads.
     */
    public static String getPreferencesPrefix() {
        return "com.mivorio.dev712412.app997895.Audio555065.PlaylistManager.";
    }

    /**
     * The load path and savePlaylist both assign a new loader here, so onDestroy and a cancel act
     * on whichever loader ran most recently.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Returns null on cancel, loader failure, a stale file, a missing file or an IOException;
     * every case except cancel and loader failure also sets the matching status, and
     * onHandleIntent uses that status to tell the cases apart.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time is taken before opening, so the time spent opening the file is not counted
                // in the playlist's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return result;
                }
                // Check if the playlist is too old
                long playlistAge = now - loader.timestamp;
                // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, the age is
                // greater than the limit, so the result is STALE; a negative age (a timestamp in
                // the future) is also STALE.
                if (maxAgeMillisecs > 0L && (playlistAge < 0L || playlistAge > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                result = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told only when no cancel arrived during the read; onHandleIntent
                // then reports the cancel instead of the result.
                if (!cancelled && !loader.isCancelled()) {
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }


    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        String statusAsString;
        // UNKNOWN is returned when nothing has been stored yet; a stored string that is not an
        // enum name makes valueOf throw IllegalArgumentException.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Read sharedPreferences
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(getPreferencesPrefix().substring(0, getPreferencesPrefix().length() - 1), MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                statusAsString = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusAsString);
            }
        }
        return result;
    }

    public Audio555065_PlaylistManager() {
        // The name is passed to IntentService, which uses it to name its worker thread.
        super("Audio555065_PlaylistManager");
    }

    /**
     * Return the current playlist, if any
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Test if the playlist is expanding
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status rather than the instance field, so callers need no reference
        // to a running service.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Test if the playlist is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Test if the playlist is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Helper method for callers to create an Intent primed with extras
     * to load the playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio555065_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // The 0 disables the age check, so an explicit load always reads the file whatever its
        // timestamp.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, since every path there ends by sending a
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so the file is not cut short, but a running
        // expander is still cancelled below.
        if (status == PlaylistStatus.SAVING) {
            // Let a running save finish
        } else {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    // The loader is cancelled by setting its state field directly.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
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
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // job.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // Try to load the playlist
                if (filename == null || "".equals(filename)) {
                    // A null filename is left out of the error broadcast, because broadcastError
                    // adds only non-null extras.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancel overrides even a
                    // successful read; the expander check also catches an expander that was
                    // cancelled earlier.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Covers stale, not-found, IO-error and loader-failure outcomes; receivers
                        // read EXTRA_STATUS to tell which one happened.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // Tell any interested parties that we have the playlist
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only after a successful load, so a
                            // failed load keeps the previous one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is persisted even when no playlist is loaded; that case ends in
                // ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlistId;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // An absent resource-id extra gives 0, which Resources.getStringArray rejects
                    // with Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save needs both the flag and a non-empty filename; a null filename passes
                    // this test, but savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // A fresh expander is built for each request and takes the source
                            // playlist's description, author, artwork and link before the track
                            // arrays are added.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] mediaUrls = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                expander.link = playlist.link;
                                // Expand the playlist
                                expandedPlaylist = expander.expand(mediaUrls, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expanding, so a cancel that arrives mid-expansion drops the
                    // result without broadcasting it or saving it.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return; // Don't broadcast anything or save the playlist
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        // Tell any interested parties that we have an expanded playlist
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the shared playlist means a later ACTION_SAVE writes the
                            // expanded version.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save runs on the same worker thread, before the next queued
                            // intent is handled.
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
                // A null current playlist or a missing filename is reported by savePlaylist as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Save the playlist and broadcast the result
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches the job
        // already in progress instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels again; the cancel intent is still passed
            // to super and is ignored when onHandleIntent reaches it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Stash status into preferences
        SharedPreferences sharedPreferences = getSharedPreferences(getPreferencesPrefix().substring(0, getPreferencesPrefix().length() - 1), MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor ed = sharedPreferences.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value as soon as setStatus returns.
                ed.commit();
            }
        }
    }

    /**
     * Success returns early after SAVED and its broadcast; every other path (null or empty
     * arguments, or an IOException from save) falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Carries the current status name, so receivers can tell load, expand, save and cancel
     * failures apart; filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
