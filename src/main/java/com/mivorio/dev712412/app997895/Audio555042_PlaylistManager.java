/*
 * IntentService that loads, expands and saves a playlist on its worker thread, handling one intent
 * at a time. setStatus writes each step's status to a volatile field and to SharedPreferences
 * under "STATUS", so the static isLoading/isExpanding/isSaving helpers can read progress without a
 * service instance. Results go out as local broadcasts for loaded, not loaded, expanded, saved and
 * error. The playlist is kept in a static field that EXPAND and SAVE work on, so a LOAD or
 * setLoadedPlaylist has to come first. CANCEL is acted on in onStartCommand by cancelling the
 * loader or expander that is running.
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

public class Audio555042_PlaylistManager extends IntentService {

    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty; LOAD and EXPAND replace it, while EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and reach these while
     * the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Also sent as the STATUS extra in error and not-loaded broadcasts, so it has to be set before
     * those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set by a CANCEL intent; nothing here clears it, so it stays set for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    public Audio555042_PlaylistManager() {
        super("Audio555042_PlaylistManager");
    }

    /**
     * Without its trailing dot this prefix is also the SharedPreferences file name used by
     * readStatus and setStatus.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev712412.app997895.Audio555042.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent newIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio555042_PlaylistManager.class);
        newIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which needs maxAge > 0; if
        // the extra is missing, onHandleIntent defaults to 86400000 ms.
        newIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return newIntent;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, because an expand can end
        // with a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Mode 0 is MODE_PRIVATE; a stored string that names no PlaylistStatus constant makes
        // valueOf throw IllegalArgumentException.
        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets callers seed the playlist that a later EXPAND or SAVE works on without running a LOAD.
     */
    static void setLoadedPlaylist(Playlist pl) {
        loadedPlaylist = pl;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here rather than in onHandleIntent because onStartCommand runs at once on the
        // main thread, while a queued intent waits until the current one finishes; the intent is
        // still passed to super and queued, where it does nothing.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish: its loader sits in the same field, and status SAVING
        // exempts it from cancelling.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // loadPlaylist may change LOADING to STALE, FRESH, NOT_FOUND or ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist pl = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading returns and takes precedence over any
                    // playlist that was read.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A playlist read successfully becomes the shared loaded playlist before
                        // the broadcast goes out, so receivers can call getLoadedPlaylist at once.
                        if (pl != null) {
                            if (pl != null) {
                                Intent result = new Intent();
                                result.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = pl;
                                result.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", filename);
                                result.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                                broadcastManager.sendBroadcast(result);
                            }
                        } else {
                            // A null result with no cancel means the status says why, for example
                            // STALE or NOT_FOUND, and the receiver gets it as an extra.
                            Intent result = new Intent();
                            result.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            result.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS", status.name());
                            result.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(result);
                        }
                    }
                } else {
                    // With a null filename the error broadcast carries no filename; with an empty
                    // one it carries "".
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = loadedPlaylist;
                if (pl != null) {
                    String playlistId = pl.id;
                    // The four ids name string-array resources that the expander reads side by
                    // side; a missing extra gives 0.
                    final int files = intent.getIntExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titles = intent.getIntExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptions = intent.getIntExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypes = intent.getIntExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filenameForSaving = intent.getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test but savePlaylist rejects it, ending as
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filenameForSaving) && intent.getBooleanExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist result = null;
                    // The cancel flag is checked before any work starts, and the error broadcast
                    // names the loaded playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else if (pl != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so CANCEL or onDestroy can cancel it during
                            // expand; the copy in currentExpander receives the source playlist's
                            // metadata.
                            expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                            if (expander != null) {
                                String[] filesArray = res.getStringArray(files);
                                String[] titlesArray = res.getStringArray(titles);
                                String[] descriptionsArray = res.getStringArray(descriptions);
                                String[] trackTypesArray = res.getStringArray(trackTypes);
                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.description = pl.description;
                                currentExpander.author = pl.author;
                                currentExpander.artist = pl.artist;
                                currentExpander.album = pl.album;
                                result = currentExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).
                                        build();
                            }
                        }
                    }
                    // Cancellation wins even when a result was built, and the loaded playlist is
                    // left unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist as it was before expansion, while the
                        // broadcast and loadedPlaylist below use the expanded result.
                        AudioService.onPlaylistExpanded(pl);
                        if (result != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = result;
                            resultIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                        // Saving afterwards changes the status from EXPANDED to SAVING, then to
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(result, filenameForSaving);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No loaded playlist means no playlist id, so the error carries only the
                    // status.
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME");
                // A null loadedPlaylist or filename is reported by savePlaylist as ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Already handled in onStartCommand()
            }
        }
    }

    /**
     * Stores a new loader in the field so a cancel can reach it, and takes the time before open so
     * the age counts from the request. Example: with now 100000000, loader.timestamp 10000000 and
     * maxAge 86400000, age is 90000000, more than maxAge, so the status becomes STALE, nothing is
     * read and null is returned. An age below zero also counts as stale. If open leaves the loader
     * cancelled or failed, null is returned and the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist only if no cancel arrived while it
                        // was being read; the playlist is returned either way.
                        if (!cancelled && !loader.isCancelled()) {
                            AudioService.onPlaylistLoaded(result);
                        }
                    }
                }
            } catch (FileNotFoundException ffe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Wraps the playlist in a new loader kept in the shared field while status is SAVING. Success
     * sends PLAYLIST_SAVED and returns early; null or empty input and any IOException fall through
     * to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent result = new Intent();
                result.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(result);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefEditor = sharedPrefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("STATUS", status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows, and a receiver calling readStatus sees it.
                prefEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent result = new Intent();
        result.setAction(getActionPrefix() + "broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error broadcast carries the current status; filename and playlist id are added
        // only when not null.
        result.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            result.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            result.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(result);
    }

}
