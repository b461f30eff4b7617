/*
 * Runs playlist requests one at a time on the IntentService worker thread, choosing in
 * onHandleIntent between loading a playlist file, expanding the current playlist from string-array
 * resources, and saving it. Each stage is written both to the volatile status field and to a
 * private SharedPreferences entry "STATUS", so the static helpers such as getStatus and
 * isExpanding can query progress from other components without a service instance. The static
 * currentPlaylist links the actions: LOAD sets it, EXPAND reads it as its base and replaces it,
 * and SAVE writes it out. Outcomes go out as local broadcasts, and a CANCEL intent caught in
 * onStartCommand flags the running loader or expander from the main thread.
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
public class Audio555014_PlaylistManager extends IntentService {

    /**
     * Returns the prefix that the action and broadcast strings below start with; the extra keys
     * use a shorter prefix without the Audio555014 segment.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev712412.app997895.Audio555014.PlaylistManager.";
    }

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy, on the
     * main thread, read it and mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Volatile for the same reason as loader; it keeps the last expander, so a cancelled one from
     * an earlier EXPAND still makes a later LOAD report cancellation.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Obtained in onCreate, which must run before any broadcast is sent.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the persisted status; broadcastError reports it, and onDestroy checks it
     * for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent; once set, later LOAD and EXPAND requests on this instance end
     * as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives any one service instance and is what getCurrentPlaylist returns to
     * other components.
     */
    private static Playlist currentPlaylist;

    public Audio555014_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio555014_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel loading (unless we're saving) and expanding
        if (status != PlaylistStatus.SAVING)
        {
            // Only a pending or running loader is touched, so the state of a finished one is kept.
            if ((loader != null) && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread, so a CANCEL handled here reaches a LOAD or
        // EXPAND that is still running on the worker thread instead of waiting behind it in the
        // queue.
        if ((intent != null) &&
            "com.mivorio.dev712412.app997895.Audio555014.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            // Cancel the process
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // Stopping the service also triggers onDestroy, which cancels any loader or expander
            // still pending or running.
            stopSelf();
        }
        // A CANCEL intent is still queued by super, but onHandleIntent has no branch for it, so it
        // does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns UNKNOWN when no status has been stored; the stored string must be a PlaylistStatus
     * constant name, as setStatus writes it, or Enum.valueOf throws.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
            context.getSharedPreferences("com.mivorio.dev712412.app997895.Audio555014.PlaylistManager",
                                         Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS"))
        {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS",
                                                            PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Updates the field first so broadcasts read the new value, then persists it for getStatus
     * callers.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev712412.app997895.Audio555014.PlaylistManager",
                                                       Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call right after this returns the
                // new status.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * True for both in-progress stages that start from onHandleIntent, e.g. LOADING right after a
     * LOAD intent starts.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * The status extra lets receivers tell which step failed; filename and playlist id are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev712412.app997895.Audio555014.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist playlist,
                              String filename)
    {
        boolean saved = false;

        // A null playlist or a null or empty filename skips saving and ends in ERROR_SAVING below.
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Assigned to the field so onStartCommand and onDestroy can reach it; onDestroy leaves
            // it running while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev712412.app997895.Audio555014.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                return;
            }
        }

        // saved stays false both for invalid arguments and for an IOException from save.
        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns null when the file is missing, unreadable, cancelled, failed or stale; the status
     * left behind names the cause, and stays LOADING when open ends cancelled or failed without
     * throwing.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Age is measured from a time taken before the file is opened.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    boolean tooOld = false;
                    // A max age of 0 or less turns off the staleness check; for example, with one
                    // day (86,400,000 ms) a timestamp 90,000,000 ms old gives STALE, and a
                    // timestamp in the future (negative age) does too.
                    if (maxAgeMillisecs > 0)
                    {
                        long age = now - loader.timestamp;
                        if ((age < 0) || (age > maxAgeMillisecs))
                        {
                            tooOld = true;
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                    if (!tooOld)
                    {
                        playlist = loader.readPlaylist(this);

                        // FRESH is set even if a cancel arrives during the read; onHandleIntent
                        // then still reports CANCELLED_LOADING.
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told only when no cancel has arrived, though the
                        // playlist is still returned.
                        if (!cancelled && !loader.isCancelled())
                        {
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                }
            }
            catch (FileNotFoundException ffe)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Creates an intent that makes this service load the given playlist file,
     * whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context,
                                   String filename)
    {
        // An explicit 0 is needed because onHandleIntent defaults a missing max age to one day.
        Intent result = new Intent("com.mivorio.dev712412.app997895.Audio555014.PlaylistManager.action.LOAD", null, context,
                                   Audio555014_PlaylistManager.class);
        result.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    /**
     * Runs on the worker thread, so one LOAD, EXPAND or SAVE finishes before the next queued
     * intent starts.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev712412.app997895.Audio555014.PlaylistManager.action.LOAD".equals(action))
            {
                // Persisted before the extras are read, so isLoadingOrExpanding reports true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                final long maxAge = intent.getLongExtra(
                    "com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename != null) && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checked after loading; any cancel flag wins over a loaded playlist.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.mivorio.dev712412.app997895.Audio555014.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast, so receivers that call
                                // getCurrentPlaylist see the new playlist; it is replaced only on
                                // success.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", filename);
                                loadedIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        }
                        else
                        {
                            // The status extra carries the reason, such as STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.mivorio.dev712412.app997895.Audio555014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.mivorio.dev712412.app997895.Audio555014.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // The four resource ids default to 0, which getStringArray rejects with
                // Resources.NotFoundException, so each must be supplied.
                final int filesResId = intent.getIntExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID",
                                                          0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID",
                                                           0);
                final int descriptionsResId = intent.getIntExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                                                 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                                               0);
                final String saveFilename = intent.getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                                    false);
                // Saving needs the flag and a non-empty name; a null name with the flag set gets
                // past this and then ends in ERROR_SAVING inside savePlaylist.
                if (("".equals(saveFilename)) || !saveAfterExpanding)
                {
                    saveAfterExpanding = false;
                }
                Playlist playlist = null;

                // Reads the shared static once; with no current playlist the request ends in
                // ERROR_EXPANDING with neither filename nor id.
                Playlist previousPlaylist = currentPlaylist;

                if (previousPlaylist != null)
                {
                    // A CANCEL that arrived before this request makes it fail at once, before any
                    // resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, previousPlaylist.id);
                        return;
                    }
                    else if (previousPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander takes id and title from the base playlist, and the
                            // lines below copy its shuffle, repeat, description and author, so the
                            // expanded playlist keeps them.
                            expander = new Playlist.PlaylistExpander(previousPlaylist.id, previousPlaylist.title);
                            if (expander != null)
                            {
                                String[] items = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.shuffleMode = previousPlaylist.shuffleMode;
                                expander.description = previousPlaylist.description;
                                expander.repeatMode = previousPlaylist.repeatMode;
                                expander.author = previousPlaylist.author;

                                playlist = expander.expand(items, titles, descriptions,
                                                           trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expand is reported with the base playlist's id.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, previousPlaylist.id);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the base playlist here, and currentPlaylist
                            // then switches to the expanded one before the broadcast.
                            AudioService.onPlaylistExpanded(previousPlaylist);
                            if (playlist != null)
                            {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction("com.mivorio.dev712412.app997895.Audio555014.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                expandedIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }
                            // Saving moves the status on from EXPANDED to SAVED or ERROR_SAVING,
                            // so the persisted status ends on the save's outcome.
                            if (saveAfterExpanding)
                            {
                                savePlaylist(playlist, saveFilename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, previousPlaylist.id);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev712412.app997895.Audio555014.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist, savePlaylist sets ERROR_SAVING and broadcasts an
                // error.
                savePlaylist(currentPlaylist,
                             intent.getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME"));
            }
        }
    }
}
