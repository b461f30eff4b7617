/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to in-process receivers through LocalBroadcastManager. Every step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so other components
 * can query progress through the static helpers without a service instance. A loaded or expanded
 * playlist is kept in a static field that EXPAND and SAVE read, so EXPAND fails with
 * ERROR_EXPANDING unless a LOAD or setCurrentPlaylist has supplied one. Cancel requests are acted
 * on in onStartCommand on the main thread, which flags the shared volatile fields that the worker
 * thread checks between steps.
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

public class Audio555076_PlaylistManager extends IntentService  {

    /**
     * Last status set by setStatus on this instance; broadcastError and the not-loaded broadcast
     * read it, so callers must set the status before reporting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives a single service instance and can be read or replaced from other
     * classes through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by an ACTION_CANCEL request in onStartCommand; the worker thread checks it after
     * loading and before expanding, so that work can be reported as cancelled rather than failed.
     */
    private volatile boolean cancelled;
    /**
     * Preference file holding the single PREF_STATUS entry, stored as the enum constant name.
     */
    private static final String SHARED_PREFS = "com.mivorio.dev712412.app997895.Audio555076.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    
    /**
     * Actions and broadcasts include PRODUCT_PREFIX, but extras do not. For example, ACTION_LOAD
     * is "com.mivorio.dev712412.app997895.Audio555076.PlaylistManager.action.LOAD", while
     * EXTRA_FILENAME is "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME".
     */
    final private static String ACTION_PREFIX = "com.mivorio.dev712412.app997895.";
    final private static String PRODUCT_PREFIX = "Audio555076.";

