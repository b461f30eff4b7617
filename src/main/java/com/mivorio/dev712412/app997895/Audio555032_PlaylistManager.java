/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static readers can query progress
 * without a service instance. The most recent loaded or expanded playlist is kept in a static
 * field that expand and save read, so a successful load must come before either of them. A cancel
 * intent is caught in onStartCommand, before the queue, and only raises flags that the worker
 * checks once the current step returns.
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

public class Audio555032_PlaylistManager extends IntentService
{
    /**
     * Builds the action and broadcast names below, so every action and broadcast string shares
     * this prefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev712412.app997895.Audio555032.PlaylistManager.";
    static final String PREFS_NAME = "com.mivorio.dev712412.app997895.Audio555032.PlaylistManager";
    static final String PREF_STATUS = "STATUS";

    static private final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * This prefix omits the Audio555032 segment that ACTION_PREFIX has, so extras and actions do
     * not share one namespace.
     */
    static final String EXTRA_PREFIX = "com.mivorio.dev712412.app997895.PlaylistManager.extra.";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }

//
// Actions
//
    static private final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static private final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static private final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static private final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static Intent createLoadIntent(Context context, String playlistFilename)
    {
        // An explicit component plus an action routes the intent to onHandleIntent, which
        // dispatches on the action string.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio555032_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // Zero overrides the one-day default that onHandleIntent uses when this extra is absent;
        // loadPlaylist treats any value of zero or less as accepting a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);	// No maximum age
        return intent;
    }

    //
// Methods
//	
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
        {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    //
// Variables
//
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives each service instance; load and expand replace it, and save writes
     * whatever it holds.
     */
    private static Playlist loadedPlaylist = null;
    static Playlist getCurrentPlaylist() { return loadedPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    /**
     * Volatile fields here are written on the main thread by onStartCommand or onDestroy and read
     * on the worker thread, or the reverse.
     */
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    private LocalBroadcastManager broadcastManager;

    //
// Constructor
//	
    public Audio555032_PlaylistManager()
    {
        super("Audio555032_PlaylistManager");
    }

    //
// Methods
//	
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While a save is in progress the loader is left alone, because during a save playlistLoader
     * holds the writer created in savePlaylist; marking it cancelled there could break the save.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before IntentService queues the intent, so a cancel can reach an
     * operation that is still running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                // Flag the running operations for cancellation.
                if (playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Marked for cancellation
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();   // Marked for cancellation
                }

                // The cancel intent still goes through super and is queued, which is why
                // onHandleIntent ignores ACTION_CANCEL.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            String filename;
            String playlistId;
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                playlistId = null;
                // The default of 86400000 ms is 24 × 60 × 60 × 1000, one day, used only when the
                // caller did not set the extra.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // The cancel check comes before the null check, so a playlist that did load is
                    // discarded and reported as CANCELLED_LOADING if cancellation arrived
                    // meanwhile.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, playlistId);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            // Successfully loaded the playlist
                            if (playlist != null)
                            {
                                Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast is sent, so
                                // receivers calling getCurrentPlaylist see the new one.
                                loadedPlaylist = playlist;
                                localIntent.putExtra(EXTRA_FILENAME, filename);
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }
                        }
                        else
                        {
                            // Failed to load the playlist - playlist == null
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // By now loadPlaylist has left the reason in status: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING if the loader reported failure or
                            // cancellation after open.
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                }
                else
                {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, playlistId);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                String playlistIdToSave = null;
                if (playlist != null)
                {
                    playlistIdToSave = playlist.id;

                    // Each resource id defaults to 0 when its extra is absent; all four arrays are
                    // read in order and passed together to expand.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The save flag survives only when the filename is non-empty; "".equals(null)
                    // is false, so a null filename with the flag set still reaches savePlaylist,
                    // which then broadcasts ERROR_SAVING.
                    boolean saveAfterExpanding =
                            (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander is kept in the field before expanding so onStartCommand
                            // and onDestroy can cancel it mid-run.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Playlist-level fields are copied from the loaded playlist, so
                                // only the track list comes from the resources.
                                playlistExpander.description = playlist.description;
                                playlistExpander.album = playlist.album;
                                playlistExpander.artist = playlist.artist;
                                playlistExpander.artwork = playlist.artwork;

                                // Get detailed version of the expanded playlist:
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // An expander cancelled during expand takes priority over any result it
                    // returned.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else
                    {
                        if (expandedPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The service is notified with the playlist as it was before
                            // expansion, not with expandedPlaylist.
                            AudioService.onPlaylistExpanded(playlist);
                            // Successfully expanded the playlist and get the expanded playlist
                            if (expandedPlaylist != null)
                            {
                                Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the loaded one before any save,
                                // so savePlaylist writes the expanded version and a later save
                                // action writes it too.
                                loadedPlaylist = expandedPlaylist;
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }
                            if (saveAfterExpanding)
                            {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlist.id);
                        }
                    }
                }
                else
                {
                    // Reached only when nothing has been loaded, so playlistIdToSave is still null
                    // here and the error carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistIdToSave);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds; with nothing loaded, or a null or empty
                // filename, savePlaylist broadcasts ERROR_SAVING.
                savePlaylist(
                        loadedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // This is handled by onStartCommand() . There is no need for code 
                // here.
                return;
            }
        }
    }

    /**
     * Updates the in-memory field that broadcasts report and the persisted copy that readStatus
     * reads in other components.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so by the time a broadcast goes out, readStatus
                // already returns the new status.
                editor.commit();
            }
        }
    }

    /**
     * Returns the playlist only when the file opens, the loader is neither cancelled nor failed,
     * and the age check passes; every other path returns null with status set to the reason.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before open, so time spent opening the file does not count
                // toward the playlist's age.
                long millisNow = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    long millisAge = millisNow - playlistLoader.timestamp;
                    // A maximum age of zero or less accepts a playlist of any age
                    if (maxAgeMilliseconds <= 0 || (millisAge >= 0 && millisAge <= maxAgeMilliseconds))
                    {
                        playlist = playlistLoader.readPlaylist(this);        // Use the playlist
                        setStatus(PlaylistStatus.FRESH);
                        // The status is FRESH before this check, so a cancel arriving here skips
                        // only the service notification; onHandleIntent then reports the
                        // cancellation.
                        if (!cancelled && !playlistLoader.isCancelled())
                        {
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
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
     * Success returns early after broadcasting SAVED; a null playlist, a null or empty filename,
     * or an IOException all fall through to the ERROR_SAVING report at the end.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistLoader means cancel and onDestroy now act on this writer;
            // onDestroy skips it because status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
            {
                return;
            }
            try
            {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(localIntent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends the status field as it stands, so each caller sets the error or cancellation status
     * first; null filename or id extras are left out rather than sent as null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // Report the current status as an error
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }
}
