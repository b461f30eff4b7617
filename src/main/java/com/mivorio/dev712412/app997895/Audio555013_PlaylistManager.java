/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Each step records its progress as a
 * PlaylistStatus, both in a field and in SharedPreferences, so other components can ask for it
 * through the static getters without binding to the service. The static lastPlaylist links the
 * actions: a successful load stores it, an expand reads it and replaces it with the expanded list,
 * and a save writes whatever it holds, so expand and save depend on an earlier load or
 * setPlaylist. A cancel request is handled on the main thread in onStartCommand by setting
 * volatile flags that the worker thread checks between steps.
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

public class Audio555013_PlaylistManager extends IntentService {
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, so volatile
     * makes the write visible to a request already in progress.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Holds the loader for both loading and saving, because savePlaylist also assigns it, so
     * cancel and onDestroy act on whichever loader was created last.
     */
    private volatile Playlist.PlaylistLoader playlistReader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last value passed to setStatus; the broadcasts take their EXTRA_STATUS
     * from it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared with callers through setPlaylist and getPlaylist and survives when
     * the IntentService instance is destroyed after its queue empties.
     */
    private static Playlist lastPlaylist;
    
    private static final String PACKAGE_PREFIX  = "com.mivorio.dev712412.app997895.";
    private static final String PREFIX  = PACKAGE_PREFIX + "Audio555013.PlaylistManager.";
    /**
     * The same text as PREFIX but without the trailing dot, used as the SharedPreferences file
     * name.
     */
    private static final String PREFS_NAME  = PACKAGE_PREFIX + "Audio555013.PlaylistManager";
    
    final static String ACTION_LOAD  = PREFIX + "action.LOAD";
    final static String ACTION_EXPAND  = PREFIX + "action.EXPAND";
    final static String ACTION_SAVE  = PREFIX + "action.SAVE";
    final static String ACTION_CANCEL  = PREFIX + "action.CANCEL";
    
    final static String BROADCAST_PLAYLIST_LOADED  = PREFIX + "broadcast.PLAYLIST_LOADED";
    final static String BROADCAST_PLAYLIST_NOT_LOADED  = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    final static String BROADCAST_PLAYLIST_SAVED  = PREFIX + "broadcast.PLAYLIST_SAVED";
    final static String BROADCAST_PLAYLIST_EXPANDED  = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    final static String BROADCAST_ERROR  = PREFIX + "broadcast.ERROR";
    
    /**
     * Extra keys are built from this prefix rather than PREFIX, so senders must use these
     * constants and not rebuild the strings.
     */
    private static final String EXTRA_PREFIX = PACKAGE_PREFIX + "PlaylistManager.extra.";
    
    final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    
    /**
     * Read only by ACTION_EXPAND; the four resource ids that follow default to 0 when absent, so
     * callers must supply all of them.
     */
    final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    
    /**
     * Key inside the PREFS_NAME file; its value is always a PlaylistStatus name() written by
     * setStatus.
     */
    final static String PREF_STATUS = "STATUS";
    
    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    
    /**
     * IntentService needs a name for its worker thread.
     */
    public Audio555013_PlaylistManager() {
        super("Audio555013_PlaylistManager");
    }
    
