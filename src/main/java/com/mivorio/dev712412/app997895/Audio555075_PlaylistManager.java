/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process receivers through local broadcasts. onHandleIntent
 * dispatches on the intent action. LOAD reads a file through a Playlist.PlaylistLoader, EXPAND
 * builds a full playlist from the current template and four string-array resources, and SAVE
 * writes the current playlist. The static currentPlaylist holds the template and the last loaded
 * or expanded playlist, and is shared with callers in the package. Each step records a
 * PlaylistStatus both in a field and in shared preferences, so other components can query
 * progress, while CANCEL is caught in onStartCommand to interrupt work already running.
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

public class Audio555075_PlaylistManager extends IntentService {
    /**
     * Actions accepted by onHandleIntent; CANCEL is also intercepted earlier, in onStartCommand.
     */
    private static final String ACTION_EXPAND = "com.mivorio.dev712412.app997895.Audio555075.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev712412.app997895.Audio555075.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.mivorio.dev712412.app997895.Audio555075.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = "com.mivorio.dev712412.app997895.Audio555075.PlaylistManager.action.LOAD";

    /**
     * Prefix for the broadcast action names below; getPrefix exposes it so receivers can build
     * matching filters.
     */
    private static final String prefix = "com.mivorio.dev712412.app997895.Audio555075.PlaylistManager.";
    public static String getPrefix() { return prefix; }

    /**
     * Name of the private preferences file that holds the STATUS_PREF key, read by readStatus from
     * any ContextWrapper.
     */
    private static final String PREFS_NAME = "com.mivorio.dev712412.app997895.Audio555075.PlaylistManager";

    // Extras use a prefix without the "Audio555075." part.
    private static final String EXTRA_PREFIX = "com.mivorio.dev712412.app997895.PlaylistManager.";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers registered in this
     * process see them.
     */
    private static final String ACTION_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Sent for every failure or cancellation, carrying EXTRA_STATUS plus the filename and playlist
     * id when known.
     */
    private static final String ACTION_ERROR = prefix + "broadcast.ERROR";

