/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through LocalBroadcastManager. The latest status is kept both in a volatile
 * field and in a private SharedPreferences file. Other components can therefore query isLoading,
 * isExpanding and isSaving without binding to the service. A loaded or expanded playlist is held
 * in the static currentPlaylist, which EXPAND and SAVE then read, so both depend on an earlier
 * successful LOAD or on setCurrentPlaylist. CANCEL is seen in onStartCommand on the main thread
 * and flags the loader or expander that is running.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio555008_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value written by setStatus; the broadcasts read it to report how an
     * operation ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String PREFS_FILE = "com.mivorio.dev712412.app997895.Audio555008.PlaylistManager";
    public static final String STATUS = "STATUS";

    /**
     * Returns UNKNOWN when no status has ever been stored. Enum valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences pref = wrapper.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if(null != pref && pref.contains(STATUS)) {
            readStatus = PlaylistStatus.valueOf(pref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return readStatus;
    }


    static public final String ACTION_PREFIX = "com.mivorio.dev712412.app997895.Audio555008.PlaylistManager.";
    static public String getActionPrefix() { return "com.mivorio.dev712412.app997895.Audio555008.PlaylistManager."; }
    static public final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static public final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static public final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static public final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra keys use a different prefix from the action and broadcast names, so receivers must use
     * these constants rather than building keys from ACTION_PREFIX.
     */
    static public final String EXTRA_FILENAME = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME";
    static public final String EXTRA_STATUS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS";
    static public final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID";
    static public final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID";
    static public final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID";
    static public final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static public final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read as a long; a value of zero or less accepts a saved playlist of any age.
     */
    static public final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static public final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcasts sent by this service
    static public final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static public final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static public final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static public final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static public final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private LocalBroadcastManager broadcaster;
    /**
     * These are volatile because onStartCommand and onDestroy read them on the main thread while
     * onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set to true by CANCEL and never reset, so later requests handled by the same service
     * instance also see it.
     */
    private volatile boolean cancelled;

    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio555008_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the saved file whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Static, so it outlives each service instance and is shared with callers in the same process.
     */
    static private Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * EXPANDING counts here and also in isSaving, because an expand request can end with a save.
     */
    static boolean isLoading(ContextWrapper wrapper)
    {
        PlaylistStatus readStatus = readStatus(wrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus readStatus = readStatus(wrapper);
        return readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper)
    {
        PlaylistStatus readStatus = readStatus(wrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;

        final SharedPreferences pref = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if(null != pref) {
            final SharedPreferences.Editor prefEdit = pref.edit();
            if(null != prefEdit) {
                prefEdit.putString(STATUS, newStatus.name());
                // commit() writes synchronously, so a reader in another component sees the new
                // status once this returns.
                prefEdit.commit();
            }
        }
    }

    /**
     * The status comes from the field, so callers set the specific error status first; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, String playlistId)
    {
        Intent bcMessage = new Intent();
        bcMessage.setAction(BROADCAST_ERROR);
        bcMessage.addCategory(Intent.CATEGORY_DEFAULT);
        bcMessage.putExtra(EXTRA_STATUS, this.status.name());
        if(null != filename) {
            bcMessage.putExtra(EXTRA_FILENAME, filename);
        }
        if(null != playlistId) {
            bcMessage.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(bcMessage);
    }

    public Audio555008_PlaylistManager() {
        super("Audio555008_PlaylistManager");
    }

    /**
     * Returns a playlist only when opening succeeds and the saved timestamp is within
     * maxAgeMilliseconds; otherwise returns null. In that case the status is STALE, NOT_FOUND or
     * ERROR_LOADING, or it stays LOADING if the loader reports cancellation or failure after open.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMilliseconds) {
        loader = new Playlist.PlaylistLoader();
        Playlist audioPlaylist = null;
        if (null != loader) {
            try {
                long currentTime = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAge = currentTime - loader.timestamp;
                    // Example: maxAge 86,400,000 (24 h) and a file 25 h old give playlistAge
                    // 90,000,000, which is greater than maxAge, so the status becomes STALE. A
                    // negative age (a timestamp after the current time) is also stale unless
                    // maxAge <= 0.
                    if (maxAgeMilliseconds <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMilliseconds)) {
                        audioPlaylist = loader.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told only when neither the service flag nor the loader
                        // was cancelled during the read.
                        if (!cancelled && !loader.isCancelled()) {
                            AudioService.onPlaylistLoaded(audioPlaylist);
                        }

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first to report
                // NOT_FOUND separately.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return audioPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every outcome is broadcast through this, so it has to be set before any onHandleIntent
        // call.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader field holds the save loader that savePlaylist stored, and it is
        // left alone; any other pending or running load is marked cancelled, and an active expand
        // is always cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != this.expander  &&  (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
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
                // The default is 24 h (86,400,000 ms) when the extra is missing; createLoadIntent
                // always supplies 0.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                Playlist audioPlaylist = null;
                if(null == filename  ||  "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    audioPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                    // A playlist that was read still ends as CANCELLED_LOADING if any cancellation
                    // signal is set: the flag, the loader, or an expander left from an earlier
                    // request.
                    if (!cancelled && (null == this.loader || !this.loader.isCancelled()) && (null == this.expander || !this.expander.isCancelled())) {
                        if(null == audioPlaylist) {
                            Intent bcMessage = new Intent();
                            bcMessage.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bcMessage.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status left by loadPlaylist, for example STALE or
                            // NOT_FOUND, so receivers can tell why nothing was loaded.
                            bcMessage.putExtra(EXTRA_STATUS, this.status.name());
                            bcMessage.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(bcMessage);
                        } else {
                            if (null != audioPlaylist) {
                                Intent bcMessage = new Intent();
                                bcMessage.setAction(BROADCAST_PLAYLIST_LOADED);
                                bcMessage.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only on a load that succeeded and
                                // was not cancelled.
                                currentPlaylist = audioPlaylist;
                                bcMessage.putExtra(EXTRA_FILENAME, filename);
                                bcMessage.putExtra(EXTRA_PLAYLIST_ID, audioPlaylist.id);
                                broadcaster.sendBroadcast(bcMessage);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist basePlaylist = Audio555008_PlaylistManager.getCurrentPlaylist();
                if (null != basePlaylist) {
                    String basePlaylistId = basePlaylist.id;
                    Playlist expandedPlaylist = null;
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save follows only when the flag extra is true and the filename is not
                    // empty. A null filename passes this test, but savePlaylist then rejects it
                    // with ERROR_SAVING.
                    Boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (null != basePlaylist) {
                        Resources resources = getResources();
                        if (null != resources) {
                            // The expander starts from the base playlist's id and title, and the
                            // metadata is copied over before the four parallel resource arrays are
                            // expanded into a new playlist.
                            this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (null != this.expander) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.name = basePlaylist.folder;
                                playlistExpander.description = basePlaylist.description;
                                playlistExpander.author = basePlaylist.author;
                                playlistExpander.artist = basePlaylist.artist;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation is checked before success, so a playlist built after a CANCEL
                    // is discarded and currentPlaylist stays the base playlist.
                    if (null != this.expander && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (null != expandedPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the base playlist; only afterwards is
                        // currentPlaylist switched to the expanded one.
                        AudioService.onPlaylistExpanded(basePlaylist);
                        if (null != expandedPlaylist) {
                            Intent bcMessage = new Intent();
                            bcMessage.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bcMessage.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            bcMessage.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(bcMessage);
                        }
                        if (saveAfterExpanding) {
                            // The save runs within the same request and moves the status on to
                            // SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio555008_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING. The save loader
     * is stored in this.loader, so a CANCEL sets its state to CANCELLED.
     */
    private void savePlaylist(Playlist audioPlaylist, String filename) {
        if(null != audioPlaylist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(audioPlaylist);
            if (null == this.loader) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent bcMessage = new Intent();
                bcMessage.setAction(BROADCAST_PLAYLIST_SAVED);
                bcMessage.addCategory(Intent.CATEGORY_DEFAULT);
                bcMessage.putExtra(EXTRA_FILENAME, filename);
                this.broadcaster.sendBroadcast(bcMessage);
                // Returning here on success means the error path below runs only for rejected
                // input or an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each start request arrives, so a CANCEL takes effect while an
        // earlier request is still running; the intent is still passed on below and onHandleIntent
        // then ignores it.
        if(null != intent  &&  ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(null != loader) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(null != expander) {
                expander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy and its own cancellation checks.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
