/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static helpers can answer whether work
 * is in progress without a service instance. The last loaded or expanded playlist lives in a
 * static field that expand and save read as their input. A cancel request is handled on the main
 * thread in onStartCommand: it sets flags on the active loader or expander, which the worker
 * checks after each long step.
 */
package com.mivorio.dev712412.app997895;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio555063_PlaylistManager extends IntentService {
    public Audio555063_PlaylistManager() {
        super("Audio555063_PlaylistManager");
    }

    /**
     * Builds a load request whose max age is 0, which makes loadPlaylist skip its staleness check
     * and read the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio555063_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Shared across instances; set only by broadCastIntent after a successful load or expand, and
     * used as the input for ACTION_EXPAND and ACTION_SAVE.
     */
    private static Playlist currentPlaylist;
    private static final String PLAYLIST_MANAGER = "PlaylistManager";
    private static final String PREFS_NAME = "com.mivorio.dev712412.app997895.Audio555063." + PLAYLIST_MANAGER;
    private static final String ACTION_PREFIX = "com.mivorio.dev712412.app997895.Audio555063." + PLAYLIST_MANAGER + ".";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =  ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX +"PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    // Extras use a prefix without the "Audio555063." part.
    private static final String EXTRA_PREFIX = "com.mivorio.dev712412.app997895." + PLAYLIST_MANAGER + ".extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Obtained in onCreate, so it is ready before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because the main thread writes them in onStartCommand and
     * onDestroy while the worker thread reads them in onHandleIntent.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it maps the name written by
     * setStatus back to the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs!= null) && prefs.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio555063_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel is handled here, not in onHandleIntent, because this runs on the main thread while
     * the worker may be blocked inside a load or expand.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, but onHandleIntent has no branch for
        // it, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left untouched, so a save in progress is not marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ( (loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ( (expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra means one day (86,400,000 ms); createLoadIntent always
                // supplies 0 instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after loadPlaylist returns, so a cancelled load
                    // still runs to completion but reports CANCELLED_LOADING instead of a result.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled() )) {
                        // A null playlist here means the file was stale, missing or unreadable;
                        // the NOT_LOADED broadcast carries the status that loadPlaylist set, such
                        // as STALE or NOT_FOUND.
                        if (playlist != null) {
                            broadCastIntent(playlist, filename);
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)){
                setStatus(PlaylistStatus.EXPANDING);
                // The static playlist is copied into a local first, so a change made by another
                // load during expansion does not affect this run.
                Playlist originalPlaylist = currentPlaylist;
                Playlist playlist = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypeResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;
                if (originalPlaylist != null) {
                    final String playlistId = originalPlaylist.id;
                     // Each resource id defaults to 0; callers must supply ids of real string
                     // arrays for getStringArray to succeed.
                     filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                     titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                     descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                     trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                     filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a missing filename still allows
                    // saveAfterExpanding; savePlaylist then rejects the null name and reports
                    // ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // This checks for a cancel that arrived before expansion started, so no
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if ((originalPlaylist != null) && (getResources() != null)) {
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                        if (expander != null) {
                            String[] files = getResources().getStringArray(filesResId);
                            String[] titles = getResources().getStringArray(titlesResId);
                            String[] descriptions = getResources().getStringArray(descriptionsResId);
                            String[] trackTypes = getResources().getStringArray(trackTypeResId);
                            expander.author = originalPlaylist.author;
                            expander.link = originalPlaylist.link;
                            expander.description = originalPlaylist.description;
                            expander.artwork = originalPlaylist.artwork;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Cancellation takes priority over a built playlist: if the expander was
                    // cancelled mid-run, any result is discarded.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service is told about the original playlist, not the expanded one;
                        // the expanded one reaches receivers through broadCastIntent.
                        AudioService.onPlaylistExpanded(originalPlaylist);
                        broadCastIntent(playlist, null);
                        // Saving happens after the EXPANDED broadcast, so receivers see the
                        // expanded playlist before SAVED or ERROR_SAVING arrives.
                        if (saveAfterExpanding) {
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
                // Saves whatever playlist was last loaded or expanded; if none exists,
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Returns a playlist only when the file opens, is not cancelled or failed, and is fresh
     * enough; in every other case it returns null with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the time spent opening the file does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed() ) {
                    long lastModifiedAge = now - loader.timestamp;
                    // Example: with the one-day default and a timestamp two days old, the age is
                    // 172,800,000 ms, which exceeds 86,400,000, so the result is STALE and no read
                    // happens. A negative age, meaning the timestamp is later than now, is also
                    // treated as stale.
                    if ((maxAgeMillis > 0) && ((lastModifiedAge < 0) || (lastModifiedAge > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // FRESH is recorded even when cancelled; the service is notified only when
                        // neither the service nor the loader was cancelled.
                        if (!cancelled && !loader.isCancelled()) {
                            AudioService.onPlaylistLoaded(playlist);
                        }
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
     * Reports SAVED only when save returns without an IOException; a null playlist or an empty or
     * null filename goes straight to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean playlistSaved = false;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field, so onDestroy and cancel act on the save rather
            // than an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    playlistSaved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (playlistSaved) {
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first so that broadcasts built right after this call carry the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs!= null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus call on another thread sees this
                // status as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    // Sends PLAYLIST_LOADED when a filename is given, otherwise PLAYLIST_EXPANDED.
    private void broadCastIntent(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            if (filename != null) {
                intent.setAction(BROADCAST_PLAYLIST_LOADED);
            } else {
                intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            }
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is updated before the broadcast, so receivers that call
            // getCurrentPlaylist get the new playlist.
            setCurrentPlaylist(playlist);
            if (filename != null) {
                intent.putExtra(EXTRA_FILENAME, filename);
            }
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The STATUS extra carries the status most recently set, so callers must call setStatus before
     * this to report the right cause; a null filename or id is simply omitted.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
}
