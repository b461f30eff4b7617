/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each result to the app through local broadcasts. The running service keeps its
 * status in a volatile field and also writes it to SharedPreferences, so the static query methods
 * can read it without a service instance. A successfully loaded or expanded playlist is stored in
 * the static currentPlaylist, which later expand and save requests read. Cancel requests are
 * handled on the main thread in onStartCommand, which flags the in-flight loader or expander that
 * the worker checks after each step.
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

public class Audio555046_PlaylistManager extends IntentService {
    /**
     * These strings and the BROADCAST_ strings all begin with the value returned by
     * getActionPrefix; the EXTRA_ keys below use a different prefix without the class segment.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev712412.app997895.Audio555046.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev712412.app997895.Audio555046.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev712412.app997895.Audio555046.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev712412.app997895.Audio555046.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev712412.app997895.Audio555046.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app997895.Audio555046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app997895.Audio555046.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev712412.app997895.Audio555046.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev712412.app997895.Audio555046.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_STATUS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PREFS_NAME = "com.mivorio.dev712412.app997895.Audio555046.PlaylistManager";
    /**
     * Set by the worker thread and read by the main thread in onStartCommand and onDestroy, hence
     * volatile. During a save it holds a loader that wraps the playlist being written, not one
     * reading a file.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a cancel request and checked by the worker after loading and
     * before expanding; nothing in this class resets it.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value persisted under "STATUS"; broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives service instances; it is replaced only after a successful load or
     * expand.
     */
    private static Playlist currentPlaylist;

    public Audio555046_PlaylistManager() {
        super("Audio555046_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev712412.app997895.Audio555046.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio555046_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the stored playlist however old it is, unlike the
     * one-day default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(Audio555046_PlaylistManager.ACTION_LOAD, null, context, Audio555046_PlaylistManager.class);
        intent.putExtra(Audio555046_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Audio555046_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Reads the persisted status, so it returns the last status any instance wrote, even after the
     * service has stopped; it returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * For example, a stored LOADING or EXPANDING gives true, while FRESH or SAVING gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loadingOrExpanding = false;

        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            loadingOrExpanding = true;
        }

        return loadingOrExpanding;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;

        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }

        return expanding;
    }

