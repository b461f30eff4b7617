/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus in
 * the instance field and in private shared preferences, so the static query helpers can read
 * progress without a service instance. The playlist being worked on lives in a static field: a
 * load or setCurrentPlaylist must come before expand or save, which both read it. A cancel request
 * skips the queue: onStartCommand sets flags on the main thread, and the worker checks them
 * between steps.
 */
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

public class Audio555069_PlaylistManager extends IntentService {
	private final static String PREFIX = "com.mivorio.dev712412.app997895.Audio555069.PlaylistManager.";
    private final static String EXTRA_PREFIX = "com.mivorio.dev712412.app997895.PlaylistManager.";
    private final static String PREFS_NAME = "com.mivorio.dev712412.app997895.Audio555069.PlaylistManager";
    /**
     * Static, so the playlist outlives the service instance, which the IntentService stops once
     * its queue is empty; callers reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Only ever set to true, by a cancel intent, so it stays set for the rest of this instance's
     * life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager mBroadcastManager;
    private volatile Playlist.PlaylistExpander expander;

    public Audio555069_PlaylistManager() {
        super("Audio555069_PlaylistManager");
    }

    /**
     * A max age of 0 turns the age check in loadPlaylist off, whereas an intent without this extra
     * falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio555069_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private final static String ACTION_LOAD = PREFIX + "action.LOAD";
    private final static String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private final static String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Returns the playlist read from filename, or null when the load is cancelled, fails, is too
     * old or hits an IO error; every null case except cancel or failure also writes a status that
     * explains it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus loadErrorStatus = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before opening, so the age is measured from when the load
                // began.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // Cancel or failure returns null without writing a status, leaving the LOADING set
                // by onHandleIntent.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }
                long diff = now - loader.timestamp;
                // Example: maxAgeMillis of 86,400,000 (one day) and a file timestamp two days old
                // gives a diff of 172,800,000, which is larger, so the result is STALE; a
                // timestamp in the future gives a negative diff and is also STALE.
                if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told only if no cancel arrived while the file was being read.
                if (!cancelled && !loader.isCancelled()) {
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fe) {
                loadErrorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();

                loadErrorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (loadErrorStatus != null) {
                setStatus(loadErrorStatus);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status name and returns UNKNOWN when none has been written yet; valueOf
     * throws if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_PREF)) {
            status = PlaylistStatus.valueOf(settings.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
            return status;
        }
        return status;
    }

    private final static String STATUS_PREF = "STATUS";

    public static String getActionPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private final static String ACTION_SAVE = PREFIX + "action.SAVE";
    private final static String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private final static String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private final static String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * An empty or null filename, or a null playlist, gives ERROR_SAVING and an error broadcast;
     * otherwise the status goes SAVING, then SAVED, followed by a PLAYLIST_SAVED broadcast
     * carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            mBroadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first, then commit() writes synchronously on the worker thread, so
     * getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor e = settings.edit();
            if (e != null) {
                e.putString(STATUS_PREF, status.name()).commit();
            }
        }
    }

    private final static String ACTION_ERROR = PREFIX + "broadcast.ERROR";

    private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * The broadcast carries the current status so receivers can tell which step failed; callers
     * therefore set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they report the last status written even after
     * the service has been destroyed.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
        // Every broadcast goes through this manager, so it must exist before onHandleIntent runs,
        // which onCreate ensures.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled, so the file write can finish; loads and expansions
        // are flagged as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null) {
    		return;
    	}
        String action = intent.getAction();
        // On success the loaded playlist becomes currentPlaylist; on a null result receivers get
        // PLAYLIST_NOT_LOADED with the reason status, such as STALE or NOT_FOUND.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the age limit is one day; createLoadIntent passes 0, which removes
            // the limit.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancel seen on the service flag, the loader or the expander turns the result
                // into CANCELLED_LOADING, whatever loadPlaylist returned.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            mBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        mBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else {
                // A null or empty filename is reported as ERROR_LOADING without touching any file.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                String playlistId = playlist.id;
                // Each of the four ids must name a string array resource, because they are all
                // passed to getStringArray; the default is 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the extra set to true and a filename that is not empty; a null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // A cancel that arrived before this intent was handled stops the expansion before
                // any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The id, title, artist, artwork, album and genre are copied from the
                            // current playlist, so the expanded playlist keeps its metadata.
                            Playlist.PlaylistExpander playlistExpander = expander;
                            playlistExpander.artist = playlist.artist;
                            playlistExpander.artwork = playlist.artwork;
                            playlistExpander.album = playlist.album;
                            playlistExpander.genre = playlist.genre;
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // The expander's cancel flag is checked first, so a cancel during expand wins even
                // when build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        mBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving comes after the EXPANDED broadcast and moves the status on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // Expansion needs a current playlist; without one the error broadcast carries no
                // filename and no id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is set before the filename is checked, so isSavingOrExpanding is true for the
            // whole save.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind earlier work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        final String action = intent.getAction();
        // Cancel right away instead of waiting behind the queued intents
        if (ACTION_CANCEL.equals(action)) {
            // Setting the flags lets the worker notice the cancel at its next check; the cancel
            // intent is still passed to super and queued, and onHandleIntent does nothing with it.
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
