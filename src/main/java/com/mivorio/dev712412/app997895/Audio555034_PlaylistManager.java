/*
 * Runs playlist loading, expanding and saving as queued background work, one intent at a time on
 * the IntentService worker thread, and reports each outcome as a local broadcast. A load reads a
 * file through a PlaylistLoader and, if it is fresh enough, makes it the shared current playlist.
 * An expand builds a new playlist from four string-array resources on top of the current one, then
 * replaces it and may save it. A save writes the current playlist to a file. Each step records a
 * PlaylistStatus in a private preferences file, which the static helpers read so other components
 * can ask what the service is doing, and a CANCEL intent is acted on in onStartCommand by setting
 * flags that the worker checks between steps.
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

public class Audio555034_PlaylistManager extends IntentService
{
    /**
     * Preferences file shared by setStatus, which writes the STATUS key, and readStatus, which
     * reads it; if the two names differ, the static query helpers will only ever see UNKNOWN.
     */
    private static final String SharedPreferencesName = "com.mivorio.dev712412.app997895.Audio555034.PlaylistManager";

    /**
     * Static so the loaded or expanded playlist outlives this service instance, which
     * IntentService stops once its queue is empty; the load, expand and save actions and the
     * static accessors all read or replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing resets it, so once set it stays true for the life of this instance.
     */
    private volatile boolean                cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private          LocalBroadcastManager  broadcaster;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast read it, so setStatus has to run before them.
     */
    private volatile PlaylistStatus         status = PlaylistStatus.UNKNOWN;

    public Audio555034_PlaylistManager()
    {
        super("Audio555034_PlaylistManager");
    }


    /**
     * Builds a LOAD intent with a max age of 0, which loadPlaylist treats as no age limit, so the
     * one-day default in onHandleIntent applies only to intents that omit the extra.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        Intent loadIntent = new Intent("com.mivorio.dev712412.app997895.Audio555034.PlaylistManager.action.LOAD", null, context, Audio555034_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return loadIntent;
    }

    /**
     * Opens the file, rejects it as STALE if a positive max age is exceeded, then reads it, sets
     * FRESH and passes it to AudioService unless cancelled. Returns null on cancel, loader
     * failure, staleness or I/O error. On cancel or loader failure the status stays as the caller
     * set it (LOADING), a missing file sets NOT_FOUND, and any other I/O error sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds)
    {
        // This local only feeds the exception path below; it shadows the field of the same name,
        // which setStatus updates.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        Playlist playlist = null;
        long timeNow;

        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // Taken before open, so time spent opening the file is not counted toward its age.
                timeNow = System.currentTimeMillis();
                loader.open(this, filename);

                if (loader.isCancelled() || loader.hasFailed())
                {
                    return playlist;
                }

                long loaderTime = loader.timestamp;
                long age = timeNow - loaderTime;

                // Example: with a max age of 86400000 and a timestamp 90000000 ms old, age exceeds
                // the limit and the result is STALE; a timestamp later than now gives a negative
                // age and is also STALE. A max age of 0 or less skips this check.
                if ((maxAgeMilliseconds > 0) && ((age < 0) || (age > maxAgeMilliseconds)))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // The playlist is returned even when cancelled; only the AudioService notification
                // is skipped, and onHandleIntent decides what to broadcast.
                if (!cancelled && !loader.isCancelled())
                {
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            // Reached only from the catch blocks, since every path through the try returns.
            setStatus(status);
        }

        return playlist;
    }

    /**
     * Reads the status last committed by setStatus, from any context; an absent key gives UNKNOWN.
     * The stored string has to be a PlaylistStatus constant name for valueOf to accept it.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SharedPreferencesName, 0);

        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }


    public static String getActionPrefix()
    {
        return "com.mivorio.dev712412.app997895.Audio555034.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails with ERROR_SAVING and an error broadcast
     * carrying that filename. Otherwise the method marks SAVING and writes through a loader that
     * wraps the playlist; on success it marks SAVED and broadcasts PLAYLIST_SAVED with the
     * filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the shared loader field, so onDestroy and a CANCEL act on this save loader;
        // onDestroy leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null)
        {
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev712412.app997895.Audio555034.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(intent);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field and persists the name under STATUS; commit writes synchronously, so a
     * readStatus call made after this returns sees the new value.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SharedPreferencesName, 0);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends an ERROR broadcast whose STATUS extra is the current status field, so callers set the
     * failure status first; filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev712412.app997895.Audio555034.PlaylistManager.broadcast.ERROR");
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

        broadcaster.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so any component with a
     * context can query it without a reference to the service.
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled, since every outcome path in onHandleIntent and
        // savePlaylist sends through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // On teardown a running or pending load is marked cancelled, but not while SAVING, so a
        // write in progress is not cut off; an active expansion is always cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isRunning()) || (loader.isPending())))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && ((expander.isRunning()) || (expander.isPending())))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent workIntent)
    {
        // A null work intent is ignored without touching the status.
        if (workIntent == null)
        {
            return;
        }

        final String action = workIntent.getAction();

        if ("com.mivorio.dev712412.app997895.Audio555034.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            final String filename = workIntent.getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME");
            // defaults to one day
            final long   maxAge   = workIntent.getLongExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            if ((filename != null) && (!"".equals(filename)))
            {
                Playlist playlist = loadPlaylist(filename, maxAge);

                // Checked after loading because loadPlaylist returns its result even when
                // cancelled; any of the three cancel signals turns the outcome into
                // CANCELLED_LOADING.
                if ((!cancelled) && ((loader == null) || (!loader.isCancelled()))
                                 && ((expander == null) || (!expander.isCancelled())))
                {
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent intent = new Intent();
                            intent.setAction("com.mivorio.dev712412.app997895.Audio555034.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared current one before
                            // PLAYLIST_LOADED is sent, so receivers can fetch it through
                            // getCurrentPlaylist.
                            currentPlaylist = playlist;
                            intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", filename);
                            intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(intent);
                        }

                        return;
                    }

                    //else nothing was loaded
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev712412.app997895.Audio555034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here status holds whatever loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING after a loader failure.
                    intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS", status.name());
                    intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(intent);
                }
                else
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
            else
            {
                // A null or empty filename fails at once, and no load is attempted.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }
        else if ("com.mivorio.dev712412.app997895.Audio555034.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Local snapshot of the shared playlist, so the whole expansion works on one object
            // even if setCurrentPlaylist replaces the static meanwhile.
            final Playlist currentPlaylist = Audio555034_PlaylistManager.currentPlaylist;

            if (currentPlaylist != null)
            {
                final String  playlistId      = currentPlaylist.id;
                // Each resource id defaults to 0 when its extra is absent; the four arrays go to
                // the expander in the order files, titles, descriptions, track types.
                final int     filesResId      = workIntent.getIntExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID", 0);
                final int     titlesResId     = workIntent.getIntExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int     descriptionsId  = workIntent.getIntExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int     trackTypesResId = workIntent.getIntExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String  newFilename     = workIntent.getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME");
                // Saving needs the flag and a filename other than empty; a null filename passes
                // this test and is then rejected by savePlaylist with ERROR_SAVING.
                final boolean saveNewFile     = workIntent.getBooleanExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) && (!"".equals(newFilename));

                Playlist expandedPlaylist = null;

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                else if (currentPlaylist != null)
                {
                    final Resources res = getResources();

                    if (res != null)
                    {
                        // The expander starts from the current playlist's id and title, and the
                        // lines below copy its description, album, artist and artwork onto it.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                        if (expander != null)
                        {
                            final String[] files         = res.getStringArray(filesResId);
                            final String[] titles        = res.getStringArray(titlesResId);
                            final String[] descriptions  = res.getStringArray(descriptionsId);
                            final String[] trackTypes    = res.getStringArray(trackTypesResId);

                            expander.description = currentPlaylist.description;
                            expander.album = currentPlaylist.album;
                            expander.artist = currentPlaylist.artist;
                            expander.artwork = currentPlaylist.artwork;

                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // here to catch cancels in expander
                if ((expander != null) && (expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the pre-expansion playlist, because the static is
                    // replaced by expandedPlaylist only below.
                    AudioService.onPlaylistExpanded(currentPlaylist);

                    if (expandedPlaylist != null)
                    {
                        Intent intent = new Intent();
                        intent.setAction("com.mivorio.dev712412.app997895.Audio555034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio555034_PlaylistManager.currentPlaylist = expandedPlaylist;
                        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcaster.sendBroadcast(intent);
                    }

                    // The save runs after the EXPANDED broadcast, so a save failure changes the
                    // status to ERROR_SAVING after listeners have already seen the expansion
                    // succeed.
                    if (saveNewFile)
                    {
                        savePlaylist(expandedPlaylist, newFilename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // With no current playlist there is nothing to expand, so the error carries
                // neither a filename nor an id.
                broadcastError(null, null);
            }
        }
        else if ("com.mivorio.dev712412.app997895.Audio555034.PlaylistManager.action.SAVE".equals(action))
        {
            // Saves the shared current playlist; if none has been loaded or set it is null, and
            // savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, workIntent.getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME"));
        }
        else if ("com.mivorio.dev712412.app997895.Audio555034.PlaylistManager.action.CANCEL".equals(action))
        {
            // cancelling is handled in onStartCommand
        }
    }


    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
     * CANCEL takes effect while earlier work is still running instead of waiting behind it. It
     * sets the flag, cancels the current loader and expander, and stops the service; the intent is
     * still passed to super, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev712412.app997895.Audio555034.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
