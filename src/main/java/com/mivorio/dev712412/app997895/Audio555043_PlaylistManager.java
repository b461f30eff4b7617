/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time. It reports each outcome through local broadcasts and persists a status value in shared
 * preferences, so static helpers can report progress without a service instance. Load reads a file
 * through Playlist.PlaylistLoader, rejects it when older than a maximum age, and stores the result
 * in a static current playlist. Expand builds a new playlist from four string-array resources and
 * can chain into save, and save writes the current playlist to a file. Expand and save both need a
 * current playlist, set by a prior load or by setCurrentPlaylist, while cancel intents act in
 * onStartCommand on the main thread.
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

public class Audio555043_PlaylistManager extends IntentService {

    public Audio555043_PlaylistManager() {
        super("Audio555043_PlaylistManager");
    }

    /**
     * Every action and broadcast string is built from this prefix, which getActionPrefix exposes
     * to callers. The extra keys use a separate prefix of their own, so they must not be rebuilt
     * from this one.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev712412.app997895.Audio555043.PlaylistManager.";

    // Values can be one of "com.mivorio.dev712412.app997895.Audio555043.PlaylistManager.action.LOAD", ...
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Receivers filter on these broadcast actions, and every broadcast sent here also carries
     * CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX +  "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX +  "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +  "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX +  "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED= BROADCAST_PREFIX +  "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX +  "ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Long extra: zero or negative skips the age check, and when the extra is absent
     * onHandleIntent falls back to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Preference file whose STATUS key holds a PlaylistStatus name, so getStatus can read progress
     * from any context.
     */
    private static final String PREFS_NAME = "com.mivorio.dev712412.app997895.Audio555043.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    // end constants

    private LocalBroadcastManager broadcaster;
    /**
     * Each new service instance starts this at UNKNOWN, whereas the preference value outlives the
     * instance; broadcastError reports this field rather than the stored one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    /**
     * Static, so the playlist outlives a destroyed service and is shared with other components
     * through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Set only by a cancel intent and not reset afterwards, so once set every later load or expand
     * in this instance reports cancellation.
     */
    private volatile boolean cancelled = false;

    /**
     * Max age 0 disables the age check, so a playlist from this intent is accepted whatever its
     * file timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio555043_PlaylistManager.ACTION_LOAD, null, context, Audio555043_PlaylistManager.class);
        intent.putExtra(Audio555043_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on early cancel or failure, on a stale file, or on an I/O error. For the last
     * two the status becomes STALE, NOT_FOUND or ERROR_LOADING; for the first it stays as the
     * caller left it. Example: maxAge 86,400,000 and a timestamp two days old give age
     * 172,800,000, so the status is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        PlaylistStatus errStatus = null;
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (playlistLoader != null) {
            try {
                // Taken before open, so time spent opening the file does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if ((playlistLoader.isCancelled()) || (playlistLoader.hasFailed()))
                    return null;
                long age = now - playlistLoader.timestamp;
                // With a positive max age, a negative age (timestamp later than now) also fails
                // this test and is treated as stale.
                if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                    playlist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // FRESH is stored even when cancelled; onHandleIntent then overwrites it with
                    // CANCELLED_LOADING.
                    if (!cancelled && !playlistLoader.isCancelled()) {
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            } catch (FileNotFoundException e) {
                errStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errStatus != null)
                setStatus(errStatus);
        }
        return playlist;

    }

    /**
     * Returns UNKNOWN when no status has been stored. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);

        if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
            String status = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other components install a playlist that a later expand or save intent will work on
     * without loading first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error broadcast.
     * On success the broadcast carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field, so cancel and onDestroy now act on this saving loader.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null)
            return;

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent localIntent = new Intent();
            localIntent.setAction(Audio555043_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(Audio555043_PlaylistManager.EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(localIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }


    /**
     * The field and the preference are updated together. commit writes synchronously, so the
     * stored value is in place before the next step runs.
     */
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs == null)
            return;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null) {
            prefsEditor.putString(PREF_STATUS, newStatus.name());
            prefsEditor.commit();
        }
    }

    /**
     * Carries the current status name so receivers can tell which operation failed; filename and
     * playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(Audio555043_PlaylistManager.BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(Audio555043_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
            localIntent.putExtra(Audio555043_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
            localIntent.putExtra(Audio555043_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read only the stored preference, so they answer without a running service.
     */
    static boolean isExpanding(ContextWrapper context) {

        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper uses this manager, so they all depend on onCreate having run
        // first.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A loader is not cancelled while saving, so an in-progress write is not marked cancelled;
        // the expander is cancelled in any status.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null)
                    && ((playlistLoader.isPending())
                    || (playlistLoader.isRunning()))) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((playlistExpander != null)
                && ((playlistExpander.isPending())
                || (playlistExpander.isRunning()))) {
            playlistExpander.cancel();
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
                // The default is 86,400,000 ms (one day), used only when the extra is missing;
                // createLoadIntent always supplies 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after the load. A cancelled expander left over from an
                // earlier expand in this instance also counts.
                if ((cancelled)
                        || ((playlistLoader != null)
                        && (playlistLoader.isCancelled()))
                        || ((playlistExpander != null)
                        && (playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // currentPlaylist is replaced only when the load succeeded and was not cancelled.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(Audio555043_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        localIntent.putExtra(Audio555043_PlaylistManager.EXTRA_FILENAME, filename);
                        localIntent.putExtra(Audio555043_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(localIntent);
                    }
                } else {
                    // The status extra tells why, e.g. STALE, NOT_FOUND or ERROR_LOADING. It stays
                    // LOADING if the loader reported failure right after opening.
                    Intent localIntent = new Intent();
                    localIntent.setAction(Audio555043_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(Audio555043_PlaylistManager.EXTRA_STATUS, status.name());
                    localIntent.putExtra(Audio555043_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(localIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on whatever playlist is current; without one it fails at once
                // with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // All four ids must be supplied as valid array resources; 0 is never a resource
                // id, and getStringArray throws for it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving follows only when the flag is true and the filename is not empty. A
                // missing filename passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = ((!"".equals(filename)) &&
                        (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander copies id, title, description, author, artwork and artist
                        // from the current playlist, then builds from the four arrays.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.description = playlist.description;
                            playlistExpander.author = playlist.author;
                            playlistExpander.artwork = playlist.artwork;
                            playlistExpander.artist = playlist.artist;
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel arriving during expand is caught here, before any result is published.
                if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    // AudioService is passed the playlist from before expansion; currentPlaylist
                    // switches to the expanded one just below.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(Audio555043_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        localIntent.putExtra(Audio555043_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(localIntent);
                    }
                    // Runs in the same worker pass, so the status moves EXPANDED, then SAVING,
                    // then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is current; with no current playlist, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {

            final String action = intent.getAction();
            if (Audio555043_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        // The base call still queues every intent, cancel included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
