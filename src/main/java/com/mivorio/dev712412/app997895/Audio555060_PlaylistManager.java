/*
 * Runs playlist work on the IntentService worker thread: each LOAD, EXPAND or SAVE intent is
 * handled in turn, and results go out as local broadcasts. The current playlist lives in a static
 * field. LOAD fills it, EXPAND replaces it with a built copy, and SAVE writes it to a file. Every
 * status change is stored in a volatile field and also committed to SharedPreferences, so other
 * components can poll it through the static is* helpers. A CANCEL intent is caught in
 * onStartCommand on the main thread. It sets flags that the worker checks between steps.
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

public class Audio555060_PlaylistManager extends IntentService {
    public static final String PREFS_NAME = "com.mivorio.dev712412.app997895.Audio555060.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";
    public static final String ACTION_PREFIX = "com.mivorio.dev712412.app997895.Audio555060.PlaylistManager.";
    public static final String ACTION_LOAD = "com.mivorio.dev712412.app997895.Audio555060.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev712412.app997895.Audio555060.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev712412.app997895.Audio555060.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev712412.app997895.Audio555060.PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILENAME = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev712412.app997895.Audio555060.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app997895.Audio555060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app997895.Audio555060.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev712412.app997895.Audio555060.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev712412.app997895.Audio555060.PlaylistManager.broadcast.ERROR";
    /**
     * Static, so it is shared by every instance of the service and outlives onDestroy for as long
     * as the process lives.
     */
    private static Playlist currentPlaylist;
    /**
     * The volatile fields are written on the worker thread and read on the main thread in
     * onStartCommand and onDestroy.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Audio555060_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio555060_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        // This is an explicit intent, so it can only start this service. A max age of 0 turns off
        // the staleness check in loadPlaylist, so any existing file is accepted.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio555060_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Stored in the shared field so that onStartCommand and onDestroy can mark this loader as
        // cancelled while open or readPlaylist is still running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the age is measured against the moment the
                // load started.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // Returns without changing the status. For a failed load the caller then
                // broadcasts PLAYLIST_NOT_LOADED carrying the LOADING status.
                if (loader.isCancelled() || loader.hasFailed())
                    return null;
                long age = now - loader.timestamp;
                // The check runs only when maxAgeMillis is positive. For example, with the default
                // of 86400000 and a file stamped 90000000 ms ago, the age exceeds the limit, so
                // the result is STALE and null. A timestamp in the future gives a negative age,
                // which is also treated as stale.
                if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                else {
                    Playlist playlist = loader.readPlaylist(this);
                    // FRESH is set even if a cancel arrived during the read. onHandleIntent then
                    // overwrites it with CANCELLED_LOADING.
                    setStatus(PlaylistStatus.FRESH);
                    if (!cancelled && !loader.isCancelled()) {
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    return playlist;
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // If the stored string is not a PlaylistStatus name, valueOf throws
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // An empty or missing filename fails before the status becomes SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Reuses the shared loader field. onDestroy checks the status for SAVING so that it does
        // not cancel this save.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // Notify listeners that the playlist was saved.
            final Intent intent = new Intent();
            // The saved broadcast carries the filename so receivers can tell which file was
            // written.
            intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so a readStatus call made right afterwards from
                // another component sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers must call setStatus before this method for the
        // broadcast to carry the right reason.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Set cancel flag for loader and expander.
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
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so pollers see activity even
                // for a request that fails right away.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the default limit is one day in milliseconds.
                // createLoadIntent always sets it to 0 instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checks cancellation after the load returns. Any flag wins over a loaded
                // playlist, and the error broadcast then carries CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist == null) {
                    final Intent notifyIntent = new Intent();
                    notifyIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra tells receivers why nothing was loaded: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the loader reported failure.
                    notifyIntent.putExtra(EXTRA_STATUS, status.name());
                    notifyIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notifyIntent);
                    return;
                }
                if (playlist == null)
                    return;
                // Notify listeners that the playlist was loaded.
                final Intent notifyIntent = new Intent();
                notifyIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Assigned before sendBroadcast, because LocalBroadcastManager delivers later on
                // the main thread and receivers may call getCurrentPlaylist.
                currentPlaylist = playlist;
                notifyIntent.putExtra(EXTRA_FILENAME, filename);
                notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(notifyIntent);
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever LOAD or setCurrentPlaylist last stored. Without
                // one the request fails with ERROR_EXPANDING.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = oldPlaylist.id;
                // Resource ids default to 0 when an extra is missing. getStringArray throws
                // Resources.NotFoundException for an id that does not exist.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. savePlaylist then rejects it with ERROR_SAVING
                // after the expansion broadcast has already been sent.
                final boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist newPlaylist = null;
                // This catches a cancel that arrived before the expander was created. A cancel
                // that arrives later is caught through expander.isCancelled below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                }
                else if (oldPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The new builder is seeded with the old id and title, and the metadata
                        // fields are then copied so that only the track list changes.
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = oldPlaylist.description;
                            expander.author = oldPlaylist.author;
                            expander.genre = oldPlaylist.genre;
                            expander.artwork = oldPlaylist.artwork;
                            // The four arrays are passed in the same order as their resource
                            // extras. The expander pairs them by position.
                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel sent during expand flips this flag through onStartCommand, and that
                // takes priority over any playlist that was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (newPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the playlist as it was before expansion, because
                // currentPlaylist is not replaced until below.
                AudioService.onPlaylistExpanded(oldPlaylist);
                if (newPlaylist == null)
                    return;
                // Notify listeners that the playlist was expanded.
                final Intent notifyIntent = new Intent();
                notifyIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before the broadcast is sent, for the same reason as in the load
                // branch.
                currentPlaylist = newPlaylist;
                notifyIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                broadcastManager.sendBroadcast(notifyIntent);
                if (save) {
                    // The save runs after the EXPANDED broadcast, so listeners get PLAYLIST_SAVED
                    // or ERROR as a separate, later event.
                    savePlaylist(newPlaylist, filename);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING here makes isSaving true before savePlaylist validates its
                // inputs. A null current playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // a load or expand already running on the worker instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // Set cancel flag for loader and expander.
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // stopSelf ends the service once the queue is handled, and onDestroy then repeats the
            // cancel checks.
            stopSelf();
        }
        // The cancel intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
