/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. A load reads a playlist file through a
 * PlaylistLoader, can reject a file older than a max age, and stores the result in a static field.
 * Expand builds a fuller playlist from that field and four string-array resources, and can then
 * run a save, which writes the field's playlist to a file. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, which the static helpers read. A cancel request
 * is handled in onStartCommand on the main thread: it sets a flag and cancels the current loader
 * and expander, and the worker checks these afterwards.
 */
package com.mivorio.dev712412.app997895;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio555019_PlaylistManager extends IntentService {

    /**
     * Request actions handled by onHandleIntent; ACTION_CANCEL takes effect in onStartCommand on
     * the main thread instead of waiting in the queue.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev712412.app997895"
            + ".Audio555019.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev712412.app997895"
            + ".Audio555019.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev712412.app997895"
            + ".Audio555019.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev712412.app997895"
            + ".Audio555019.PlaylistManager.action.CANCEL";

    /**
     * Name of the private SharedPreferences file that mirrors the status under STATUS_KEY, so the
     * static helpers can read the state without a service instance.
     */
    private static final String PREFS_NAME = "com.mivorio.dev712412.app997895"
            + ".Audio555019.PlaylistManager";

    /**
     * Extras naming the string-array resources used by ACTION_EXPAND; any id left out reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app997895"
            + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app997895"
            + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app997895"
            + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app997895"
            + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Boolean extra for ACTION_EXPAND; when it is true and the filename extra is not empty, the
     * expanded playlist is then saved to that file.
     */
    private static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app997895"
            + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app997895"
            + ".PlaylistManager.extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app997895"
            + ".PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Long extra for ACTION_LOAD; 0 or less accepts a file of any age, and onHandleIntent uses one
     * day when the extra is absent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app997895"
            + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = "com.mivorio.dev712412.app997895"
            + ".PlaylistManager.extra.STATUS";

    private static final String STATUS_KEY = "STATUS";

    /**
     * Local broadcast actions for results; each ERROR broadcast carries the current status name in
     * EXTRA_STATUS.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app997895"
            + ".Audio555019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev712412.app997895"
            + ".Audio555019.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app997895"
            + ".Audio555019.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev712412.app997895"
            + ".Audio555019.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ACTION_ERROR = "com.mivorio.dev712412.app997895"
            + ".Audio555019.PlaylistManager.broadcast.ERROR";

    /**
     * Playlist shared by all requests and by the static accessors. A successful load or expand
     * sets it, and expand and save read it. Being static, it outlives each service instance.
     */
    private static Playlist loadedPlaylist;

    /**
     * Written on the worker thread and read by onDestroy on the main thread; setStatus updates it
     * together with the stored copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // ===================================================================
    // Intent (service request) Factory Methods
    // ===================================================================

    static Intent createLoadIntent(Context context, String filename) {

        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audio555019_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check in loadPlaylist and overrides the one-day default that
        // onHandleIntent applies when this extra is absent.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    // =======================================================================
    // Helper Methods
    // =======================================================================

    /**
     * Attempts to load the specified playlist
     * @param maxAge
     *            The maximum age, in milliseconds, that the stored playlist
     *            may have in order to be considered up-to-date and eligible
     *            for loading. Values of 0 or less accept any age.
     *
     * @param filename
     *            Name of the file containing the playlist data
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        // This local hides the static field, which is left alone here; onHandleIntent stores the
        // result into it.
        Playlist loadedPlaylist = null;

        // Each load replaces the loader field, so onStartCommand and onDestroy cancel the current
        // loader.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {

                // Taken before open, so the age is measured from the start of this request.
                final long START_TIME = System.currentTimeMillis();

                loader.open(this, filename);

                // Don't proceed with loading the playlist
                // if bad things have happened
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Returns without changing status. The caller's cancellation check, or its
                    // NOT_LOADED broadcast, then reports the outcome.
                    return null;
                }

                final long MOD_TIME = loader.timestamp;
                final long AGE = START_TIME - MOD_TIME;

                // With maxAge 86,400,000 and a file stamped 100,000,000 ms before START_TIME, AGE
                // exceeds maxAge and the file is refused as STALE. A negative AGE, meaning a
                // timestamp later than START_TIME, is STALE too. A maxAge of 0 skips both tests.
                if ((maxAge > 0) && ((AGE < 0) || (AGE > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                loadedPlaylist = loader.readPlaylist(
                        this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService is not notified of a load that was cancelled.
                if (!cancelled && !loader.isCancelled()) {
                    // Only called when neither the service-wide flag nor the loader shows a
                    // cancel; the status is already FRESH either way.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }

            } catch (FileNotFoundException fileNotFoundException) {

                // A missing file is reported as NOT_FOUND, kept apart from other read errors, and
                // the method returns null.
                loadedPlaylist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {

                e.printStackTrace();
                loadedPlaylist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {

        // Reads the same preferences file that setStatus writes, so any context in the app sees
        // the state the service last committed.
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        if (sharedPreferences != null) {

            if (sharedPreferences.contains(STATUS_KEY)) {

                // The stored string is an enum name written by setStatus, so valueOf maps it back;
                // the default here is not used, because contains was checked first.
                status = PlaylistStatus.valueOf(
                        sharedPreferences.getString(STATUS_KEY,
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Each ACTION_ request and broadcast name in this class begins with this string.
     */
    public static String getActionPrefix() {

        return "com.mivorio.dev712412.app997895.Audio555019.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that a later ACTION_SAVE or ACTION_EXPAND request will read.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Attempts to save the specified Playlist to a file having the
     * specified name
     *
     * @param playlist
     *            The Playlist to be saved
     *
     * @param filename
     *            The name of the file to be written
     *
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
        // broadcast.
        if ((playlist != null) && (filename != null) && (!filename.equals(""))) {

            setStatus(PlaylistStatus.SAVING);
            // A loader wrapped around the playlist does the writing. Keeping it in the field
            // exposes it to cancellation, although onDestroy leaves it alone while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {

                try {

                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                    broadcastIntent
                            .addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    // The return skips the error path below; only an IOException from save falls
                    // through to it.
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);

        if (sharedPreferences != null) {

            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {

                editor.putString(STATUS_KEY, status.name());
                // commit writes synchronously, so readStatus called from another component sees
                // the new state as soon as this returns.
                editor.commit();
            }

        }

    }

    private void broadcastError(String filename,
                                String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before this call, such as ERROR_SAVING or
        // CANCELLED_EXPANDING, which tells receivers what failed.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        // The filename and the playlist id are optional; each is added only when it is known.
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);

        return;
    }

    static Playlist getLoadedPlaylist() {

        return loadedPlaylist;
    }

    public Audio555019_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio555019_PlaylistManager");
    }

    /**
     * The worker thread sets these, and onStartCommand and onDestroy read them on the main thread,
     * so both are volatile.
     */
    private volatile Playlist.PlaylistExpander expander;

    private volatile Playlist.PlaylistLoader loader;

    private LocalBroadcastManager broadcaster;

    /**
     * Set by ACTION_CANCEL in onStartCommand; the load and expand paths check it after their long
     * steps.
     */
    private volatile boolean cancelled;

    /**
     * These helpers read the persisted status rather than a running instance, so they work from
     * any context.
     */
    static boolean isExpanding(ContextWrapper context) {

        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every result path broadcasts through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancel loading or expanding
        if (status != PlaylistStatus.SAVING) {

            // The loader is cancelled only when the status is not SAVING, so a save in progress
            // can finish; the expander below is cancelled whatever the status.
            if (loader != null) {

                if (loader.isPending() || loader.isRunning()) {

                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {

            if (expander.isPending() || expander.isRunning()) {

                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String action;
        Intent broadcastIntent;

        if (intent != null) {

            action = intent.getAction();

            // IntentService delivers intents one at a time on its worker thread, so load, expand
            // and save requests never overlap.
            if (ACTION_LOAD.equals(action)) {

                Playlist loadedPlaylist = null;

                setStatus(PlaylistStatus.LOADING);

                final String FILENAME = intent
                        .getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing; createLoadIntent
                // always sets 0.
                final long MAX_AGE = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename ends the request at once with ERROR_LOADING.
                if ((FILENAME == null) || FILENAME.equals("")) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(FILENAME, null);
                    return;
                }
                loadedPlaylist = loadPlaylist(
                        FILENAME, MAX_AGE);

                // Don't report result if cancelled
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    // The cancel check comes after loading, so even a successful read is discarded
                    // and reported as an error with CANCELLED_LOADING.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(FILENAME, null);
                    return;
                }

                if (loadedPlaylist != null) {

                    if (loadedPlaylist != null) {

                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The class name is needed because the local variable hides the static
                        // field. The field is set before the broadcast, so receivers that call
                        // getLoadedPlaylist see the new playlist.
                        Audio555019_PlaylistManager.loadedPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(
                                EXTRA_FILENAME, FILENAME);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                loadedPlaylist.id);

                        broadcaster.sendBroadcast(broadcastIntent);

                    }
                    return;
                } else {

                    // On a null result the status holds the reason, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, and it is sent in EXTRA_STATUS.
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(
                            EXTRA_STATUS, status.name());

                    broadcastIntent.putExtra(
                            EXTRA_FILENAME, FILENAME);

                    broadcaster.sendBroadcast(broadcastIntent);

                    return;
                }

            } else if (ACTION_EXPAND.equals(action)) {

                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String filename;
                boolean saveAfterExpanding;

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the playlist left by an earlier load or expand; if there
                // is none, the request ends with ERROR_EXPANDING and no ids.
                Playlist collapsedPlaylist = loadedPlaylist;
                Playlist expandedPlaylist = null;

                if (collapsedPlaylist != null) {


                    String collapsedPlaylistId = collapsedPlaylist.id;

                    // Missing ids default to 0, so callers must pass all four array ids, since
                    // getStringArray needs a real resource.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty. A null filename
                    // still passes this test and then fails in savePlaylist with ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename)) && (intent
                            .getBooleanExtra(SAVE_AFTER_EXPANDING, false));

                    // Exits early for a cancel that arrived before expansion started.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                collapsedPlaylist.id);
                        expandedPlaylist = null;
                        return;

                    } else if (collapsedPlaylist != null) {

                        Resources resources = getResources();

                        if (resources != null) {

                            expander = new Playlist.PlaylistExpander(
                                    collapsedPlaylist.id,
                                    collapsedPlaylist.title);

                            if (expander != null) {

                                String files[] = resources
                                        .getStringArray(filesResId);
                                String titles[] = resources
                                        .getStringArray(titlesResId);
                                String descriptions[] = resources
                                        .getStringArray(descriptionsResId);
                                String trackTypes[] = resources
                                        .getStringArray(trackTypesResId);

                                // Carry over the state of the collapsed playlist
                                expander.shuffleMode = collapsedPlaylist.shuffleMode;
                                // The expanded list keeps the collapsed one's shuffle mode,
                                // description, author and current index.
                                expander.description = collapsedPlaylist.description;
                                expander.currentIndex = collapsedPlaylist.getCurrentIndex();
                                expander.author = collapsedPlaylist.author;

                                expandedPlaylist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked after expand returns, because onStartCommand or onDestroy may cancel
                    // the expander from the main thread while it runs.
                    if ((expander != null) && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                collapsedPlaylistId);
                        return;
                    }

                    if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(collapsedPlaylist);

                        if (expandedPlaylist != null) {

                            broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist before broadcasting, so receivers and a
                            // following save see the expanded version.
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);

                            broadcaster.sendBroadcast(broadcastIntent);

                        }
                        // The save runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then to SAVED or ERROR_SAVING, each with its own broadcast.
                        if (saveAfterExpanding) {

                            savePlaylist(expandedPlaylist, filename);
                        }
                        return;
                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,
                                collapsedPlaylistId);
                        return;
                    }
                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {

                // If loadedPlaylist is null, savePlaylist reports ERROR_SAVING with the requested
                // filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        loadedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if ((intent != null)
                && ACTION_CANCEL.equals(intent.getAction())) {

            // onStartCommand runs on the main thread as soon as the intent arrives, unlike
            // onHandleIntent, which would wait behind the running request. That lets the flag and
            // the direct cancels reach work already in progress.
            cancelled = true;

            if (loader != null) {

                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {

                expander.cancel();
            }
            // The cancel intent is still passed to super below and queued, and onHandleIntent does
            // nothing with it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