    /**
     * Resource ids of string arrays used by EXPAND; each defaults to 0 when absent from the
     * intent.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * LOAD treats a file older than this as stale; onHandleIntent defaults it to one day (86400000
     * ms), but createLoadIntent passes 0, which turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String STATUS_PREF = "STATUS";

    /**
     * Set in onCreate; every broadcast path uses it, so it must exist before onHandleIntent runs.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL request and never cleared here, so every later LOAD or EXPAND handled by
     * this instance is treated as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Loader and expander of the current job, kept in fields so cancellation from the main thread
     * can reach them; loader is replaced for each load and each save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives the service instance; holds the template EXPAND reads and the result
     * of a successful LOAD or EXPAND.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the field, so any component can ask without a
     * reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the key is absent; a stored string that is not a PlaylistStatus name
     * would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(STATUS_PREF))) {
            readStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return readStatus;
    }

    /**
     * Updates the field first, then commits synchronously, so a readStatus from another component
     * sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(STATUS_PREF, newStatus.name());
                prefsEdit.commit();
            }
        }
    }

    public Audio555075_PlaylistManager() {
        // The string names the worker thread that IntentService creates.
        super("Audio555075_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; otherwise a pending or running loader is marked
        // cancelled by setting its state directly.
        if (status == PlaylistStatus.SAVING) {
            // Save operation is not cancellable.
        } else if ((loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is checked apart from the save case, so a pending or running expansion is
        // cancelled even while a save is in progress.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here so they take effect while another intent is being handled.
        if (intent != null) {
            final String action = intent.getAction();
            // Setting cancelled and flagging the loader and expander lets the worker thread see
            // the request at its next check; stopSelf then stops the service, which triggers
            // onDestroy.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on, so it reaches onHandleIntent, where it is ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty filename fails at once with ERROR_LOADING, without touching
                // any file.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadFile sets STALE, FRESH, NOT_FOUND or ERROR_LOADING, or leaves LOADING when
                // the loader reports cancellation or failure; null means no playlist was read.
                final Playlist playlist = loadFile(filename, maxAgeMilliSecs);
                // Cancellation is checked after the load, so even a playlist read successfully is
                // discarded if a CANCEL arrived meanwhile.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        final Intent outIntent = new Intent();
                        outIntent.setAction(ACTION_PLAYLIST_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the shared current playlist before the
                        // broadcast is sent, so a receiver calling getCurrentPlaylist finds it.
                        currentPlaylist = playlist;
                        outIntent.putExtra(EXTRA_FILENAME, filename);
                        outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(outIntent);
                    }
                } else {
                    // Sent for a stale, missing or unreadable file; EXTRA_STATUS carries the
                    // status loadFile left, for example STALE for a file past its age limit.
                    final Intent outIntent = new Intent();
                    outIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra(EXTRA_STATUS, status.name());
                    outIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(outIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The current playlist serves as a template whose id, title and metadata are
                // copied into the expander.
                Playlist playlistTemplate = currentPlaylist;
                if (playlistTemplate != null) {
                    final String playlistId = playlistTemplate.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a missing filename gives null here,
                    // which savePlaylist reports as ERROR_SAVING if saving was requested.
                    final boolean saveAfterLoading = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, playlistTemplate.id);
                        return;
                    } else if (playlistTemplate != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlistTemplate.id, playlistTemplate.title);
                            if (expander != null) {
                                // A missing extra leaves the id at 0, and getStringArray throws
                                // Resources.NotFoundException for an id with no matching resource.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = playlistTemplate.description;
                                expander.album = playlistTemplate.album;
                                expander.artist = playlistTemplate.artist;
                                expander.artwork = playlistTemplate.artwork;
                                // The template's descriptive fields are copied onto the expander
                                // before expand, and the result of build becomes the new playlist.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancellation seen by the expander takes priority, and any playlist already
                    // built is dropped.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the template, while currentPlaylist is replaced by
                        // the expanded playlist just below.
                        AudioService.onPlaylistExpanded(playlistTemplate);
                        if (playlist != null) {
                            final Intent outIntent = new Intent();
                            outIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(outIntent);
                        }
                        // Saving runs in the same worker job, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterLoading) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String)null, playlistId);
                    }
                } else {
                    // No template was set, so there is nothing to expand and no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or a missing or empty
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing, handled by onStartCommand()
            }
        }
    }

    /**
     * Builds a LOAD request with a max age of 0, which disables the stale check, so a file of any
     * age is read.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio555075_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Opens the file through a new loader stored in the field so cancellation can reach it,
     * rejects it as STALE when its timestamp is outside the allowed age, then reads it.
     */
    private Playlist loadFile(String filename, long maxAgeMilliSecs) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with a max age of 86400000 and a file timestamp 90000000 ms in the
                    // past, the age exceeds the limit and the load returns null as STALE; a
                    // timestamp in the future gives a negative age and is also stale.
                    final long ageMillis = now - loader.timestamp;
                    if ((maxAgeMilliSecs > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    newPlaylist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    if (!cancelled && !loader.isCancelled()) {
                        // AudioService is notified only if no cancel arrived during reading,
                        // though FRESH is set either way.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, and onHandleIntent then broadcasts
                // PLAYLIST_NOT_LOADED.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Writes through a new loader wrapping the playlist, so the loader field now refers to the
     * save; success broadcasts PLAYLIST_SAVED, and any failure or invalid argument sets
     * ERROR_SAVING and broadcasts ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saveOK = false;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // saveOK is set only after save returns without an IOException.
                    saveOK = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent outIntent = new Intent();
                    outIntent.setAction(ACTION_PLAYLIST_SAVED);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(outIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saveOK) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Reads the status field, so callers set the failure status before calling; a null filename or
     * id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent outIntent = new Intent();
        outIntent.setAction(ACTION_ERROR);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            outIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            outIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(outIntent);
    }

}
