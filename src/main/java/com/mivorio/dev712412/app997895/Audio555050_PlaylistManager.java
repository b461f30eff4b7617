/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * through local broadcasts. Callers start it with an action intent, and onHandleIntent dispatches
 * on that action: file access goes through Playlist.PlaylistLoader and expansion through
 * Playlist.PlaylistExpander. Each step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so the static helpers can query progress without a service instance.
 * The playlist most recently loaded or expanded is kept in a static field that EXPAND and SAVE
 * read. A CANCEL intent, acted on in onStartCommand, flags the running loader or expander so the
 * worker can stop early.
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

public class Audio555050_PlaylistManager extends IntentService {

    /**
	 * IntentService actions
	 */
    private static final String ACTION_LOAD = "com.mivorio.dev712412.app997895.Audio555050.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev712412.app997895.Audio555050.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev712412.app997895.Audio555050.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev712412.app997895.Audio555050.PlaylistManager.action.CANCEL";

    /**
     * These keys are shared by incoming intents and outgoing broadcasts; for example, FILENAME
     * names the file in a LOAD intent and is sent back in PLAYLIST_LOADED, PLAYLIST_SAVED and
     * ERROR broadcasts.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev712412.app997895.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // Extras below provide playlist data for expanding
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    // Whether to save the playlist after expanding
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Instance attributes
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Kept in fields rather than locals so onStartCommand and onDestroy, which run on the main
     * thread, can reach work running on the worker thread; volatile makes each new assignment
     * visible across those threads.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the value last passed to setStatus; broadcasts copy it into their STATUS extra, and
     * onDestroy checks it so that a save in progress is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, by a CANCEL intent; LOAD and EXPAND check it before or after doing
     * their work.
     */
    private volatile boolean cancelled;

    /**
     * Sends local broadcasts, so other components can know when a playlist is done
     * loading, saving, or expanding.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Names the private preferences file where setStatus stores the enum name under STATUS_KEY.
     */
    private static final String SHARED_PREF_KEY = "com.mivorio.dev712412.app997895.Audio555050.PlaylistManager";
    // Use this key to store and read status value
    private static final String STATUS_KEY = "STATUS";

    /**
     * Returns an Intent that will load the Playlist saved under the given file name,
     * without any limit on its age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // A max age of 0 makes loadPlaylist skip the staleness check, whereas a LOAD intent
        // without this extra falls back to one day in onHandleIntent.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio555050_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /*---------------------------
     *    Static helper methods
     *--------------------------- */

    // Return an action prefix for broadcasting from this component
    public static String getActionPrefix() {
        // Broadcast actions are this prefix plus "broadcast.NAME", for example the prefix followed
        // by broadcast.PLAYLIST_LOADED, and receivers must register for that exact string.
        return "com.mivorio.dev712412.app997895.Audio555050.PlaylistManager.";
    }

