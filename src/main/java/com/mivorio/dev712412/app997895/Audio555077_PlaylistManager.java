/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. Each stage records a
 * PlaylistStatus in SharedPreferences, so other components can query progress through the static
 * readStatus helpers without binding to the service. The playlist from a successful load is kept
 * in a static field, so a later EXPAND or SAVE intent works on it even in a new service instance.
 * EXPAND and SAVE need that field to be filled first, by LOAD or setLoadedPlaylist; otherwise they
 * report ERROR_EXPANDING or ERROR_SAVING. CANCEL is acted on in onStartCommand on the main thread,
 * which sets flags that the worker checks between steps.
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

public class Audio555077_PlaylistManager extends IntentService {

    /**
     * Every action string starts with ACTIONS_PREFIX, which getActionPrefix exposes so callers can
     * build matching intents.
     */
    private final static String
            ACTIONS_PREFIX = "com.mivorio.dev712412.app997895.Audio555077.PlaylistManager.",
            ACTION_LOAD = ACTIONS_PREFIX + "action.LOAD",
            ACTION_EXPAND = ACTIONS_PREFIX + "action.EXPAND",
            ACTION_SAVE = ACTIONS_PREFIX + "action.SAVE",
            ACTION_CANCEL = ACTIONS_PREFIX + "action.CANCEL";

    /**
     * The extra keys use their own prefix, which lacks the Audio555077 segment that the action
     * strings carry.
     */
    private final static String
            EXTRA_FILENAME = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME",
            EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_STATUS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS",
            EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this process
     * get them.
     */
    private final static String
            BROADCASTS_PREFIX = ACTIONS_PREFIX + "broadcast.",
            BROADCAST_PLAYLIST_LOADED = BROADCASTS_PREFIX + "PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = BROADCASTS_PREFIX + "PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = BROADCASTS_PREFIX + "PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = BROADCASTS_PREFIX + "PLAYLIST_SAVED",
            BROADCAST_ERROR = BROADCASTS_PREFIX + "ERROR";

    private static final String SHARED_PREFERENCES_NAME =
            "com.mivorio.dev712412.app997895.Audio555077.PlaylistManager";

    /**
     * Holds the enum constant name, which readStatus turns back into a PlaylistStatus with
     * valueOf.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader and expander fields point at the current job so that onStartCommand and
     * onDestroy, on the main thread, can cancel it while the worker is busy.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by ACTION_CANCEL and not cleared in this class, so it stays set for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Static so the result outlives this IntentService instance, which stops itself once its queue
     * is empty.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audio555077_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio555077_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
     * onHandleIntent falls back to one day.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio555077_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, finds a stale or missing file, or hits an
     * I/O error. For a cancel or failure reported by the loader, status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before open, so the age is measured from when the load
                // started.
                long curTime = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    return null;
                }
                long playlistAge = curTime - playlistLoader.timestamp;
                // A maxAgeMillis of 0 skips this check. Example: with 86400000 and a file stamped
                // 90000000 ms ago, the age is over the limit, so the status becomes STALE. A
                // timestamp in the future gives a negative age and also counts as stale.
                if (maxAgeMillis > 0L && (playlistAge < 0L || playlistAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                Playlist playlist = playlistLoader.readPlaylist(this);
                // FRESH is set even when a cancel arrives later, and onHandleIntent then
                // overwrites it with CANCELLED_LOADING.
                setStatus(PlaylistStatus.FRESH);
                if (!cancelled && !playlistLoader.isCancelled()) {
                    // AudioService is told only when no cancel has arrived, but the playlist is
                    // returned either way.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet. A stored name that no longer matches an enum
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper container) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = container.getSharedPreferences(SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            String s = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTIONS_PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
     * without touching storage. Success gives SAVED and a PLAYLIST_SAVED broadcast carrying the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing playlistLoader lets onStartCommand and onDestroy reach the save job. onDestroy
        // leaves it alone while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings =
                getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name goes into the intent so receivers can tell which stage failed. The
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * All three checks read the persisted status rather than the field, so they work from any
     * component that has a context.
     */
    static boolean isExpanding(ContextWrapper container) {
        return readStatus(container) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper container) {
        PlaylistStatus playlistStatus = readStatus(container);
        // EXPANDING counts as loading here and also as saving in isSaving, because an expand may
        // end with a save.
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper container) {
        PlaylistStatus playlistStatus = readStatus(container);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so the broadcast helpers can count on this
        // being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is in progress. An active
        // expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default (86400000 ms) applies only when the extra is missing, and
                // buildLoadIntent always supplies 0.
                long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMs);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is thrown away and loadedPlaylist keeps its old value.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before the broadcast goes out, so receivers
                            // that call getLoadedPlaylist get this playlist.
                            loadedPlaylist = playlist;
                            playlistIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistIntent);
                        }
                    } else {
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why there is no playlist, for example
                        // NOT_FOUND, STALE or ERROR_LOADING.
                        playlistIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps this handler on one playlist even if setLoadedPlaylist is
                // called from another thread.
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each of these must be the id of a string array resource. The four arrays are
                    // passed to expand together.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both a filename that is not empty and the flag. A null filename
                    // passes the first test, and savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived earlier stops the work before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander =
                                    new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descs = resources.getStringArray(descsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copying the index and the repeat, shuffle and description
                                // settings lets the expanded playlist keep the current playback
                                // state.
                                playlistExpander.currentIndex = playlist.getCurrentIndex();
                                playlistExpander.repeatMode = playlist.repeatMode;
                                playlistExpander.shuffleMode = playlist.shuffleMode;
                                playlistExpander.description = playlist.description;
                                expandedPlaylist = playlistExpander.expand(files, titles, descs,
                                            trackTypes).build();
                            }
                        }
                    }
                    // The expander can be cancelled from the main thread during expand, so its
                    // result is thrown away after the fact.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist from before the expand, because
                        // loadedPlaylist is replaced only after this call.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing loadedPlaylist before the optional save means that this
                            // save, and any later ACTION_SAVE, write the expanded playlist.
                            loadedPlaylist = expandedPlaylist;
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistIntent);
                        }
                        if (save) {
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
                // Saves whatever loadedPlaylist holds at the moment. If it is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
                ;
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier intent. The CANCEL intent is still passed on and
     * queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any loader or expander that is still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