    /**
     * Unlike isLoadingOrExpanding, this counts SAVING as busy and LOADING as idle.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean savingOrExpanding = false;

        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            savingOrExpanding = true;
        }

        return savingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because broadcasts are only sent from onHandleIntent, which runs after
        // onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the save loader, so it is not marked cancelled; the
        // expander is cancelled whatever the status.
        if (this.status != com.mivorio.dev712412.app997895.PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
                // Sets the state field directly rather than calling a method; loadPlaylist and
                // onHandleIntent notice it through isCancelled().
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread and is not queued behind the worker, so a cancel
        // reaches a running load or expand at once instead of waiting its turn.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                // The cancel intent is still passed to super and queued, but onHandleIntent does
                // nothing with it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default max age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day;
                // createLoadIntent always overrides it with 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

                // A null or empty name skips loading and is reported as ERROR_LOADING through an
                // error broadcast.
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMillisecs);

                    // All three cancellation sources, the service flag, the loader and the
                    // expander, are checked before any result is published; any one of them turns
                    // the outcome into CANCELLED_LOADING even if a playlist was read.
                    if (!this.cancelled) {
                        if (this.loader == null || !this.loader.isCancelled()) {
                            if (this.expander == null || !this.expander.isCancelled()) {
                                if (playlist != null) {
                                    if (playlist != null) {
                                        final Intent doneIntent = new Intent();
                                        doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        // Stored before the broadcast is sent, so receivers that
                                        // call getCurrentPlaylist see the new playlist.
                                        currentPlaylist = playlist;
                                        doneIntent.putExtra(EXTRA_FILENAME, fileName);
                                        doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                        this.broadcastManager.sendBroadcast(doneIntent);
                                    }
                                } else {
                                    // Reached when loadPlaylist returned nothing; the status sent
                                    // is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                                    // ERROR_LOADING, or still LOADING if the loader failed or was
                                    // cancelled after opening.
                                    final Intent notIntent = new Intent();
                                    notIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                    notIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    notIntent.putExtra(EXTRA_STATUS, this.status.name());
                                    notIntent.putExtra(EXTRA_FILENAME, fileName);
                                    this.broadcastManager.sendBroadcast(notIntent);
                                }
                            } else {
                                setStatus(PlaylistStatus.CANCELLED_LOADING);
                                broadcastError(fileName, null);
                            }
                        } else {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(fileName, null);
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

                playlist = null;

                // Expansion builds on the playlist from the last successful load or expand; with
                // none present the request fails as ERROR_EXPANDING with no id.
                final Playlist oldPlaylist = currentPlaylist;

                String currentPlaylistId = null;
                if (oldPlaylist != null) {
                    currentPlaylistId = oldPlaylist.id;

                    // Each array resource id defaults to 0 when its extra is missing, and
                    // getStringArray is then called with that value.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                    boolean saveAfterExpanding = false;
                    // An empty name leaves saving off; a null name still reads the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel that arrived before expansion started stops here, before any
                    // resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        if (oldPlaylist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // Kept in the field before expanding so a cancel from the main
                                // thread can reach it while expand runs.
                                this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                                if (this.expander != null) {
                                    final String[] playlistFiles = res.getStringArray(filesResId);
                                    final String[] playlistTitles = res.getStringArray(titlesResId);
                                    final String[] playlistDescriptions = res.getStringArray(descriptionsResId);
                                    final String[] playlistTrackTypes = res.getStringArray(trackTypesResId);
                                    final Playlist.PlaylistExpander playlistExpander = this.expander;
                                    // carry the old playlist's settings over to the expanded one
                                    playlistExpander.currentIndex = oldPlaylist.getCurrentIndex();
                                    playlistExpander.shuffleMode = oldPlaylist.shuffleMode;
                                    playlistExpander.description = oldPlaylist.description;
                                    playlistExpander.repeatMode = oldPlaylist.repeatMode;

                                    // The four arrays are passed in the same order as the resource
                                    // ids, files, titles, descriptions, then track types.
                                    playlist = playlistExpander.expand(
                                            playlistFiles,
                                            playlistTitles,
                                            playlistDescriptions,
                                            playlistTrackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel during expand wins over a result: even a built playlist is
                    // discarded and currentPlaylist keeps the old one.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is handed the old playlist before currentPlaylist is
                            // switched to the expanded one.
                            AudioService.onPlaylistExpanded(oldPlaylist);

                            if (playlist != null) {
                                final Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcastManager.sendBroadcast(expandedIntent);
                            }

                            // Runs on the same worker pass, so status moves EXPANDED, then SAVING,
                            // then SAVED or ERROR_SAVING, and a saved broadcast follows the
                            // expanded one.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever playlist is current at the moment the request is handled; if none
                // exists, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file opens, the loader is neither cancelled nor failed, and
     * its age fits; every other outcome returns null with a status set here or left as LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist result = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The clock is read before opening the file, so the age does not include the time
                // spent opening it.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.open(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // For example, with the one-day default of 86,400,000 ms, a timestamp three
                    // hours old gives an age of 10,800,000 and the playlist is FRESH, while one 25
                    // hours old gives 90,000,000 and is STALE. A timestamp later than the clock
                    // gives a negative age, which is STALE unless the max age is 0 or less.
                    long age = currentTimeMillis - this.loader.timestamp;

                    // a max age of zero or less accepts a playlist of any age
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        result = this.loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is not told of a load that was cancelled.
                        if (!this.cancelled && !this.loader.isCancelled()) {
                            AudioService.onPlaylistLoaded(result);
                        }
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // Caught before IOException, so a missing file is reported as NOT_FOUND rather
                // than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // Starts as true, so invalid input and a failed write both reach the single error report
        // at the end.
        boolean error = true;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, which is why onDestroy skips cancelling it while the
            // status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }

            try {
                this.loader.save(this, fileName);
                // SAVED is set and the broadcast sent only after save returns without throwing.
                setStatus(PlaylistStatus.SAVED);

                final Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, fileName);
                this.broadcastManager.sendBroadcast(savedIntent);
                error = false;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // commit writes synchronously, so getStatus called from another component right after sees
        // the new value.
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers call setStatus first; the file name and
     * playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }
}
