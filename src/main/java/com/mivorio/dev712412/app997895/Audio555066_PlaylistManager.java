/*
 * Runs playlist loading, expanding and saving as queued background work, one intent at a time, and
 * reports each outcome through local broadcasts. A load reads a playlist file, checks its age and
 * stores the result in the static sharedPlaylist. Expand and save work on whatever sharedPlaylist
 * holds, so a load or a setSharedPlaylist call must come first. Each step writes its
 * PlaylistStatus to a field and to shared preferences, so the static query methods can answer
 * without a reference to the service. A cancel intent is caught in onStartCommand on the main
 * thread and flags the current loader and expander so the worker can stop early.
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

public class Audio555066_PlaylistManager extends IntentService {
    /**
     * Preferences file that holds only the persisted status, under PREF_NAME_STATUS.
     */
    private static final String PREFS_NAME = "com.mivorio.dev712412.app997895.Audio555066.PlaylistManager";
    private static final String PREF_NAME_STATUS = "STATUS";

    /**
     * Action and broadcast names are built from getPrefix(), while the extra keys below use their
     * own literal prefix.
     */
    private static final String ACTION_LOAD_PLAYLIST = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST = getPrefix() + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS";

    /**
     * Static, so it outlives one service instance and links a load to a later expand or save;
     * receivers read it through getSharedPlaylist after a loaded or expanded broadcast.
     */
    private static Playlist sharedPlaylist = null;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so onStartCommand and onDestroy can reach the object currently doing work;
     * loader is replaced on every load and every save.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it, so
     * it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Audio555066_PlaylistManager() {
        super("Audio555066_PlaylistManager");
    }

    /**
     * Puts a max age of 0, which makes loadPlaylist skip the age check and accept the file
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio555066_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when the key is absent; otherwise maps the stored text back with valueOf,
     * which works because setStatus writes enum names.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            if (settings.contains(PREF_NAME_STATUS)) {
                result = PlaylistStatus.valueOf(settings.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getPrefix() {
        return "com.mivorio.dev712412.app997895.Audio555066.PlaylistManager.";
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file is
     * fresh enough; in every other case it returns null and the status tells why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        // noinspection ConstantConditions
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // Leaves status as the caller set it (LOADING), so the not-loaded broadcast then
                // carries LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Cancelled or failed: no playlist is returned
                } else {
                    // Example: with the one-day default, a timestamp two hours old gives age
                    // 7,200,000, within 86,400,000, so it is fresh; a timestamp in the future
                    // gives a negative age and counts as stale unless maxAgeMillis is 0 or less.
                    long age = now - loader.timestamp;
                    // noinspection ConstantConditions
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        // The playlist is valid (no errors, not stale, not cancelled)
                        playlist = loader.readPlaylist(this);
                        // FRESH is set even if a cancel arrives now; onHandleIntent checks the
                        // cancel flags afterwards and overwrites it with CANCELLED_LOADING.
                        setStatus(PlaylistStatus.FRESH);
                        if (!cancelled && !loader.isCancelled()) {
                            // AudioService hears of the playlist before the loaded broadcast goes
                            // out.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    } else {
                        // The playlist is stale
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the general one to report NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise nothing is written and the
     * outcome is ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean playlistSaved = false;
        // noinspection ConstantConditions
        if (playlist != null) {
            // noinspection ConstantConditions,ConstantConditions
            if ((filename != null) && (!"".equals(filename))) {
                setStatus(PlaylistStatus.SAVING);
                // Replacing loader points the cancel path in onStartCommand at this save, while
                // onDestroy leaves it alone while status is SAVING.
                loader = new Playlist.PlaylistLoader(playlist);
                // noinspection ConstantConditions
                if (loader != null) {
                    try {
                        loader.save(this, filename);
                        playlistSaved = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (playlistSaved) {
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // No playlist id is passed, so the error broadcast carries only the status and the
            // filename, if there is one.
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the field first so the persisted value and the broadcasts that follow agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_NAME_STATUS, this.status.name());
                // commit() writes synchronously, so the static query methods see the new status as
                // soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status, so each caller sets the error or cancel status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * These helpers read the persisted status, which stays as last written even after the service
     * stops.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled, because every result path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; a pending or running load is marked cancelled, as is a
        // busy expander.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // noinspection ConstantConditions
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // noinspection ConstantConditions
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a file up to one day old (86,400,000 ms) counts as fresh.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // noinspection ConstantConditions
                if ((filename != null) && (!"".equals(filename))) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // noinspection ConstantConditions
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        // Checked before the playlist result, so a load cancelled after reading
                        // still reports CANCELLED_LOADING rather than success.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // noinspection ConstantConditions,ConstantConditions
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending so receivers can fetch it with
                            // getSharedPlaylist at once.
                            sharedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is STALE, NOT_FOUND, ERROR_LOADING or still LOADING,
                        // depending on how loadPlaylist ended.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename is refused before any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands what the last load or setSharedPlaylist left; with none, the result is
                // ERROR_EXPANDING and an error broadcast without ids.
                final Playlist playlist = sharedPlaylist;
                // noinspection ConstantConditions
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each resource id falls back to 0 when its extra is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // noinspection ConstantConditions,ConstantConditions
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist newPlaylist;
                    // A cancel that came before the work starts ends the intent here, with no
                    // expand attempted.
                    if (cancelled) {
                        newPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Copies the source playlist's id, title, author, artwork, description
                            // and link onto the expander so the built playlist keeps them.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
								expander.description = playlist.description;
								expander.link = playlist.link;
                                // The four arrays come from the given resource ids and are passed
                                // to expand in order: file names, titles, descriptions, track
                                // types.
                                newPlaylist = expander.expand(filenames, titles, descriptions, trackTypeStrings).build();
                            } else {
                                newPlaylist = null;
                            }
                        } else {
                            newPlaylist = null;
                        }
                    } else {
                        newPlaylist = null;
                    }
                    // noinspection ConstantConditions
                    if ((expander != null) && expander.isCancelled()) {
                        // Checked after expanding, so a cancel during expand discards the result
                        // even if a playlist was built.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        // noinspection ConstantConditions
                        if (newPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast
                            // and before any save, so a save writes the expanded version.
                            sharedPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs after the expanded broadcast and moves the status on to
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever sharedPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = sharedPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel request takes effect while
        // onHandleIntent() is still working on an earlier intent.

        // noinspection ConstantConditions
        if ((intent != null) && (ACTION_CANCEL_PLAYLIST.equals(intent.getAction()))) {
            // Stops later work in this instance: the worker checks this flag and the loader and
            // expander states after each step.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop; its onDestroy then cancels any loader or expander still
            // pending or running.
            stopSelf();
        }
        // Still passed to the superclass, so the cancel intent is also queued and reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
