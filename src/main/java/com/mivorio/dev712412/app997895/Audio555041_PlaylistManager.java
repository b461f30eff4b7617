/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast carrying the filename, playlist id or status name.
 * The static currentPlaylist is the shared hand-off between requests: a successful load stores it,
 * expand reads it and replaces it with the expanded result, and save writes whatever it holds.
 * Every step records a PlaylistStatus both in a volatile field and in shared preferences, so the
 * static readStatus helpers can query progress from other components. A cancel request is caught
 * in onStartCommand on the main thread, where it flags the running loader or expander before the
 * worker queue reaches it.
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

/**
 * An {@link IntentService} subclass for loading, expanding and saving Playlist
 * objects on a background thread.
 * Use the factory method in this class to obtain a correctly configured
 * Intent that is used to start the Service and pass to
 * {@link android.content.Context#startService(android.content.Intent)}. Results are sent via
 * Intents using {@link android.support.v4.content.LocalBroadcastManager} and can be listened
 * to using a BroadcastReceiver.
 */
public class Audio555041_PlaylistManager extends IntentService {
    /**
     * Shared-preferences file that holds the persisted status under the key STATUS; also the base
     * of getPrefsName.
     */
    private static final String PREFS_NAME = "com.mivorio.dev712412.app997895.Audio555041.PlaylistManager";

    private static final String ACTION_LOAD = "com.mivorio.dev712412.app997895.Audio555041.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev712412.app997895.Audio555041.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev712412.app997895.Audio555041.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev712412.app997895.Audio555041.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_STATUS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID";

    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev712412.app997895.Audio555041.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app997895.Audio555041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev712412.app997895.Audio555041.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app997895.Audio555041.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = "com.mivorio.dev712412.app997895.Audio555041.PlaylistManager.broadcast.ERROR";

    /**
     * Set in onCreate, which runs before any intent is delivered, so every broadcast path can use
     * it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it on
     * the main thread to cancel it; savePlaylist also stores its save loader here.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * send its name, so callers set it before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a cancel request sets this and nothing clears it in this instance, so once true every
     * later load or expand handled by the same instance reports a cancellation.
     */
    private volatile boolean cancelled;

    // current playlist
    private static Playlist currentPlaylist;

    public Audio555041_PlaylistManager() {
        super("Audio555041_PlaylistManager");
    }

