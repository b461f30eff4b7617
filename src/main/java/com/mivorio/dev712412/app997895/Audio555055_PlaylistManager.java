/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app through local broadcasts. Each step records a PlaylistStatus
 * both in a volatile field and in shared preferences, so other components can check progress
 * through readStatus and the isLoading, isExpanding and isSaving helpers. A loaded or expanded
 * playlist is kept in a static field that expand and save requests read, so a load or
 * setCurrentPlaylist must come before either of them. Cancel requests are handled in
 * onStartCommand on the main thread, which flags the service and cancels the active loader or
 * expander while onHandleIntent may still be running.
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

public class Audio555055_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing here resets it, so once set it stays set for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on each expand request and read from the main thread by onStartCommand and
     * onDestroy so they can cancel a running expansion.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Replaced on each load and save, so it always refers to the most recent loader; onDestroy and
     * onStartCommand read it from the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the last value setStatus persisted; broadcastError and the not-loaded broadcast send
     * its name so receivers can tell which stage ended the request.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared by every instance and outlives a single run of the service within
     * the process.
     */
    private static Playlist currentPlaylist;
    private static final String ACTION_LOAD = "com.mivorio.dev712412.app997895.Audio555055.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev712412.app997895.Audio555055.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev712412.app997895.Audio555055.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev712412.app997895.Audio555055.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev712412.app997895.Audio555055.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app997895.Audio555055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app997895.Audio555055.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev712412.app997895.Audio555055.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev712412.app997895.Audio555055.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS";
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev712412.app997895.Audio555055.PlaylistManager";
    private static final String KEY_PLAYLIST_STATUS = "STATUS";
    public Audio555055_PlaylistManager() {
        super("Audio555055_PlaylistManager");
    }

    /**
     * The action and broadcast names start with this string; the extra keys use a shorter prefix
     * and do not.
     */
    public static String getPrefix() {
        return "com.mivorio.dev712412.app997895.Audio555055.PlaylistManager.";
    }

    /**
     * Filename and playlist id are added only when non-null, so a receiver that finds a key
     * missing knows that value was not available.
     */
    private final void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns null when the file is stale, missing, unreadable or the loader stops early, with the
     * matching status set; a playlist is returned only after a FRESH read. `now` is taken before
     * opening, so time spent opening is not counted toward the age.
     */
    private final Playlist loadPlaylist(String filename, long maxAge) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader currentLoader = this.loader;
        Playlist playlist = null;
        if (currentLoader != null) {
            PlaylistStatus failure;
            try {
                long now = System.currentTimeMillis();
                this.loader.open(this, filename);
                // When the loader reports cancelled or failed, null is returned without a status
                // change, leaving LOADING in place for the caller to resolve.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = now - this.loader.timestamp;
                    // A max age of zero or less disables the staleness check.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The playlist is still returned when cancelled; the caller checks
                    // cancellation again and discards it.
                    if (!this.cancelled && !this.loader.isCancelled()) {
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    return playlist;
                }
                return playlist;
            } catch (FileNotFoundException e) {
                failure = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failure);
        }
        return playlist;
    }

    /**
     * Static and context-based so other components can read the status this service persisted;
     * with no stored key the result is UNKNOWN.
     */
    static final PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, 0);
        return prefs != null && prefs.contains(KEY_PLAYLIST_STATUS)
                ? PlaylistStatus.valueOf(prefs.getString(KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name())) : result;
    }

    /**
     * The save goes through a new loader stored in this.loader, so it becomes the loader that
     * onDestroy and onStartCommand see. A null playlist, a null or empty filename or an
     * IOException all end with ERROR_SAVING and an error broadcast carrying the filename.
     */
    private final void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcaster.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously on the calling thread, so a readStatus call made after this
     * returns sees the new value.
     */
    private final void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static final boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static final boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        // EXPANDING counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static final boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        // EXPANDING also counts as saving, since an expand request can end with a save when its
        // save flag is set.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static final Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio555055_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, unlike the one-day default used when this
        // extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static final void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static final Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so the broadcaster is set before any
        // handler sends through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public final void onDestroy() {
        // A loader is left alone while status is SAVING, so a save in progress is not stopped;
        // otherwise a pending or running loader is marked cancelled by setting its state directly.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        // Used as a boolean: nonzero means save the expanded playlist to saveFilename afterwards.
        int shouldSaveAfterExpanding = 0;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than 86400000 ms (one day) are treated as stale.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after the load even when it succeeded, so a playlist read after a cancel
                // is neither stored nor announced.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    // Stored before sending, so a receiver that calls getCurrentPlaylist on
                    // receipt gets this playlist.
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist expandedPlaylist;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared current playlist; if none is set the request
                // ends with ERROR_EXPANDING and an error without an id.
                Playlist srcPlaylist = currentPlaylist;
                if (srcPlaylist != null) {
                    String playlistId = srcPlaylist.id;
                    // A missing extra gives resource id 0.
                    int audioFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descnResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test, so the save flag is read;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!("".equals(saveFilename))) {
                        shouldSaveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ? 1 : 0;
                    }
                    // A cancel that arrived before this point stops the request before any
                    // resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (srcPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander copies the source playlist's id, title and metadata,
                            // and expand combines the four resource arrays into the tracks of the
                            // built playlist.
                            this.expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
                            if (this.expander != null) {
                                String[] audioFiles = resources.getStringArray(audioFilesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descnResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.description = srcPlaylist.description;
                                this.expander.artwork = srcPlaylist.artwork;
                                this.expander.author = srcPlaylist.author;
                                this.expander.link = srcPlaylist.link;
                                expandedPlaylist = this.expander.expand(audioFiles, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // A cancel during expansion discards the result even if a playlist was built.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the source playlist, while the shared current
                        // playlist is replaced by the expanded one below.
                        AudioService.onPlaylistExpanded(srcPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so status then moves on to
                        // SAVED or ERROR_SAVING.
                        if (shouldSaveAfterExpanding != 0) {
                            savePlaylist(expandedPlaylist, saveFilename);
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
                // Saves whatever playlist is currently shared, loaded or expanded.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
                return super.onStartCommand(intent, flags, startId);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
