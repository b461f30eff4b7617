/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast and records a status name in shared preferences.
 * Loading reads a file through Playlist.PlaylistLoader, checks its age and stores the result as
 * the static current playlist. Expanding builds a new playlist from the current one plus four
 * string-array resources and can go on to save it. Every step goes through setStatus, so static
 * helpers such as isLoading can read progress from any context. A cancel intent is caught in
 * onStartCommand on the main thread, which sets flags the worker checks between steps and then
 * stops the service.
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

public class Audio555053_PlaylistManager extends IntentService {
    /**
     * Every action string starts with the prefix returned by getActionPrefix; the extra keys below
     * use a shorter prefix without the Audio555053 segment.
     */
    private static final String ACTION_LOAD =
            "com.mivorio.dev712412.app997895.Audio555053.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev712412.app997895.Audio555053.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev712412.app997895.Audio555053.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev712412.app997895.Audio555053.PlaylistManager.action.CANCEL";

    /**
     * EXTRA_FILENAME is read as input for load, expand and save, and is also written into the
     * loaded, saved and error broadcasts.
     */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them; each one carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev712412.app997895.Audio555053.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev712412.app997895.Audio555053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev712412.app997895.Audio555053.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev712412.app997895.Audio555053.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev712412.app997895.Audio555053.PlaylistManager.broadcast.ERROR";

    /**
     * The file and key under which setStatus stores the enum name that readStatus later turns back
     * into a PlaylistStatus.
     */
    private static final String PLAYLIST_MANAGER_PREF_NAME =
            "com.mivorio.dev712412.app997895.Audio555053.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance and can be read through getCurrentPlaylist
     * without binding. It is replaced only after an uncancelled load or a successful expand, or
     * through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and never cleared within this instance, so later queued requests in
     * the same instance also end as cancelled or error.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistFile;
    private LocalBroadcastManager localBroadcastManager;

    public Audio555053_PlaylistManager() {
        super("Audio555053_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the staleness check. An intent without this extra
     * falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio555053_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, stale, fails, is cancelled or throws; the status set
     * here tells callers which. Example: with a max age of 86,400,000 and a file stamped 25 hours
     * before t0, age is 90,000,000, which is greater than the max, so the status is STALE and the
     * result is null. A timestamp after t0 gives a negative age and is also treated as stale.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in a field so onStartCommand and onDestroy can mark it CANCELLED while the read is
        // in progress.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // t0 is taken before open, so age is measured from the start of the request, not
                // from when the read ends.
                long t0 = System.currentTimeMillis();
                playlistFile.open(this, fileName);
                // open can end cancelled or failed without throwing. The status then stays LOADING
                // and null is returned.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = t0 - playlistFile.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Cancellation here only suppresses the AudioService callback. The
                        // playlist is still returned and the status is FRESH, but onHandleIntent
                        // then reports it as cancelled.
                        if (!cancelled && !playlistFile.isCancelled()) {
                            AudioService.onPlaylistLoaded(playlist);
                        }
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
     * Gives UNKNOWN when the key has never been written. A stored name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus plStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = context.getSharedPreferences(
                PLAYLIST_MANAGER_PREF_NAME, Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            if (statusPrefs.contains(PREF_STATUS)) {
                String strStatus =
                        statusPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                plStatus = PlaylistStatus.valueOf(strStatus);
            }
        }
        return plStatus;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string above, so receivers can filter on
     * it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev712412.app997895.Audio555053.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name skips straight to ERROR_SAVING and an error
     * broadcast. A successful save returns early after the SAVED broadcast, so the last two lines
     * run only on failure.
     */
    private void savePlaylist(Playlist playlist, String ifFileName) {
        if (playlist != null && !(ifFileName == null || "".equals(ifFileName))) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, ifFileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, ifFileName);
                    localBroadcastManager.sendBroadcast(broadcast);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(ifFileName, null);
    }

    /**
     * The field feeds the EXTRA_STATUS of broadcasts, and the preference feeds the static readers.
     * In this class it is called only from the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences statusPrefs = getSharedPreferences(
                PLAYLIST_MANAGER_PREF_NAME, Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor statusEd = statusPrefs.edit();
            if (statusEd != null) {
                statusEd.putString(PREF_STATUS, newStatus.name());
                statusEd.commit(); //Synchronously save to storage
            }
        }
    }

    /**
     * EXTRA_STATUS is the current status, so setStatus must run before this to report the right
     * cause. The file name and playlist id are added only when non-null.
     */
    private void broadcastError(String ifFileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (ifFileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, ifFileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSavingOrExpanding, so both return true
     * during an expand.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus plStatus = readStatus(context);
        return (plStatus == PlaylistStatus.LOADING || plStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus plStatus = readStatus(context);
        return (plStatus == PlaylistStatus.SAVING || plStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, because every result path sends a broadcast
        // through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is left running so a save in progress is not
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isRunning() || playlistFile.isPending()) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // The default max age is 1000*60*60*24 = 86,400,000 ms, one day. createLoadIntent
            // always overrides it with 0.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                // A missing or empty name never reaches loadPlaylist, and loading is never
                // attempted.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // If any of the three cancellation flags is set, the outcome is
                    // CANCELLED_LOADING plus an error broadcast, even when a playlist was read.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, fileName);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // The status sent here is whatever loadPlaylist left: STALE,
                            // NOT_FOUND, ERROR_LOADING, or LOADING when open failed without
                            // throwing.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The current playlist is read once into oldPlaylist, and the rest of the branch
                // uses that snapshot.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = currentPlaylist;
                String playlistId = null;
                if (oldPlaylist != null) {
                    Playlist playlist = null;
                    playlistId = oldPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String ifFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty-string test, so a save can still be
                    // requested; savePlaylist then reports ERROR_SAVING.
                    boolean saveOnFinish = !"".equals(ifFileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this request started ends it before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in a field so a cancel arriving during expand can reach it. The
                            // title and id come from the old playlist, and the author, artwork,
                            // description and link are copied next.
                            playlistExpander =
                                    new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId),
                                        titles = res.getStringArray(titlesResId),
                                        descriptions = res.getStringArray(descriptionsResId),
                                        trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.author = oldPlaylist.author;
                                playlistExpander.artwork = oldPlaylist.artwork;
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.link = oldPlaylist.link;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation checked after the build takes precedence over a built playlist,
                    // so nothing is swapped in or saved.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the old playlist, before currentPlaylist is
                        // replaced below.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        Playlist newPlaylist = playlist;
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the expanded broadcast, so receivers see EXPANDED
                        // first and then SAVED or an error.
                        if (saveOnFinish) {
                            savePlaylist(newPlaylist, ifFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist, which saves whatever playlist
                // is current when this intent is processed.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
        // waits for earlier requests to finish. That lets a cancel reach the loader or expander
        // currently in use. The intent is still passed to super, so it is queued too but does
        // nothing there. stopSelf leads to onDestroy, which cancels again if the loader or
        // expander is still running or pending.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
