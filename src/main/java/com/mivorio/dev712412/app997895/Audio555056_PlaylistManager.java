/*
 * Loads, expands and saves a playlist on the IntentService worker thread, driven by action
 * intents, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so other components can query
 * progress through readStatus and the is… helpers even when the service is not running. The static
 * currentPlaylist is the shared hand-off: LOAD fills it, EXPAND reads and replaces it, and SAVE
 * writes it to a file. EXPAND and SAVE therefore depend on an earlier load or on
 * setCurrentPlaylist. CANCEL is acted on in onStartCommand on the main thread, which flags the
 * loader or expander that the worker is using.
 */
package com.mivorio.dev712412.app997895;

import static com.mivorio.dev712412.app997895.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev712412.app997895.Playlist.PlaylistExpander;
import com.mivorio.dev712412.app997895.Playlist.PlaylistLoader;
import com.mivorio.dev712412.app997895.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio555056_PlaylistManager extends IntentService {
    private static final String prefix = "com.mivorio.dev712412.app997895.Audio555056.PlaylistManager.";
    // Extras use a prefix without the "Audio555056" part.
    private static final String extraPrefix = "com.mivorio.dev712412.app997895.PlaylistManager.";

    private static final String PlaylistManager_PREFS_NAME = "com.mivorio.dev712412.app997895.Audio555056.PlaylistManager";
    private static final String PlaylistManager_STATUS = "STATUS";

    // One day in milliseconds.
    private static final long DEFAULT_MAX_AGE = 86400000L;

    /**
     * The first four are requests this service handles; the package-visible ones are actions it
     * broadcasts back.
     */
    private static final String ACTION_LOAD = prefix + "action.LOAD";
    private static final String ACTION_EXPAND = prefix + "action.EXPAND";
    private static final String ACTION_SAVE = prefix + "action.SAVE";
    private static final String ACTION_CANCEL = prefix + "action.CANCEL";
    static final String ACTION_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = prefix + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty;
     * it is shared process-wide.
     */
    private static Playlist currentPlaylist;

    public Audio555056_PlaylistManager() {
        super("Audio555056_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load the given file. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context,
            String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio555056_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, which tests only when
        // maxAge > 0, so intents built here never report STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * ContextWrapper without a service instance.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == EXPANDING;
    }

    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        // Counts EXPANDING as loading, so callers see a busy state through both phases.
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == SAVING || status == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so that destroying the service does not mark an
        // in-progress save as cancelled; an expander is cancelled regardless.
        if (status != SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null when the loader is cancelled or failed after open, when the file is stale,
     * missing or unreadable, and sets a matching status for the last three. On the cancel or
     * failure path the status stays as the caller left it, normally LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, fileName);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }
                // loader.timestamp is compared with the time taken before open. Example: with
                // maxAge 86400000 and a timestamp two days old, age is 172800000, which exceeds
                // maxAge, so the result is STALE. A timestamp in the future gives a negative age
                // and is also STALE.
                long age = now - loader.timestamp; // Age in milliseconds.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(STALE);
                    return null;
                }
                playlist = loader.readPlaylist(this);
                setStatus(FRESH);
                // AudioService is notified only if no cancel has arrived, even though the playlist
                // has already been read and marked FRESH.
                if (!cancelled && !loader.isCancelled()) {
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // Every failure, including a null playlist, a null or empty name and an IOException, falls
        // through to the same ERROR_SAVING status and error broadcast.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here keeps the success path from reaching the error reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(ERROR_SAVING);
        broadcastError(fileName, null);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PlaylistManager_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PlaylistManager_STATUS, status.name());
                // commit writes synchronously, so a readStatus call made right after this sees the
                // new value.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PlaylistManager_PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PlaylistManager_STATUS)) {
                // The contains check leaves status as UNKNOWN when nothing has ever been stored.
                status = PlaylistStatus.valueOf(prefs.getString(PlaylistManager_STATUS,
                        UNKNOWN.name()));
            }
        }
        return status;
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name is included so receivers can tell which operation failed and
        // why.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always supplies 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE);
                if (filename == null || "".equals(filename)) {
                    // The file name wasn't passed or was empty.
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel may also have been recorded on an expander left over from an
                    // earlier EXPAND in this same instance, and that counts as a cancelled load.
                    if (!cancelled && ((loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled()))) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            // Something went wrong.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status set by loadPlaylist, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, or LOADING when the loader failed silently.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                final Playlist playlist = currentPlaylist;
                final String originalPlaylistId;
                final Playlist expandedPlaylist;
                if (playlist != null) {
                    originalPlaylistId = playlist.id;
                    // Each resource ID defaults to 0 when its extra is missing and is passed
                    // straight to getStringArray.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test; savePlaylist then rejects it
                    // and reports ERROR_SAVING after the expansion itself has succeeded.
                    boolean saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander inherits the source playlist's id, title, description,
                            // artwork, author and genre, and adds the tracks from the four
                            // resource arrays.
                            expander = new PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesId);
                                final String[] titles = res.getStringArray(titlesId);
                                final String[] descriptions = res.getStringArray(descriptionsId);
                                final String[] trackTypes = res.getStringArray(trackTypesId);
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.genre = playlist.genre;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // A cancel that arrives during expand() is detected here, after the expansion
                    // has returned, and is reported as CANCELLED_EXPANDING with the original ID.
                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(EXPANDED);
                            // AudioService receives the playlist as it was before expansion, while
                            // currentPlaylist is replaced with the expanded one below.
                            AudioService.onPlaylistExpanded(playlist);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The save runs synchronously on the worker thread, so status moves
                            // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING before the
                            // next queued intent runs.
                            if (saveAfterExpanding) {
                                // Blocks until file is saved.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        }
                    } else {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries no playlist ID.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current at the time this intent is handled, which may
                // be the result of an earlier EXPAND.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // CANCEL intents are still passed to the superclass and queued, and onHandleIntent then
        // ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    public static String getPrefix() {
        return prefix;
    }
}
