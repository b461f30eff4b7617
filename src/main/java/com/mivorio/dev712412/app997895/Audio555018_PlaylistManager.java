/*
 * Loads, expands and saves playlists on a background worker thread, one queued intent at a time,
 * and announces each outcome through local broadcasts. Progress is kept both in a volatile field
 * and as an enum name in private shared preferences, so the static status queries work without a
 * running instance. Playlists that are loaded or expanded are published in a static field, and
 * expansion needs a playlist already placed there by a load or by setCurrentPlaylist. A cancel
 * intent is acted on in onStartCommand on the main thread, flagging the loader and expander that
 * the worker thread checks.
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

public class Audio555018_PlaylistManager extends IntentService {
    /**
     * Shared preferences file that holds the last written status under the STATUS key; readStatus
     * and writeStatus both use it.
     */
    private static final String PLAYLIST_MANAGER_SHARED_PREFS_FILE_NAME = "com.mivorio.dev712412.app997895.Audio555018.PlaylistManager";
    private static final String STATUS = "STATUS";
    private static final String PLAYLIST_LOADED_INTENT_ACTION = "com.mivorio.dev712412.app997895.Audio555018.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_INTENT_ACTION = "com.mivorio.dev712412.app997895.Audio555018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_INTENT_ACTION = "com.mivorio.dev712412.app997895.Audio555018.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_INTENT_ACTION = "com.mivorio.dev712412.app997895.Audio555018.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR_INTENT_ACTION = "com.mivorio.dev712412.app997895.Audio555018.PlaylistManager.broadcast.ERROR";
    /**
     * Prefix of every action handled here, exposed through getActionPrefix.
     */
    private static final String ACTION_BASE = "com.mivorio.dev712412.app997895.Audio555018.PlaylistManager.action.";

    private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

    public static final String EXTRA_BASE = "com.mivorio.dev712412.app997895.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the last value passed to writeStatus and is what error and not-loaded broadcasts
     * report; volatile because the worker thread writes it while onDestroy reads it on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set from onStartCommand on the main thread and read by the worker; this class only ever sets
     * it to true, so once set it stays set for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Kept in a field rather than a local so onStartCommand and onDestroy can mark the running
     * loader cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static so that callers outside the service can reach the playlist after the service has
     * stopped; loads and expansions replace it.
     */
    private static Playlist currentPlaylist;

    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio555018_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A zero max age disables the age check in loadPlaylist, which requires a positive limit,
        // so a file of any age is read. The one-day default in onHandleIntent applies only when
        // this extra is absent.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    /**
     * These queries read the persisted status, so they reflect the last write even from a previous
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return (s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio555018_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been written yet. valueOf throws IllegalArgumentException
     * for a string that is not an enum constant name; writeStatus only stores constant names.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus statusFromPrefs = PlaylistStatus.UNKNOWN;
        SharedPreferences sd = c.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (sd != null && sd.contains(STATUS)) {
            statusFromPrefs = PlaylistStatus.valueOf(sd.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return statusFromPrefs;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    public Audio555018_PlaylistManager() {
        super("Audio555018_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every outcome is reported through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader created for a save is left unflagged, so an in-progress save is not marked
        // cancelled on shutdown; a pending or running load is.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel can
        // reach a load or expansion that is still running instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The cancel intent is still handed to super below and queued, and onHandleIntent
                // then does nothing with it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                writeStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is one day; createLoadIntent always supplies zero, which
                // turns the limit off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // An empty or missing filename fails before any loader is created, so the error
                // broadcast carries no filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked only after loadPlaylist returns, so a cancelled load
                    // reports CANCELLED_LOADING even if a playlist was read.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(PLAYLIST_LOADED_INTENT_ACTION);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast so
                                // receivers calling getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(i);
                            }
                        } else {
                            // A null playlist leaves whatever status loadPlaylist wrote, such as
                            // STALE or NOT_FOUND, or LOADING if the loader reported failure
                            // without throwing; the status name travels in the extra so receivers
                            // can tell these apart.
                            Intent i = new Intent();
                            i.setAction(PLAYLIST_NOT_LOADED_INTENT_ACTION);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(i);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                writeStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist == null) {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Captured before expansion so later error broadcasts name the playlist being
                    // expanded.
                    final String currentPlaylistId = currentPlaylist.id;

                    // Callers must supply all four array resource ids; with the default of zero,
                    // getStringArray throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filenameForSave = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the flag is true and the filename is not empty. A
                    // null filename passes this check, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean savePlaylistAfterExpansion = !"".equals(filenameForSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // carry the current playlist's settings over to the expanded one
                                playlistExpander.currentIndex = currentPlaylist.getCurrentIndex();
                                playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
                                playlistExpander.repeatMode = currentPlaylist.repeatMode;
                                playlistExpander.description = currentPlaylist.description;
                                // The expander builds a new playlist that keeps the current id and
                                // title along with the settings copied above.
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation wins over a result, so an expansion cancelled mid-way reports
                    // CANCELLED_EXPANDING even if expand returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (playlist != null) {
                        writeStatus(PlaylistStatus.EXPANDED);
                        // The audio service receives the local variable, which still refers to the
                        // playlist as it was before expansion.
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(PLAYLIST_EXPANDED_INTENT_ACTION);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist now becomes the expanded one, which a later SAVE
                            // intent writes out.
                            Audio555018_PlaylistManager.currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(i);
                        }

                        // Saving runs after the expanded broadcast and overwrites the EXPANDED
                        // status with SAVING, then SAVED or ERROR_SAVING.
                        if (savePlaylistAfterExpansion) {
                            savePlaylist(playlist, filenameForSave);
                        }
                    } else {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                writeStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist the static field holds; if it is null or the filename is
                // empty, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before open so file access time does not count toward the age.
                final long now = System.currentTimeMillis();
                playlistLoader.open(Audio555018_PlaylistManager.this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long age = now - playlistLoader.timestamp;
                    // Example with the one-day limit 86400000: a file stamped 90000000 ms ago is
                    // stale, and so is one stamped in the future, where age is negative; either
                    // way nothing is read and null is returned.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        writeStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.readPlaylist(Audio555018_PlaylistManager.this);
                        writeStatus(PlaylistStatus.FRESH);

                        // tell the audio service about the playlist
                        if (!cancelled && !playlistLoader.isCancelled()) {
                            AudioService.onPlaylistLoaded(result);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass; a missing file is reported
                // as NOT_FOUND rather than a general load error.
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            writeStatus(PlaylistStatus.SAVING);
            // write the playlist to the given file
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(Audio555018_PlaylistManager.this, filename);
                    writeStatus(PlaylistStatus.SAVED);

                    Intent i = new Intent();
                    i.setAction(PLAYLIST_SAVED_INTENT_ACTION);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(i);
                    // Returning here skips the error report at the end, which handles both
                    // rejected arguments and a failed write.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first because broadcastError reads it. commit writes synchronously, so
     * readStatus in another component sees the new value once this returns.
     */
    private void writeStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sd = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_FILE_NAME, MODE_PRIVATE);
        if (sd != null) {
            SharedPreferences.Editor editor = sd.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status name plus whichever of filename and playlist id are non-null,
     * letting receivers match the error to their request.
     */
    private void broadcastError(String filename, String relatedPlaylistId) {
        Intent i = new Intent();
        i.setAction(PLAYLIST_ERROR_INTENT_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (relatedPlaylistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, relatedPlaylistId);
        }
        broadcaster.sendBroadcast(i);
    }
}
