/*
 * Runs playlist load, save and expand requests one at a time on an IntentService worker thread.
 * Each outcome goes out as a local broadcast and is recorded as a PlaylistStatus in shared
 * preferences. onHandleIntent dispatches on the action to loadPlaylist, savePlaylist or the inline
 * expand step, and each path calls setStatus before broadcasting so that the status extra matches.
 * The loaded or expanded playlist lives in a static field that the static helpers read and
 * replace, and other components can check progress through readStatus without binding. A cancel
 * intent is acted on in onStartCommand on the main thread, where it sets flags that the worker
 * checks after loading or expanding.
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

public class Audio555052_PlaylistManager
    extends IntentService {

    /**
     * Key under which setStatus stores the status enum name and readStatus reads it back.
     */
    private static final String STATUS_KEY = "STATUS";
    /**
     * Also used as the shared-preferences file name by setStatus and readStatus; getPrefix appends
     * a dot to it.
     */
    private static final String PREFS_BASENAME = "com.mivorio.dev712412.app997895.Audio555052.PlaylistManager";

    /**
     * Static, so every instance of the service and the static getter and setter share it, and it
     * keeps its value after the service is destroyed for as long as the process lives. Load and
     * expand replace it; save reads it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Mirrors the value last written to preferences; broadcastError and the not-loaded broadcast
     * read it for their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request in onStartCommand; load and expand consult it after or before
     * their work.
     */
    private volatile boolean cancelled = false;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so the send calls below can
     * rely on it.
     */
    private LocalBroadcastManager broadcastManager;

    // Broadcast intent data
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev712412.app997895.Audio555052.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app997895.Audio555052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev712412.app997895.Audio555052.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app997895.Audio555052.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev712412.app997895.Audio555052.PlaylistManager.broadcast.ERROR";

    /**
     * Extras read by receivers of the broadcasts; EXTRA_FILENAME is also read from incoming load,
     * save and expand requests.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID";

    // Action types intent data
    private static final String ACTION_LOAD = "com.mivorio.dev712412.app997895.Audio555052.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev712412.app997895.Audio555052.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev712412.app997895.Audio555052.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev712412.app997895.Audio555052.PlaylistManager.action.CANCEL";

    /**
     * Passes a max age of 0, which makes loadPlaylist skip the staleness check, whereas a load
     * intent without that extra gets onHandleIntent's default of one day.
     */
    static Intent createLoadIntent(Context con, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, con, Audio555052_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Opens the file through a fresh loader kept in playlistLoader so a cancel can reach it, and
     * reads it only if the loader neither cancelled nor failed. Returns the playlist or null; with
     * null the status is STALE, NOT_FOUND, ERROR_LOADING, or left unchanged when the loader itself
     * reported cancellation or failure.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // command the playlistLoader to start the load
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before open, so the age is measured from the start of the request.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Only a positive max age enables the check. Example: a max age of 86400000
                    // and a timestamp 90000000 ms before now give an age of 90000000, which is
                    // over the limit, so the status is STALE and null is returned. A timestamp
                    // later than now gives a negative age and is treated as stale too.
                    long age = (now - playlistLoader.timestamp);
                    // if the playlist is too old, give up now
                    if (maxAgeMillisecs > 0
                            && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // construct the Playlist object
                    playlist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service is told about the playlist here, unless the load was
                    // cancelled.
                    if (!cancelled && !playlistLoader.isCancelled()) {
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (FileNotFoundException e) {
                // The specified file was not found
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    /**
     * Prefix shared by the names of this service's actions and broadcasts.
     */
    public static String getPrefix() {
        return PREFS_BASENAME + ".";
    }

    /**
     * Returns the shared playlist last set by a load, an expansion or setCurrentPlaylist; it is
     * null until one of those happens.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Works from any ContextWrapper, such as an Activity, and returns UNKNOWN when nothing has
     * been stored yet. Stored strings come from setStatus via name(), so valueOf maps them back to
     * the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_BASENAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * An EXPANDING status counts here and in isSaving as well.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Replaces the shared playlist that ACTION_SAVE writes and ACTION_EXPAND expands.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a loader that wraps it, then broadcasts PLAYLIST_SAVED with the
     * filename. A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in playlistLoader as a load would be; onDestroy leaves it alone while the
            // status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    // Returning here skips the error report below, which every other path reaches.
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
     * Updates the field and the preferences together so readStatus in other components agrees with
     * it. commit writes synchronously on the calling worker thread, so the value is stored before
     * any following broadcast is sent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_BASENAME, MODE_PRIVATE);
        if (prefs != null)  {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the current status field, so each caller sets the status first;
     * the filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    public Audio555052_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio555052_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While a save is in progress its loader is left to finish; otherwise a pending or running
     * loader is marked cancelled. The expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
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

    /**
     * Runs on the IntentService worker thread, one queued intent at a time, so load, save and
     * expand never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means one day (86400000 ms), while createLoadIntent's 0 turns
                // the age check off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && ! "".equals(filename)) {
                    // Start loading the playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation outranks the load result: a playlist that was read is still
                    // dropped with CANCELLED_LOADING.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // The load of the playlist has been cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            // Details of the new current playlist
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // remember the loaded playlist
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            // The id sent is that of the playlist just stored in the shared field,
                            // which later save and expand requests use.
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // The load of the specified playlist was not successful
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left, such as NOT_FOUND or STALE,
                        // so receivers can tell why the load failed.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                }
                // Bad filename
                setStatus(PlaylistStatus.ERROR_LOADING);
                // Reached only when the filename is null or empty; a null filename adds no
                // filename extra.
                broadcastError(filename, null);
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Save always writes the shared current playlist; the intent supplies only the
                // filename.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                // Holds the source playlist's id so each error broadcast can name it; it stays
                // null when there is no current playlist.
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Missing resource ids default to 0, which is never a valid resource id, so
                    // getStringArray below would throw Resources.NotFoundException; callers must
                    // supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Requires both the save flag and a filename that is not the empty string.
                    boolean saveAfterExpanding = ! "".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist sourcePlaylist = playlist;
                    playlist = null;
                    // Checked before any resources are read, so a cancel that has already arrived
                    // skips the expansion entirely.
                    if (cancelled) {
                        // The expansion was cancelled before it started
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, sourcePlaylist.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so a cancel in onStartCommand or onDestroy can
                            // stop it, and given the source playlist's metadata so the built
                            // playlist keeps it.
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistExpander != null) {
                                final String[] items = res.getStringArray(filesResId);
                                final String[] itemsLong = res.getStringArray(titlesResId);
                                final String[] authors = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.source = sourcePlaylist.source;
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.artist = sourcePlaylist.artist;
                                // expand playlist
                                playlist = playlistExpander.expand(items, itemsLong, authors, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during the expansion wins over its result, which is discarded.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // The expansion of the playlist has been cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist, before the shared field is
                        // replaced with the expanded one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (playlist != null) {
                            // The expansion of the specified playlist was successful
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // the expanded playlist becomes the current one
                            currentPlaylist = playlist;
                            // The shared field now holds the expanded playlist, so the optional
                            // save below and later save requests write it.
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Runs on this same worker thread after the expanded broadcast, leaving
                        // SAVED or ERROR_SAVING as the final status.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // The expansion of the specified playlist was not successful
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, playlistId);
                    }
                    return;
                }
                // No current playlist to expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // Reached only when there was no current playlist, so the error broadcast carries
                // no id.
                broadcastError((String) null, playlistId);
            } else if (ACTION_CANCEL.equals(action)) {
                // We will process the cancel request in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the intent is queued for the worker,
     * so a cancel takes effect while an earlier request is still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // cancel the current load or expand task, if any
                cancelled = true;
                // Marking the loader and cancelling the expander lets the worker's checks after
                // load or expand report a cancelled outcome.
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which again cancels any pending or running work.
                this.stopSelf();
            }
        }
        // The cancel intent is still queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