    /**
     * Passes a max age of 0, which loadPlaylist treats as no age limit, so the one-day default
     * applies only when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio555013_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Because setStatus stores name(), valueOf gets back a valid constant. If nothing has been
     * stored yet, UNKNOWN is returned.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        final SharedPreferences preferences = wrapper.getSharedPreferences(PREFS_NAME, 0);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            return PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return PlaylistStatus.UNKNOWN;
    }
    
    public static String getPrefix() {
        return PREFIX;
    }
    
    static void setPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }
    
    static Playlist getPlaylist() {
        return lastPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading as well, because an expansion works on the loaded playlist.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        final PlaylistStatus currentStatus = getStatus(wrapper);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING also counts as saving, because an expansion may end in a save when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(ContextWrapper wrapper) {
        final PlaylistStatus currentStatus = getStatus(wrapper);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before any broadcast is sent; onCreate runs before
        // onHandleIntent, so it is ready when a request is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is cancelled, but a save is left alone.
        if (status != PlaylistStatus.SAVING) {
            if (playlistReader != null && (playlistReader.isPending() || playlistReader.isRunning())) {
                playlistReader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Unlike the loader, the expander is cancelled whatever the status is.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and leaves the status unchanged.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // With the default, a file written 25 hours ago (age 90000000) is over 86400000
                // and is rejected as STALE, while one written 2 hours ago (age 7200000) is
                // accepted.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty file name skips loading and is reported as ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // A result is broadcast only if no cancellation was seen, whether through the
                    // flag or on either worker object. Otherwise the load is reported as
                    // CANCELLED_LOADING.
                    if (!cancelled && (playlistReader == null || !playlistReader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        // A null result means loadPlaylist left the status at STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the reader was cancelled or failed,
                        // and the status sent with the broadcast tells receivers which of these
                        // happened.
                        if (playlist == null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Storing the loaded playlist here is what later EXPAND and SAVE
                            // requests depend on.
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the last loaded or set playlist; without one, ERROR_EXPANDING
                // is broadcast with no id.
                final Playlist playlist = lastPlaylist;
                Playlist expandedList = null;
                if (playlist != null) {
                    final String basicId = playlist.id;

                    // Get a handle to the Resources object
                    final Resources res = getResources();
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both a true extra and a file name that is not empty; a null
                    // name passes this check, but savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checks for a cancel that arrived before the expander exists, so no resource
                    // arrays are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist == null || res == null) {
                    } else {
                        // The constructor takes only the id and title, so the remaining metadata
                        // is copied onto the expander before expand runs.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            String[] filesArray;
                            String[] titlesArray;
                            String[] descriptionsArray;
                            String[] trackTypesArray;
                            filesArray = res.getStringArray(filesResId);
                            titlesArray = res.getStringArray(titlesResId);
                            descriptionsArray = res.getStringArray(descriptionsResId);
                            trackTypesArray = res.getStringArray(trackTypesResId);

                            playlistExpander.artist = playlist.artist;
                            playlistExpander.artwork = playlist.artwork;
                            playlistExpander.album = playlist.album;
                            playlistExpander.genre = playlist.genre;
                            // The four arrays are passed in this fixed order: file names, titles,
                            // descriptions, then track types.
                            expandedList = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                        }
                    }
                    // A cancelled expander takes precedence even if it produced a list.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basicId);
                    } else if (expandedList != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedList != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the playlist here means a later ACTION_SAVE writes the
                            // expanded list.
                            lastPlaylist = expandedList;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast, so receivers see EXPANDED
                        // first and then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedList, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basicId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever lastPlaylist holds; a null playlist or a missing file name gives
                // ERROR_SAVING.
                savePlaylist(lastPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread as soon as an intent arrives, before it is queued. This lets a
     * cancel reach a request the worker is already handling, and stopSelf then leads to onDestroy.
     * The cancel intent is still passed on to super, so it is queued, and onHandleIntent ignores
     * it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistReader != null) {
                playlistReader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * The current time is taken before the file is opened, and the age is measured against the
     * loader's timestamp. A timestamp in the future gives a negative age, which is STALE unless
     * maxAgeMillisecs is 0 or less.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        
        playlistReader = new Playlist.PlaylistLoader();
        if (playlistReader != null) {
            try {
                long now = System.currentTimeMillis();
                
                playlistReader.open(this, fileName);
                
                // If opening leaves the reader cancelled or failed, the status stays at LOADING
                // and null is returned.
                if (!playlistReader.isCancelled() && !playlistReader.hasFailed()) {
                    long age = now - playlistReader.timestamp;
                    
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = playlistReader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist only if no cancel arrived while
                        // it was being read.
                        if (!cancelled && !playlistReader.isCancelled()) {
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    } else {
                        setStatus(PlaylistStatus.STALE);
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
     * Wraps the playlist in a new loader and writes it to the file. SAVED is broadcast only after
     * save returns without throwing.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistReader = new Playlist.PlaylistLoader(playlist);
            if (playlistReader != null) {
                try {
                    playlistReader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }
    
    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The status extra comes from the field, so callers set the status first.
     */
    private void broadcastError(String fileName, String basicId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (basicId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, basicId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
}