    // creates an intent for starting playlist load in the background
    static Intent createLoadIntent(Context context, String asset) {
        Intent i = new Intent(ACTION_LOAD,
                              null,
                              context,
                              Audio555041_PlaylistManager.class
        );
        i.putExtra(EXTRA_FILENAME, asset);
        // a max age of 0 skips the file age check
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    // loads the playlist in the background.
    // returns null if the operation failed or if maxAge has been exceeded.
    private Playlist loadPlaylist(String asset, long maxAge)
    {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return result;

        try {
            // The time is taken before opening, so fileAge measures the file's age at the start of
            // this load.
            long loadBeginTime = System.currentTimeMillis();
            loader.open(this, asset);
            // If the loader was cancelled or failed while opening, no status is set here, so it
            // stays LOADING from onHandleIntent and null is returned.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // Example: with maxAge 86400000 and a timestamp two days old, fileAge is
                // 172800000, which exceeds maxAge, so the status becomes STALE and null is
                // returned; a timestamp later than loadBeginTime gives a negative age and is also
                // stale. With maxAge 0 the file is read whatever its age.
                long fileAge = loadBeginTime - loader.timestamp;

                // if we need to check the file age and the file is too old, we fail with an error
                if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                } else {
                    result = loader.readPlaylist(this);
                    // FRESH is recorded even if a cancel arrived during the read; onHandleIntent
                    // then overwrites it with CANCELLED_LOADING.
                    setStatus(PlaylistStatus.FRESH);
                    if (!cancelled && !loader.isCancelled()) {
                        // AudioService hears about the playlist only when neither this service nor
                        // the loader was cancelled.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file gets its own status, so the not-loaded broadcast can report NOT_FOUND
            // apart from other read errors.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    // reads the last status recorded by the service from shared preferences.
    // defaults to UNKNOWN if no status has been recorded.
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The stored string goes to valueOf, so it must be the name of a PlaylistStatus constant,
        // as setStatus writes it.
        if (sp != null && sp.contains("STATUS"))
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    // common prefix of this service's actions and broadcasts
    public static String getPrefsName() {
        // The trailing dot makes the result match the start of each ACTION_ constant, such as the
        // load action; the EXTRA_ keys use a different prefix.
        return PREFS_NAME + ".";
    }

    // replaces the current playlist
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves p through a new loader wrapping it and announces PLAYLIST_SAVED with the filename; a
     * null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an error
     * broadcast instead.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While the status is SAVING, onDestroy leaves the loader alone, so stopping the service
        // does not cancel a save in progress.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(p);
        if (loader == null)
            return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent i = new Intent();
            i.setAction(ACTION_PLAYLIST_SAVED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(i);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus ps)
    {
        // The field is updated first for in-process readers; commit writes synchronously, so a
        // readStatus call made after this returns sees the new value.
        status = ps;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", ps.name());
                spe.commit();
            }
        }
    }

    /**
     * The current status is sent as the error reason, which is why callers set the status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlist_id)
    {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (playlist_id != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        broadcastManager.sendBroadcast(i);
    }

    // static accessor for the current playlist
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too, so this is true during both load and expand work.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus ps = readStatus(context);
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }

    /**
     * Shares EXPANDING with isLoading, so during an expand both helpers return true.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus ps = readStatus(context);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel unfinished loader work unless a save is in progress
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Unlike the loader, the expander is cancelled through its own cancel method whatever the
        // current status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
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
                // Without the extra the max age defaults to one day (86400000 ms);
                // createLoadIntent passes 0 to turn the age check off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist that did load is
                    // discarded and reported as CANCELLED_LOADING if a cancel arrived meanwhile.
                    if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                        // received a cancellation request
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        // loaded successfully
                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared current playlist that later
                            // expand and save requests operate on.
                            currentPlaylist = p;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status says why nothing was loaded, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, or LOADING when the loader stopped without setting one.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    // A null or empty filename fails at once, before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local snapshot of the shared playlist, so a change to currentPlaylist during the
                // expansion does not affect this request.
                final Playlist toExpand = currentPlaylist;
                if (toExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = toExpand.id;
                Playlist result = null;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes the empty-string test, so saving then depends only
                // on the flag, and savePlaylist reports ERROR_SAVING for the null name.
                final boolean saveAfterExpanding =
                        !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, toExpand.id);
                    return;
                } else if (toExpand != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
                        if (expander != null) {
                            // Four string arrays are read by the resource ids from the intent, and
                            // the expander takes the source playlist's artist, artwork, album and
                            // description so the built playlist keeps them.
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.artist = toExpand.artist;
                            expander.artwork = toExpand.artwork;
                            expander.album = toExpand.album;
                            expander.description = toExpand.description;

                            result = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                if (expander != null && expander.isCancelled()) {
                    // received a cancellation request
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (result != null) {
                    // replace current playlist with expanded one
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the original playlist before currentPlaylist is
                    // replaced by the expanded result, whose id goes into the broadcast.
                    AudioService.onPlaylistExpanded(toExpand);
                    if (result != null) {
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        i.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    if (saveAfterExpanding) {
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and SAVED or ERROR_SAVING.
                        savePlaylist(result, filename);
                    }
                } else {
                    // Reached when result stayed null, for example when getResources returned
                    // null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // If no playlist has been loaded yet, currentPlaylist is null and savePlaylist
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread as each intent arrives, before it is queued,
            // so a cancel reaches a load or expand still running on the worker thread.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service leads to onDestroy, which also cancels any loader or
                // expander still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still handed to the IntentService queue, where onHandleIntent does
        // nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
