/*
 * An IntentService that loads a playlist from a file, expands the current playlist from
 * string-array resources, and saves it, handling one request at a time on its worker thread. Each
 * step records a status both in a field and in shared preferences, so other components can poll
 * progress through the static getStatus helpers even when the service is not running. Results go
 * out as local broadcasts carrying the filename, playlist id or status name. The loaded or
 * expanded playlist is held in a static field shared with the rest of the process and read back by
 * the expand and save actions. A cancel intent is caught in onStartCommand on the main thread,
 * which flags the running loader or expander so the worker's next check returns early.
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

public class Audio555048_PlaylistManager extends IntentService {
    static final String broadcastPrefix = "com.mivorio.dev712412.app997895.Audio555048.PlaylistManager.";

    static final String actionLoad = broadcastPrefix + "action" + ".LOAD";
    static final String actionSave = broadcastPrefix + "action" + ".SAVE";
    static final String actionCancel = broadcastPrefix + "action" + ".CANCEL";
    static final String actionExpand = broadcastPrefix + "action" + ".EXPAND";

    /**
     * Extra keys use their own prefix, without the class tag found in broadcastPrefix, and are
     * shared between the request intents and the outgoing broadcasts.
     */
    static final String extraFilename = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME";
    static final String extraPlaylistId = "com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID";
    static final String extraMaxAgeMillisecs = "com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String extraFilesResId = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID";
    static final String extraTitlesResId = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID";
    static final String extraDescriptionsResId = "com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String extraTrackTypesResId = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String extraSaveAfterExpanding = "com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String extraStatus = "com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS";


    static final String broadcastLoaded = broadcastPrefix + "broadcast" + ".PLAYLIST_LOADED";
    static final String broadcastExpanded = broadcastPrefix + "broadcast" + ".PLAYLIST_EXPANDED";
    static final String broadcastSaved = broadcastPrefix + "broadcast" + ".PLAYLIST_SAVED";
    static final String broadcastNotLoaded = broadcastPrefix + "broadcast" + ".PLAYLIST_NOT_LOADED";
    static final String broadcastError = broadcastPrefix + "broadcast" + ".ERROR";

    /**
     * Static, so it outlives each service instance: load and expand replace it, and expand and
     * save read it as their input.
     */
    private static Playlist currentPlaylist = null;

    static final String prefsPlaylistManager = "com.mivorio.dev712412.app997895.Audio555048.PlaylistManager";
    private static final String prefsStatus = "STATUS";

    /**
     * Volatile because it is written on the worker thread and may be read from other threads.
     * broadcastError and the not-loaded broadcast copy its name into extraStatus, so it must be
     * set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set from onStartCommand on the main thread while the worker may be mid-request. Nothing
     * resets it, so once true it stays true for this instance.
     */
    private volatile boolean cancelled;

    public Audio555048_PlaylistManager() {
        super("Audio555048_PlaylistManager");
    }

    /**
     * Max age 0 makes loadPlaylist skip the age check entirely, unlike the one-day default used
     * when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent;

        intent = new Intent(actionLoad, null, context, Audio555048_PlaylistManager.class);

        intent.putExtra(extraFilename, filename);
        intent.putExtra(extraMaxAgeMillisecs, 0L);

        return intent;
    }

    /**
     * Returns the same text as broadcastPrefix, written out as a literal.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev712412.app997895.Audio555048.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Both this and isSaving count EXPANDING, since an expand can end with a save. The answer
     * reflects the last status written to preferences, not whether a worker is actually running.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has ever been written. A stored string that is not a constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPrefs;
        PlaylistStatus status;

        status = PlaylistStatus.UNKNOWN;

        sharedPrefs = contextWrapper.getSharedPreferences(prefsPlaylistManager, MODE_PRIVATE);
        if (null != sharedPrefs && sharedPrefs.contains(prefsStatus)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(prefsStatus, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader running during SAVING is left alone so an in-progress save is not marked
        // cancelled. A loader is stopped by setting its state directly, while the expander has its
        // own cancel method.
        if (status != PlaylistStatus.SAVING &&
                null != playlistLoader
                && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (null != playlistExpander && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            String action = intent.getAction();

            String filename;
            long maxAgeMillisecs;

            Playlist playlist;

            // Load path: an empty or null filename fails at once with ERROR_LOADING. Otherwise the
            // file is read and checked for age before any broadcast.
            if (actionLoad.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(extraFilename);
                // Defaults to one day
                maxAgeMillisecs = intent.getLongExtra(extraMaxAgeMillisecs, 86400000L);

                playlist = null;

                if (null != filename && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                // Checked after loadPlaylist returns, so a cancel that arrived during the read
                // yields CANCELLED_LOADING and an error broadcast instead of a loaded or
                // not-loaded one.
                if (cancelled || (null != playlistLoader && playlistLoader.isCancelled())
                        || (null != playlistExpander && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                // Any status loadPlaylist left behind goes out in extraStatus (for example STALE
                // or NOT_FOUND), so receivers can tell an outdated file from a missing one.
                if (null == playlist) {
                    Intent warningIntent;

                    warningIntent = new Intent();
                    warningIntent.setAction(broadcastNotLoaded);
                    warningIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    warningIntent.putExtra(extraStatus, status.name());
                    warningIntent.putExtra(extraFilename, filename);

                    broadcastManager.sendBroadcast(warningIntent);

                    return;
                }

                if (null != playlist) {
                    Intent loadedIntent;

                    loadedIntent = new Intent();
                    loadedIntent.setAction(broadcastLoaded);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before the broadcast is sent, so a receiver
                    // calling getCurrentPlaylist gets the new one. The status stays FRESH as set
                    // by loadPlaylist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(extraFilename, filename);
                    loadedIntent.putExtra(extraPlaylistId, playlist.id);

                    broadcastManager.sendBroadcast(loadedIntent);
                }
            } else if (actionExpand.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                int filesResId;
                int titlesResId;
                int descrsResId;
                int typesResId;

                String[] files;
                String[] titles;
                String[] descrs;
                String[] types;

                Playlist origPlaylist;
                String origPlaylistId;
                boolean saveAfterExpanding;
                Resources r;

                origPlaylist = currentPlaylist;
                playlist = null;
                origPlaylistId = (null == origPlaylist ? null : origPlaylist.id);

                // A missing resource extra yields id 0. getStringArray then throws
                // Resources.NotFoundException, which is not caught here, so all four ids are
                // effectively required.
                filesResId = intent.getIntExtra(extraFilesResId, 0);
                titlesResId = intent.getIntExtra(extraTitlesResId, 0);
                descrsResId = intent.getIntExtra(extraDescriptionsResId, 0);
                typesResId = intent.getIntExtra(extraTrackTypesResId, 0);

                filename = intent.getStringExtra(extraFilename);

                // A null filename passes this test because "".equals(null) is false. With the flag
                // set, savePlaylist then rejects the null name and reports ERROR_SAVING.
                saveAfterExpanding = (!"".equals(filename)
                        && intent.getBooleanExtra(extraSaveAfterExpanding, false));

                // Expansion needs a playlist already set by a previous load, expand or
                // setCurrentPlaylist.
                if (null == origPlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, null);

                    return;
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, origPlaylist.id);

                    return;
                } else {
                    r = getResources();
                    if (null != r) {
                        // The new expander keeps the original id and title, and the remaining
                        // metadata is copied across before expand runs.
                        playlistExpander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
                        if (null != playlistExpander) {
                            files = r.getStringArray(filesResId);
                            titles = r.getStringArray(titlesResId);
                            descrs = r.getStringArray(descrsResId);
                            types = r.getStringArray(typesResId);

                            playlistExpander.artist = origPlaylist.artist;
                            playlistExpander.album = origPlaylist.album;
                            playlistExpander.description = origPlaylist.description;
                            playlistExpander.genre = origPlaylist.genre;

                            playlist = playlistExpander.expand(files, titles, descrs, types).build();
                        }
                    }
                }


                // A cancel during expand overrides any playlist that was built, so the result is
                // discarded and nothing is saved.
                if (null != playlistExpander && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, origPlaylistId);

                    return;
                }

                if (null != playlist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is handed the playlist as it was before expansion. The expanded
                    // one only becomes current a few lines below.
                    AudioService.onPlaylistExpanded(origPlaylist);

                    if (null != playlist) {
                        Intent expandedIntent;

                        expandedIntent = new Intent();
                        expandedIntent.setAction(broadcastExpanded);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(extraPlaylistId, playlist.id);

                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // Saving runs on the same worker thread, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError((String) null, origPlaylistId);
                }
            } else if (actionSave.equals(action)) {
                // Saves whatever playlist is currently static. If none has been loaded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                filename = intent.getStringExtra(extraFilename);
                playlist = currentPlaylist;

                savePlaylist(playlist, filename);
            } else if (actionCancel.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so it can reach a job that onHandleIntent is busy with.
        // stopSelf then leads to onDestroy, which flags the loader and expander again. The cancel
        // intent is still passed on and queued behind any pending requests.
        if (null != intent && actionCancel.equals(intent.getAction())) {
            cancelled = true;

            if (null != playlistLoader) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (null != playlistExpander) {
                playlistExpander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * On failure it returns null and leaves a status explaining why: NOT_FOUND or ERROR_LOADING. A
     * cancelled or failed open returns null without changing the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist;

        loadedPlaylist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (null == playlistLoader) {
            return null;
        }

        try {
            long currentTime;
            long ageMillisecs;

            currentTime = System.currentTimeMillis();

            playlistLoader.open(this, filename);

            // If loader was cancelled don't bother checking age or anything else
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                return null;
            }

            // If maxAgeMillisecs is zero, skip time check
            ageMillisecs = currentTime - playlistLoader.timestamp;
            // Example: a timestamp 30 minutes old gives an age of 1,800,000 ms, which passes a
            // one-day limit of 86,400,000. A timestamp later than the current time gives a
            // negative age and is treated as STALE too.
            if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);

                return null;
            }

            loadedPlaylist = playlistLoader.readPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // FRESH is written even when the load was cancelled; only the AudioService notice is
            // skipped.
            if (!cancelled && !playlistLoader.isCancelled()) {
                AudioService.onPlaylistLoaded(loadedPlaylist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return loadedPlaylist;
    }

    /**
     * Only the success path returns early. A null playlist, an empty or null filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast. The loader built here
     * replaces playlistLoader, which onDestroy leaves alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlistToSave, String filenameToSave) {
        Intent intent;

        if (null != playlistToSave && null != filenameToSave && !"".equals(filenameToSave)) {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
            if (null == playlistLoader) {
                return;
            }

            try {
                playlistLoader.save(this, filenameToSave);

                setStatus(PlaylistStatus.SAVED);

                intent = new Intent();
                intent.setAction(broadcastSaved);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(extraFilename, filenameToSave);

                broadcastManager.sendBroadcast(intent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filenameToSave, null);
    }

    /**
     * The field is updated before preferences, so a broadcast sent right after sees the new value.
     * commit writes synchronously, so getStatus in another component reads the new status as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        SharedPreferences sharedPrefs;
        SharedPreferences.Editor prefsEditor;

        sharedPrefs = getSharedPreferences(prefsPlaylistManager, MODE_PRIVATE);
        if (null != sharedPrefs) {
            prefsEditor = sharedPrefs.edit();
            if (null != prefsEditor) {
                prefsEditor.putString(prefsStatus, newStatus.name());

                prefsEditor.commit();
            }
        }
    }

    /**
     * The status field is read at send time, so callers set the status first. The filename and id
     * extras are added only when non-null, so receivers must treat them as optional.
     */
    private void broadcastError(String filename, String id) {
        Intent intent;

        intent = new Intent();
        intent.setAction(broadcastError);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extraStatus, status.name());
        if (null != filename) {
            intent.putExtra(extraFilename, filename);
        }
        if (null != id) {
            intent.putExtra(extraPlaylistId, id);
        }

        broadcastManager.sendBroadcast(intent);
    }
}
