/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, keeps the current result
 * in a static shared playlist, and reports each outcome as a local broadcast. ACTION_LOAD,
 * ACTION_EXPAND and ACTION_SAVE intents are dispatched by onHandleIntent to loadPlaylist, the
 * inline expansion or savePlaylist. Each step records its progress through setStatus, which also
 * writes the status into private SharedPreferences, so the static helpers such as isExpanding can
 * read it from other components. ACTION_CANCEL is caught earlier, in onStartCommand on the main
 * thread, where it cancels the current loader or expander. Expanding needs a playlist already
 * placed in sharedPlaylist by a prior load or by setSharedPlaylist.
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

public class Audio555070_PlaylistManager extends IntentService {
    /**
     * onHandleIntent compares the intent action against these strings; any other action is
     * ignored.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev712412.app997895.Audio555070.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev712412.app997895.Audio555070.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev712412.app997895.Audio555070.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev712412.app997895.Audio555070.PlaylistManager.action.CANCEL";

    /**
     * Keys read from request intents; the EXTRA_*_RES_ID values are array resource ids that the
     * expansion passes to Resources.getStringArray.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * EXTRA_PLAYLIST_ID and EXTRA_STATUS are set on outgoing broadcasts, while STATUS is the
     * SharedPreferences key under which setStatus stores the status name.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS";
    public static final String STATUS = "STATUS";


    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
     * them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev712412.app997895.Audio555070.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app997895.Audio555070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app997895.Audio555070.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * savePlaylist builds this same string as MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED", so
     * receivers can filter on this constant.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev712412.app997895.Audio555070.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = "com.mivorio.dev712412.app997895.Audio555070.PlaylistManager.broadcast.ERROR";

    /**
     * Static so the playlist outlives this service instance; load and expand write it, and expand
     * and save read it.
     */
    private static Playlist sharedPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. Once set, it stays true for this instance, so a load or expand
     * still queued here reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Latest status of this instance; broadcasts carry its name, and setStatus keeps the persisted
     * copy in step with it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in fields so that cancellation from the main thread can reach the loader or expander
     * the worker is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * SharedPreferences file shared by setStatus and readStatus.
     */
    private static final String PLAYLIST_MANAGER = "com.mivorio.dev712412.app997895.Audio555070.PlaylistManager";
    private static final String MANAGER_PREFIX = "com.mivorio.dev712412.app997895.Audio555070.PlaylistManager.";

    /**
     * Every ACTION_ and BROADCAST_ string begins with this prefix, but the EXTRA_ keys do not.
     */
    public static String getActionPrefix() {
        return MANAGER_PREFIX;
    }

    public Audio555070_PlaylistManager() {
        // The name passed to the superclass names the worker thread.
        super("Audio555070_PlaylistManager");
    }

    /**
     * The max age works out to 0 * 86,400,000 = 0. loadPlaylist skips its age check when maxAge is
     * not positive, so a saved file of any age is accepted.
     */
    static Intent createLoadIntent (Context context, String filename) {
        Intent intent = new Intent(Audio555070_PlaylistManager.ACTION_LOAD,null, context, Audio555070_PlaylistManager.class);
        intent.putExtra(Audio555070_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio555070_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L * 24L * 60L * 60L * 1000L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing is stored. Otherwise it maps the stored name back with valueOf,
     * which throws IllegalArgumentException for a name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they need no
     * reference to the service. The value remains whatever was last committed, even after the
     * service stops.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the worker handles any intent; every broadcast below goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Loads and expansions that are pending or running
        // are cancelled; the loader is cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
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
        // IntentService delivers queued intents here one at a time on its worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the default is 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms,
                // one day; createLoadIntent always supplies 0 instead.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1L*24L*60L*60L*1000L);
                // A null or empty filename fails before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // The load result is discarded on cancellation, and sharedPlaylist is left
                    // unchanged. The expander checked here is any one left from an earlier expand
                    // in this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // A null result covers a stale file, a missing file, an I/O error, or a
                        // loader that failed without reading. Sending EXTRA_STATUS lets receivers
                        // tell these apart; in the failed case it is still LOADING.
                        if (newPlaylist == null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        else {
                            if (newPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // sharedPlaylist is swapped before the broadcast, so a receiver
                                // calling getSharedPlaylist on receipt sees the new playlist.
                                sharedPlaylist = newPlaylist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The current shared playlist is the input to expansion; without it there is
                // nothing to expand.
                Playlist oldPlaylist = sharedPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    final String playlistId = oldPlaylist.id;
                    // Missing ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers should
                    // supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag to be true and the filename to be non-empty. A null
                    // filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    // Checked before any resource work; returning here leaves sharedPlaylist
                    // unchanged.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else if (oldPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Stored in the field before expanding so that onStartCommand or
                            // onDestroy can cancel it mid-expand. It starts with the old id and
                            // title, and the remaining properties are copied below.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);

                                // copy the playlist's properties to the expander
                                expander.description = oldPlaylist.description;
                                expander.artist = oldPlaylist.artist;
                                expander.author = oldPlaylist.author;
                                expander.link = oldPlaylist.link;

                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander is null only when getResources returned null, which leads to
                    // ERROR_EXPANDING. A cancelled expander reports CANCELLED_EXPANDING even if it
                    // built a playlist.
                    if (expander == null || !expander.isCancelled()) {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the old playlist before sharedPlaylist is
                            // swapped, so at this point getSharedPlaylist still returns the old
                            // one.
                            AudioService.onPlaylistExpanded(oldPlaylist);
                            if (newPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                sharedPlaylist = newPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // The save runs on the same worker thread after the broadcast, so the
                            // status moves from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever sharedPlaylist holds when this intent is handled; a null playlist
                // yields ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = sharedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is busy. The cancel intent still reaches onHandleIntent, which does nothing with
        // it.
        if (intent != null) {
            if (Audio555070_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state field, while the expander has a
                    // cancel method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels any loader or expander that is still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates a new loader for each call and stores it in the field. Age is computed as
     * startMillis minus loader.timestamp. For example, with maxAge 86,400,000 and a timestamp
     * 90,000,000 ms before the start, the age exceeds the limit and the result is STALE with null.
     * A timestamp later than the start gives a negative age and is also stale.
     */
    private Playlist loadPlaylist(final String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startMillis = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long id = loader.timestamp;
                    long date = startMillis - id;
                    if (maxAge > 0) {
                        if (date < 0 || date > maxAge) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    // The playlist is still returned after a cancel; only the AudioService notice
                    // is skipped, and the caller discards the result.
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    if (!cancelled && !loader.isCancelled()) {
                        AudioService.onPlaylistLoaded(playlist);
                    }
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
        return playlist;
    }


    /**
     * Replaces the loader field with one wrapping the playlist, and onDestroy leaves it alone
     * while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            boolean saved = false;
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // saved turns true only after save returns, so an IOException leaves it false and
                // leads to ERROR_SAVING and an error broadcast.
                saved = true;
                Intent saveBroadcast = new Intent();
                saveBroadcast.setAction(MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED");
                saveBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                saveBroadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(saveBroadcast);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (!saved) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Carries the current status name so receivers learn which failure occurred; the filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastError = new Intent();
        broadcastError.setAction(BROADCAST_ERROR);
        broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastError.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastError.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastError);
    }

    /**
     * commit writes synchronously on the worker thread, so readStatus in another component sees
     * the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }
}
