/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * picking the branch from the intent action in onHandleIntent. Each step records a PlaylistStatus
 * in a field and in shared preferences through setStatus, so the static helpers such as isLoading
 * can query progress from other components via readStatus. Outcomes go out as local broadcasts
 * whose extras carry the filename, playlist id or status name. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which the EXPAND and SAVE branches read. A CANCEL action is
 * handled in onStartCommand on the main thread; it sets the cancelled flag and cancels the active
 * loader or builder, which is why those fields are volatile.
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
public class Audio555027_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared by every instance of the service. It is set after a successful load
     * or expand and read by the EXPAND and SAVE branches, so expanding or saving before any load
     * ends in the error path.
     */
    static private Playlist currentPlaylist = null;

    /**
     * This is the status last set by this instance, and broadcasts report it by name. Other
     * components see the persisted copy through readStatus. It is volatile because onDestroy reads
     * it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader of the most recent load or save, so that onStartCommand and onDestroy can
     * mark it cancelled from the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the expander of the most recent EXPAND request. It is checked both in the EXPAND
     * branch and in the LOAD branch's cancellation test.
     */
    private volatile Playlist.PlaylistExpander builder;

    /**
     * Assigned in onCreate, before any request reaches onHandleIntent. Every broadcast this
     * service sends goes through it and stays within the app process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Set only by a CANCEL action and never cleared here. After a cancel, later LOAD and EXPAND
     * requests handled by the same instance take their cancelled branches.
     */
    private volatile boolean cancelled;

    /**
     * An intent that can be used to load a {@link Playlist} regardless of its
     * age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Sets a maximum age of 0, which loadPlaylist treats as "no limit", so the file is read
        // whatever its timestamp. When this extra is absent, onHandleIntent falls back to one day.
        Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555027.PlaylistManager.action.LOAD", null,
                context, Audio555027_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", filename);

        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * @return The action prefix used for playlist actions.
     */
    public static String getActionPrefix() {
        // Matches the leading part of this service's action and broadcast action strings.
        return "com.mivorio.dev712412.app997895.Audio555027.PlaylistManager.";
    }

    /**
     * The status is stored in this private preferences file, as the enum constant's name under the
     * key "STATUS".
     */
    private static final String PREFERENCE_NAME = "com.mivorio.dev712412.app997895.Audio555027.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Reads the status value stored in the preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when the preferences file lacks the key. If the stored string names no
        // constant, valueOf throws IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(
                PREFERENCE_NAME, 0);

        if (preferences != null && preferences.contains(PREFERENCE_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(
                    PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Returns the static playlist set by the LOAD and EXPAND branches, or by setCurrentPlaylist;
     * it is null until one of them runs.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // EXPANDING counts as loading. isSaving also counts EXPANDING, so both helpers return true
        // while an expansion is under way.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Writes with commit, which is synchronous. A readStatus call made after setStatus returns
     * therefore sees the new value. Mode 0 is MODE_PRIVATE.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(PREFERENCE_NAME,
                0);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, status.name());

                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra carries whatever status was set just before this call, for example
     * ERROR_SAVING or CANCELLED_LOADING. The filename and id extras are left out when null, so
     * receivers must allow for them being missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev712412.app997895.Audio555027.PlaylistManager.broadcast.ERROR");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME",
                    filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * The system needs this no-argument constructor to create the service; the string names the
     * worker thread.
     */
    public Audio555027_PlaylistManager() {
        super("Audio555027_PlaylistManager");
    }

    /**
     * Loads a {@link Playlist} from local storage.
     * @return null if the playlist was cancelled, is too old, or could not be
     *         loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // The result stays null on every path except an in-age, successful read, and the caller
        // tells the reasons apart by the status set here.
        Playlist playlist = null;

        // Replacing the field lets a CANCEL arriving during open or readPlaylist reach this
        // loader.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            long currentTime = System.currentTimeMillis();

            try {
                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // The age is the current time minus the loader's timestamp. Example: with the
                    // one-day default of 86,400,000 ms and a timestamp two hours old, the age is
                    // 7,200,000 ms, so the playlist is read. A timestamp in the future gives a
                    // negative age and counts as STALE.
                    long lastModified = currentTime - loader.timestamp;

                    if ((maxAgeMilliSecs <= 0)
                            || ((lastModified >= 0) && (lastModified <= maxAgeMilliSecs))) {
                        playlist = loader.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist only if neither the service nor
                        // the loader was cancelled during the read. The playlist is still returned
                        // either way, and onHandleIntent repeats the cancellation check.
                        if (!cancelled && !loader.isCancelled()) {
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    // When the loader is cancelled or has failed without throwing, the status is
                    // left at LOADING, as set by onHandleIntent.
                    playlist = null;
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass of it and Java rejects a subclass catch that follows its
                // superclass.
                playlist = null;

                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                playlist = null;

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise it falls straight through to
     * the error broadcast at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a CANCEL or onDestroy now sees the saving loader.
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                // Sends a broadcast intent that indicates the saving was
                // a success.

                Intent intent = new Intent();

                intent.setAction("com.mivorio.dev712412.app997895.Audio555027.PlaylistManager.broadcast.PLAYLIST_SAVED");

                intent.addCategory(Intent.CATEGORY_DEFAULT);

                intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", filename);

                broadcaster.sendBroadcast(intent);

                // Returning here skips the shared error path below, which only a failed
                // precondition or an IOException reaches.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Since an exception happened or the saving failed, sends a broadcast
        // intent that indicates the error that occurred.

        setStatus(PlaylistStatus.ERROR_SAVING);

        // The filename may be null when the SAVE intent carried none, in which case the error
        // broadcast has no FILENAME extra.
        broadcastError(filename, null);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic. So,
     * if this code takes a long time, it will hold up other requests to the
     * same IntentService, but it will not hold up anything else. When all
     * requests have been handled, the IntentService stops itself, so you should
     * not call {@link #stopSelf}.
     * 
     * @param intent
     *            The value passed to
     *            {@link android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev712412.app997895.Audio555027.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the filename check, so isLoading returns true for
                // the whole request, even when it ends in ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent
                        .getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME");
                // Defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, when the extra is
                // absent. createLoadIntent passes 0 to disable the age check.
                long maxAgeMilliSecs = intent
                        .getLongExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                (long) (24L * 60 * 60 * 1000));

                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation is checked after loading finishes. The builder tested here may
                    // be left from an earlier EXPAND request in this instance, and a cancelled one
                    // also makes this load report CANCELLED_LOADING.
                    if (cancelled
                            || ((loader != null) && loader.isCancelled())
                            || ((builder != null) && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // Sends a broadcast intent that indicates the
                            // playlist was loaded.

                            if (playlist != null) {
                                Intent newIntent = new Intent();

                                newIntent
                                        .setAction("com.mivorio.dev712412.app997895.Audio555027.PlaylistManager.broadcast.PLAYLIST_LOADED");

                                newIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);

                                // The playlist is stored before the broadcast is sent, so
                                // receivers that call getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;

                                newIntent
                                        .putExtra(
                                                "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME",
                                                filename);

                                newIntent
                                        .putExtra(
                                                "com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID",
                                                playlist.id);
                                broadcaster.sendBroadcast(
                                        newIntent);
                            }
                        } else {
                            // Sends a broadcast intent that indicates the
                            // playlist was not loaded.

                            Intent newIntent = new Intent();

                            newIntent
                                    .setAction("com.mivorio.dev712412.app997895.Audio555027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

                            newIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);

                            // The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING
                            // from loadPlaylist, or LOADING when the loader was cancelled or
                            // failed without throwing.
                            newIntent.putExtra(
                                    "com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS",
                                    status.name());

                            newIntent.putExtra(
                                    "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", filename);

                            broadcaster.sendBroadcast(
                                    newIntent);
                        }
                    }
                } else {
                    // Reached when the FILENAME extra is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev712412.app997895.Audio555027.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING is persisted first, so isLoading and isSaving both report true until a
                // final status replaces it.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist != null) {
                    Playlist playlist = null;
                    final String playlistId = currentPlaylist.id;

                    // Each of the four array resource ids defaults to 0 when absent, so callers
                    // have to supply all of them for the getStringArray calls below.
                    final int filesResId = intent.getIntExtra(
                            "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent
                            .getIntExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra(
                            "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a missing filename with the save flag set still
                    // asks for a save. savePlaylist then rejects the null name and broadcasts
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent
                            .getBooleanExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false));

                    // A cancel that arrived before expansion started stops the request here. The
                    // return skips the save as well.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();

                        if (resources != null) {
                            builder = new Playlist.PlaylistExpander(
                                    currentPlaylist.id, currentPlaylist.title);

                            if (builder != null) {
                                String[] files = resources
                                        .getStringArray(filesResId);
                                String[] titles = resources
                                        .getStringArray(titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);

                                // Copies the current playlist's metadata onto the expander so the
                                // built playlist keeps it alongside the expanded tracks from the
                                // four parallel resource arrays.
                                builder.name = currentPlaylist.title;
                                builder.author = currentPlaylist.author;
                                builder.description = currentPlaylist.description;
                                builder.artwork = currentPlaylist.artwork;

                                playlist = builder
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // This catches a cancel delivered by onStartCommand or onDestroy while expand
                    // or build was running.
                    if ((builder != null) && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the local variable, which is the playlist as
                            // it was before expansion. The static field is switched to the
                            // expanded playlist just below.
                            AudioService.onPlaylistExpanded(currentPlaylist);

                            // Sends a broadcast intent that indicates the
                            // playlist was expanded.

                            if (playlist != null) {
                                Intent newIntent = new Intent();

                                newIntent
                                        .setAction("com.mivorio.dev712412.app997895.Audio555027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

                                newIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);

                                Audio555027_PlaylistManager.currentPlaylist = playlist;

                                newIntent
                                        .putExtra(
                                                "com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID",
                                                playlist.id);

                                broadcaster.sendBroadcast(
                                        newIntent);
                            }

                            // The save runs after the EXPANDED broadcast. savePlaylist sets SAVING
                            // and then SAVED or ERROR_SAVING, so the persisted final status is the
                            // save result, not EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev712412.app997895.Audio555027.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself. A null current playlist or filename ends
                // in ERROR_SAVING and an error broadcast.
                setStatus(PlaylistStatus.SAVING);

                final Playlist currentPlaylist = getCurrentPlaylist();

                final String filename = intent.getStringExtra(
                        "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME");

                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread, so this takes effect while the worker thread
            // is still inside a request. Marking the loader state and cancelling the builder lets
            // their isCancelled checks fail the running step.
            if ("com.mivorio.dev712412.app997895.Audio555027.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (builder != null) {
                    builder.cancel();
                }

                stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent, which has no branch for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is still running or pending is marked cancelled, unless the status is
        // SAVING, in which case the save is left to finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // A running or pending expander is cancelled so that an expansion cut short here ends with
        // a cancelled builder.
        if ((builder != null) && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
 
        super.onDestroy();
    }
}