    /**
     * Reads the persisted value rather than the instance field, so it works with no running
     * service; it returns UNKNOWN when nothing is stored, and valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus temp = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREF_KEY, MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_KEY))
            temp = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return temp;
    }

    /**
     * EXPAND and SAVE take their playlist from currentPlaylist rather than from the intent, so
     * callers install one here before starting them.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The most recently loaded or expanded Playlist
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * True only for the two in-progress states; a finished state such as FRESH or EXPANDED, or any
     * error state, gives false.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus tempStatus = readStatus(contextWrapper);
        return (tempStatus == PlaylistStatus.LOADING ||
                tempStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus tempStatus = readStatus(contextWrapper);
        return (tempStatus == PlaylistStatus.SAVING ||
                tempStatus == PlaylistStatus.EXPANDING);
    }

    public Audio555050_PlaylistManager() {
        // Used to name the worker thread, important only for debugging.
        super("Audio555050_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this instance, so it must be set before onHandleIntent
        // runs, which the Service lifecycle ensures.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here because IntentService queues intents and handles them one at
            // a time, so a CANCEL waiting behind a running LOAD would otherwise be seen only after
            // that load had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is stopped by setting its state directly, while the expander
                    // exposes cancel(); the worker checks isCancelled() once their calls return.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels any loader or expander that is
                // still pending or running.
                stopSelf();
            }
        }

        // The super call queues every intent for onHandleIntent, CANCEL included, where CANCEL
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is writing a file, so it is left alone; otherwise a
        // load that is pending or running is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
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
                // Defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                Playlist playlist;
                // A null or empty name fails at once with ERROR_LOADING, and no file is opened.
                if (filename != null && !("".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Checked after loadPlaylist returns, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist was read, replacing the status
                    // loadPlaylist set; the expander field still holds the expander from any
                    // earlier EXPAND, so its cancelled state also counts here.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist returns null for STALE, NOT_FOUND, ERROR_LOADING or a failed open,
                // and the NOT_LOADED broadcast carries that status so receivers can tell these
                // cases apart.
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending, so a receiver that calls getCurrentPlaylist() gets
                        // the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    } else {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on this reference, taken once; currentPlaylist is replaced only
                // if expansion succeeds.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    final String currentPlaylistId = sourcePlaylist.id;
                    // These four extras are string-array resource IDs, defaulting to 0; each is
                    // passed to getStringArray below, so all four must name existing array
                    // resources.
                    final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);
                    final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Only saved when asked for and a file name other than "" was given
                    final boolean saveAfterExpanding = !("".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist;
                    // A CANCEL handled before this point stops the expansion before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        playlist = null;
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so a CANCEL or onDestroy can reach it while
                            // expand() runs.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesArrayId);
                                final String[] titles = res.getStringArray(titlesArrayId);
                                final String[] descriptions = res.getStringArray(descriptionsArrayId);
                                final String[] trackTypes = res.getStringArray(trackTypesArrayId);

                                // Carry the source playlist's details over to the expanded one
                                expander.author = sourcePlaylist.author;
                                expander.link = sourcePlaylist.link;
                                expander.description = sourcePlaylist.description;
                                expander.artwork = sourcePlaylist.artwork;

                                // expand() takes the four arrays, and build() produces the new
                                // Playlist that replaces the source.
                                playlist = expander.expand(files,
                                        titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // Tested before the null check, so a cancelled expansion reports
                    // CANCELLED_EXPANDING rather than EXPANDED or ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the source playlist, not the expanded result.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        
                        // Runs after the EXPANDED broadcast, and leaves status at SAVED or
                        // ERROR_SAVING; a null filename passes the check above and then ends in
                        // ERROR_SAVING inside savePlaylist.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or a missing or empty name
                // ends in ERROR_SAVING and an ERROR broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    /*---------------------------------------------------------
     * Private utility methods that wrap/hide PlaylistLoader.
     * ---------------------------------------------------------  */

    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        // A new loader for each load, held in the field so cancellation can reach it.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before open(), so the time spent opening does not count toward the file's
                // age.
                final long currentTime = System.currentTimeMillis();

                loader.open(this, filename);
                // This covers a cancel that arrived during open() as well as a failed open; null
                // is returned and status stays LOADING for onHandleIntent to handle.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }

                // A max age of 0 or less means any age is accepted
                final long rawMillisecsSinceSaved = currentTime - loader.timestamp;
                // With maxAge 86400000 and a file saved 25 hours earlier, the age is 90000000,
                // which is greater, so status becomes STALE and null is returned; a negative age,
                // from a timestamp later than now, is also treated as stale.
                if (maxAgeMillisecs > 0 && (rawMillisecsSinceSaved < 0 ||
                        rawMillisecsSinceSaved > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only when no cancel has arrived, even though status is
                    // already FRESH.
                    if (!cancelled && !loader.isCancelled()) {
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one that wraps the playlist; because status is
            // SAVING, onDestroy leaves this loader running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);

                // Returning here skips the error reporting below, which is reached only for
                // invalid input or an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously on the worker thread, so readStatus in another component sees
     * the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences sp = getSharedPreferences(SHARED_PREF_KEY, MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * STATUS comes from the status field, so callers set the failure status first; null arguments
     * are left out of the broadcast instead of being sent as empty extras.
     */
    private void broadcastError(final String failedFileName, final String failedPlaylistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix()+"broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (failedFileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, failedFileName);
        }
        if (failedPlaylistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, failedPlaylistId);
        }

        broadcaster.sendBroadcast(broadcast);
    }
}