    /**
     * Builds the prefix shared by every action and broadcast string; the static initializers below
     * call it, which works because both prefix fields are compile-time constants.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + PRODUCT_PREFIX + "PlaylistManager.";
    }
    
    
    // Public broadcast action strings
    public static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";
    
    // Public extra keys
    public static final String EXTRA_FILENAME =
            ACTION_PREFIX + "PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            ACTION_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            ACTION_PREFIX + "PlaylistManager.extra.STATUS";
    /**
     * Private, so only createLoadIntent can set it; an ACTION_LOAD intent built elsewhere lacks it
     * and falls back to the 24-hour default in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            ACTION_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";

    // public intent action strings
    public static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            ACTION_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID =
            ACTION_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            ACTION_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            ACTION_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            ACTION_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Builds an explicit LOAD intent with a max age of 0, which loadPlaylist treats as accepting a
     * file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio555076_PlaylistManager.ACTION_LOAD, null, 
                context, Audio555076_PlaylistManager.class);
        intent.putExtra(Audio555076_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio555076_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }
    
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio555076_PlaylistManager() {
        super("Audio555076_PlaylistManager");
    }
    
    /**
     * Loads a playlist file from internal storage and updates the status.
     * @param filename name of the playlist file
     * @param maxAgeAllowed maximum age of the file in milliseconds; 0 or less allows any age
     * @return Playlist object, or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeAllowed) {
        // A null result covers cancellation, loader failure, a stale file, a missing file and read
        // errors; only the last three change the status here, so the first two leave it at
        // LOADING.
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return pl;
        }
        try {
            // The current time is taken before opening, so the time spent opening does not count
            // toward the file's age.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            if ((loader.isCancelled()) || (loader.hasFailed())) {
                // possible user cancellation, or error
            } else {
                // For example, with maxAgeAllowed 86,400,000 a file stamped 100,000 ms ago is
                // read, while one stamped 90,000,000 ms ago or in the future (negative age) is
                // marked STALE.
                long fileAge = now - loader.timestamp;
                if (maxAgeAllowed > 0) {    
                    if ((fileAge < 0) || (fileAge > maxAgeAllowed)) {
                        // loaded too long ago.
                        setStatus(PlaylistStatus.STALE);
                        return pl;
                    }
                }
                // The status becomes FRESH even if a cancel arrives meanwhile; onHandleIntent then
                // overwrites it with CANCELLED_LOADING.
                pl = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                if (!cancelled && !loader.isCancelled()) {
                    // The audio service is told only when neither this service nor the loader has
                    // been cancelled.
                    AudioService.onPlaylistLoaded(pl);
                }
            }
        } catch (FileNotFoundException e) {
            // Checked before IOException because FileNotFoundException is a subclass of it.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return pl;
    }

    /**
     * Reads the persisted status, so it reflects the last request from any instance; UNKNOWN is
     * returned until a status has first been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = 
            wrapper.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, 
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Saves a playlist to file in internal storage.
     * Broadcasts "playlist saved" if successful, or an error if unsuccessful.
     * @param pl The playlist to be saved.
     * @param filename name of the playlist file
     */
    private void savePlaylist(Playlist pl, String filename) {
        boolean saved = false;
        // Checked before the status moves to SAVING, so a null playlist or a null or empty
        // filename reports ERROR_SAVING at once.
        if ((pl == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the shared loader field lets onStartCommand cancel this save as well.
        loader = new Playlist.PlaylistLoader(pl);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            saved = true;
            setStatus(PlaylistStatus.SAVED);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
        }
        // A successful save broadcasts the filename; a failure broadcasts an error that carries
        // ERROR_SAVING.
        if (saved) {
            Intent savedIntent = new Intent();
            savedIntent.setAction(Audio555076_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(savedIntent);
        } else {
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so the static status helpers read the new value as soon as
     * this returns, at the cost of disk I/O on the calling thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = 
            getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor e = prefs.edit();
        if (e != null) {
            e.putString(PREF_STATUS, newStatus.name());
            e.commit();
        }
    }

    /**
     * Either id may be null and is then left out of the intent; the status extra always carries
     * the current value of the status field.
     */
    private void broadcastError(String filename, String pl_id) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (pl_id != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, pl_id);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read only persisted state, so they can be called from any component holding a
     * Context.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return (getStatus(wrapper) == PlaylistStatus.EXPANDING); 
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)); 
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)); 
    }

    
    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any request reaches onStartCommand or
        // onHandleIntent, so every broadcast below finds this set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * While the status is SAVING the loader is left running so the save can finish; otherwise a
     * running or pending loader is marked CANCELLED, and any active expansion is cancelled.
     */
    @Override
    public void onDestroy() {
        // If the service is being destroyed while in the middle of saving, try to
        // finish saving it.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if ((loader.isRunning()) || (loader.isPending())) {
                // stop the loader
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // if we're in the midst of expanding, cancel it
        if ((expander != null) &&
                ((expander.isRunning()) || (expander.isPending()))) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Runs on the worker thread, one intent at a time in arrival order, so a LOAD queued before an
     * EXPAND has finished before the expansion reads currentPlaylist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so even an invalid request
                // briefly shows as loading.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // Without the extra the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);    // 24 hours, default
                // Load the playlist file in the background
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation is checked after loading returns, so a cancel that arrives mid-load
                // ends in CANCELLED_LOADING and an error broadcast even if a playlist was read.
                Playlist pl = this.loadPlaylist(filename, maxAge);
                // if the operation was cancelled, either in the loader or the expander...
                if ((cancelled) ||
                        ((loader != null) && (loader.isCancelled())) ||
                        ((expander != null) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (pl != null) {
                    if (pl != null) {
                        // Let the UI activity know we succeeded.
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before the broadcast is sent, so a receiver
                        // calling getCurrentPlaylist sees the new playlist.
                        currentPlaylist = pl;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }

                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra tells receivers why nothing loaded, for example STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
                // Done loading playlist
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Load arrays from resources and pass to PlaylistExpander
                final Playlist pl = Audio555076_PlaylistManager.currentPlaylist;
                if (pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String pl_id = pl.id;
                // Each of the four ids must name a string array; a missing extra gives 0, which
                // getStringArray rejects by throwing Resources.NotFoundException.
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, so with SAVE_AFTER_EXPANDING set the later
                // savePlaylist call ends in ERROR_SAVING; an empty filename disables saving.
                boolean saveWhenDone = (!"".equals(filename));
                saveWhenDone = ((saveWhenDone) && 
                        (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))); 
                
                Playlist expandedPl = null;
                // A cancel flagged earlier on this instance stops the expansion before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    return;
                } else if (pl != null) {
                    Resources r = getResources();
                    if (r != null) {
                        // The new expander is stored in the shared field before it runs, so
                        // onStartCommand or onDestroy can cancel it during expand.
                        expander = 
                            new Playlist.PlaylistExpander(pl.id, pl.title);
                        // expand the file in the background
                        if (expander != null) {
                            String[] descriptions = 
                                r.getStringArray(descriptionsResId);
                            String[] files = 
                                r.getStringArray(filesResId);
                            String[] titles = 
                                r.getStringArray(titlesResId);
                            String[] trackTypes = 
                                r.getStringArray(trackTypesResId);
                            // Metadata is copied from the source playlist so the expanded one
                            // keeps it; only the track arrays come from resources.
                            expander.description = pl.description;
                            expander.artwork = pl.artwork;
                            expander.author = pl.author;
                            expander.genre = pl.genre;
                            expandedPl = 
                                expander.expand(files, titles, 
                                        descriptions, trackTypes).build();
                        }
                    }
                }
                
                // end expanding playlist
                if ((expander != null) && (expander.isCancelled())) {
                    // if the operation was cancelled, either in the loader or the expander...
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl_id);
                    return;
                }
                // A cancelled expansion has already returned above, so reaching here with a
                // playlist means the expansion finished.
                if (expandedPl != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(pl);
                    if (expandedPl != null) {
                        // Let the UI activity know we succeeded.
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one, so a later SAVE or EXPAND
                        // works on it.
                        currentPlaylist = expandedPl;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // The save runs on this same worker thread, so the SAVED or error broadcast
                    // follows the expanded broadcast.
                    if (saveWhenDone) {
                        savePlaylist(expandedPl, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, pl_id);
                }
                
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist repeats this status update; a missing filename extra makes it
                // report ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio555076_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }


    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier request is still running in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // indicate that we were cancelled, so after cleanup we can report 'cancelled'
                // rather than 'not loaded'/'not saved' etc.
                cancelled = true;
                // stop the loader
                if (loader != null) {
                    // Setting the loader state directly is how both this method and onDestroy
                    // cancel loading.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // if we're in the midst of expanding, cancel it
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service once the queued requests are handled, which leads to
                // onDestroy.
                stopSelf();
            }
        }
        // The cancel intent is still passed to IntentService and queued, but onHandleIntent takes
        // no action on it.
        return super.onStartCommand(intent, flags, startId);
    }
}
