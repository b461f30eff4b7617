/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus
 * both in a volatile field and in a private SharedPreferences file, so the static readStatus
 * helpers can answer from any component without a service instance. The current playlist lives in
 * a static field: a load sets it, an expand reads it and replaces it, and a save writes it out.
 * Cancel intents are intercepted in onStartCommand on the main thread, where they set flags that
 * the worker checks after each load or expand step.
 */
package com.mivorio.dev712412.app997895;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev712412.app997895.Playlist.PlaylistExpander;
import com.mivorio.dev712412.app997895.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio555035_PlaylistManager extends IntentService {

    /**
     * Prefix shared by the request actions and the broadcast actions, and returned to callers by
     * getActionPrefix.
     */
    private static final String ACTION_BASE = "com.mivorio.dev712412.app997895.Audio555035.PlaylistManager.";

    private static final String ACTION_LOAD   = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE   = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    /**
     * Broadcast actions nest under the action prefix, e.g. ACTION_BASE +
     * "broadcast.PLAYLIST_LOADED".
     */
    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";

    public static final String ACTION_PLAYLIST_LOADED     = BROADCAST_BASE + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED   = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED      = BROADCAST_BASE + "PLAYLIST_SAVED";
    public static final String ACTION_ERROR               = BROADCAST_BASE + "ERROR";

    /**
     * These keys are used both on incoming request intents and on the outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME      = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS_NAME   = "com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID   = "com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE       = "com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID        = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID       = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID  = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The status is persisted under key STATUS in this file so that readStatus works without a
     * running service.
     */
    private static final String LOCALBROADCASTMANAGER_PREFS_FILENAME = "com.mivorio.dev712412.app997895.Audio555035.PlaylistManager";
    private static final String LOCALBROADCASTMANAGER_PREFS_STATUS_KEY = "STATUS";

    /**
     * Static, so the playlist outlives the service instance that loaded it and later expand or
     * save intents can use it.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Only onStartCommand sets this, and nothing resets it, so a cancel also affects later intents
     * handled by the same instance.
     */
    private volatile boolean cancelled;

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    public Audio555035_PlaylistManager() {
        super("Audio555035_PlaylistManager");
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio555035_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a stored playlist of any age
        // is accepted.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored name is parsed with valueOf, so it
     * must match a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(LOCALBROADCASTMANAGER_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(LOCALBROADCASTMANAGER_PREFS_STATUS_KEY)) {
            String statusName = prefs.getString(LOCALBROADCASTMANAGER_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            savedStatus = PlaylistStatus.valueOf(statusName);
        }
        return savedStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand may end with a
     * save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = readStatus(contextWrapper);
        return savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = readStatus(contextWrapper);
        return savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must be set before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone, but a pending or running load is marked cancelled by
        // setting its state directly; the expander is cancelled through its own method.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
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
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day (86400000 ms) applies only when the extra is absent; buildLoadIntent
                // always supplies 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                // A null or empty filename skips loading and ends in ERROR_LOADING plus an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    Intent broadcastIntent;
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading returns and wins even over a
                    // successful load; the expander test can match an expander left from an
                    // earlier expand in this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored statically before the broadcast is sent, so
                            // receivers can fetch it with getLoadedPlaylist.
                            setLoadedPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    }
                    // A null playlist reports whatever status loadPlaylist left, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, or LOADING when the loader failed right after
                    // opening.
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS_NAME, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is persisted first, so isLoading and isSaving both report true while
                // the expansion runs.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = getLoadedPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String originalPlaylistId = currentPlaylist.id;
                // A missing resource extra gives 0, which is not a valid resource id for
                // getStringArray.
                int filesResId           = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId          = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId    = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId      = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String destinationFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a non-empty name; a null name passes this test,
                // and savePlaylist then reports ERROR_SAVING.
                boolean saveWhenFinished = !"".equals(destinationFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // A cancel received before expansion starts ends the job at once and reports the
                // id of the original playlist.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources r = getResources();
                    if (r != null) {
                        // Storing the expander in the field lets onStartCommand and onDestroy
                        // cancel it while expand runs.
                        expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (this.expander != null) {
                            String[] filenames = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);
                            PlaylistExpander expander = this.expander;
                            // Playlist-level metadata is copied from the current playlist, and
                            // only the track arrays come from resources.
                            expander.description = currentPlaylist.description;
                            expander.album = currentPlaylist.album;
                            expander.artist = currentPlaylist.artist;
                            expander.artwork = currentPlaylist.artwork;
                            expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after expansion, so a cancel during expand throws away any result.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion; the static
                    // field is then replaced and the broadcast carries the expanded id.
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setLoadedPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs in this same worker call, so the status moves EXPANDED, then
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (saveWhenFinished) {
                        savePlaylist(expandedPlaylist, destinationFilename);
                        return;
                    }
                    return;
                }
                // Reached when no expanded playlist was built, for example when getResources
                // returned null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, originalPlaylistId);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null loaded playlist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first, and commit writes synchronously, so a readStatus call right
        // after sees the new value.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(LOCALBROADCASTMANAGER_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(LOCALBROADCASTMANAGER_PREFS_STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra carries the current field value, so every caller sets the status before
     * calling this; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String originalPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS_NAME, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (originalPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, originalPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns null when the loader is cancelled or failed, the playlist is stale, the file is
     * missing or an I/O error occurs; in most of these cases the status records which one.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }
                // Example: a timestamp 1000 ms before now with a max age of 86400000 gives an age
                // of 1000, which is accepted. A timestamp in the future gives a negative age and
                // counts as stale unless the max age is 0 or less.
                long playlistAge = now - loader.timestamp;
                if (maxAgeMilliseconds <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMilliseconds)) {
                    playlist = loader.readPlaylist(this);
                    // FRESH is set even if a cancel then arrives, but AudioService is told only
                    // when neither flag shows cancellation.
                    setStatus(PlaylistStatus.FRESH);
                    if (!cancelled && !loader.isCancelled()) {
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    setStatus(PlaylistStatus.STALE);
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

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails before any loader is created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The new loader replaces the field, and onDestroy does not cancel it while the status is
        // SAVING.
        loader = new PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a job
        // already running on the worker. The super call still queues the cancel intent, and
        // onHandleIntent then does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
