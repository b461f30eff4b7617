/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent
 * action. A load reads a file through a Playlist.PlaylistLoader. An expand builds a new playlist
 * from the static shared playlist plus four string-array resources. A save writes the shared
 * playlist to a file. Each successful load or expand stores its result in sharedPlaylist, so
 * expand and save expect it to be set first. Each step records a PlaylistStatus both in a field
 * and in private SharedPreferences, which the static is* helpers read from any context.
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

public class Audio555044_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile. It
     * always equals the value last passed to setStatus, and broadcasts send its name as
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only onStartCommand sets this, and nothing here clears it. Once a cancel arrives, later
     * requests handled by this same instance see it as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Each load or save replaces this with a fresh loader. onDestroy and a cancel mark it
     * cancelled by writing its state directly.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it carries a playlist from one intent to the next and outlives any single service
     * instance.
     */
    private static Playlist sharedPlaylist;

    public Audio555044_PlaylistManager(){
        super("Audio555044_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Create the LocalBroadcastManager
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a loader that is pending or still reading or
        // writing gets marked cancelled.
        if (this.status == PlaylistStatus.SAVING || this.playlistLoader == null){
            // Do nothing
        } else if (this.playlistLoader.isRunning() || this.playlistLoader.isPending()){
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the current status, as long as it is pending or
        // running.
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())){
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * All action and broadcast names start with this prefix, and getPrefix exposes it to other
     * code.
     */
    private static final String BASE = "com.mivorio.dev712412.app997895.Audio555044.PlaylistManager.";
    // Extras use a prefix without the "Audio555044." part
    private static final String EXTRA_BASE = "com.mivorio.dev712412.app997895.PlaylistManager.";
    /**
     * This preference file holds a single key, SHARED_PREF_STATUS_KEY, with the name of the latest
     * status.
     */
    private static final String PREFS_NAME = "com.mivorio.dev712412.app997895.Audio555044.PlaylistManager";

    public static String getPrefix(){
        return BASE;
    }

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this process
     * get them.
     */
    private static final String ERROR_BROADCAST = BASE + "broadcast.ERROR";
    private static final String PLAYLIST_LOADED_BROADCAST = BASE + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = BASE + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = BASE + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = BASE + "broadcast.PLAYLIST_SAVED";

    /**
     * CANCEL is acted on in onStartCommand as soon as it arrives, while the other actions wait in
     * the queue for onHandleIntent.
     */
    private static final String ACTION_CANCEL = BASE + "action.CANCEL";
    private static final String ACTION_LOAD = BASE + "action.LOAD";
    private static final String ACTION_EXPAND = BASE + "action.EXPAND";
    private static final String ACTION_SAVE = BASE + "action.SAVE";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";

    private static final String SHARED_PREF_STATUS_KEY = "STATUS";

    /**
     * Applies only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 24 hours

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is read whatever
     * its timestamp.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio555044_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

        return intent;
    }

    /**
     * Returns null when the loader is cancelled or failed, when the file is stale or missing, or
     * on an I/O error, and the status records which case occurred. Example: with maxAgeMillis
     * 86,400,000 and a file stamped two days ago, the age is 172,800,000, which exceeds the limit,
     * so the status becomes STALE and null is returned. A timestamp in the future gives a negative
     * age and is also treated as stale.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis){
        Playlist playlist = null;

        this.playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is taken before opening, so time spent reading does not count toward
                // the age.
                long now = System.currentTimeMillis();

                playlistLoader.open(this, fileName);
                // open can leave the loader cancelled or failed without throwing. In that case the
                // status stays LOADING, as set by the caller.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()){
                    return playlist;
                }
                long exerciseAge = now - playlistLoader.timestamp;

                if (maxAgeMillis > 0 && (exerciseAge < 0 || exerciseAge > maxAgeMillis)){
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // FRESH is recorded even when a cancel has arrived, but AudioService is told
                    // about the playlist only if no cancel has been seen.
                    playlist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    if (!cancelled && !playlistLoader.isCancelled()) {
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when the key was never written. valueOf throws IllegalArgumentException for
     * a string that is not a constant name, but setStatus only ever stores names.
     */
    static PlaylistStatus readStatus(ContextWrapper cw){
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(SHARED_PREF_STATUS_KEY)){
            result = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setSharedPlaylist(Playlist playlist){
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist(){
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw){
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too.
     */
    static boolean isLoading(ContextWrapper cw){
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw){
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * commit writes synchronously, so the new status is stored before the next step runs on the
     * worker thread.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null){
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null){
                editor.putString(SHARED_PREF_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the reason from the status field, so setStatus must be called before this. The file
     * name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId){
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null){
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null){
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the worker thread. Intents with any other action, including CANCEL, fall through and
     * do nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent, and createLoadIntent always
                // puts 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (fileName == null || "".equals(fileName)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Any cancellation seen after the load outweighs its result, and the playlist is
                // dropped. That includes the service flag, the loader, or the expander.
                if (cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())){
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // Null covers stale, not found, error and failed-loader cases, and the status
                // extra lets receivers tell these apart.
                if (playlist == null){
                    // Playlist not loaded - send a broadcast to indicate failure
                    Intent responseIntent = new Intent();
                    responseIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    responseIntent.putExtra(EXTRA_STATUS, this.status.name());
                    responseIntent.putExtra(EXTRA_FILENAME, fileName);
                    this.broadcastManager.sendBroadcast(responseIntent);
                } else {
                    // Playlist loaded - send a broadcast to indicate success

                    if (playlist != null) {
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast is sent, so a receiver can fetch the
                        // playlist through getSharedPlaylist.
                        setSharedPlaylist(playlist);
                        responseIntent.putExtra(EXTRA_FILENAME, fileName);
                        responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(responseIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)){
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = getSharedPlaylist();
                if (source == null){
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = source.id;

                // Each extra must hold a valid string-array resource id. The default 0 is not one,
                // and getStringArray throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                boolean save = false;
                // A null file name passes this check, because "".equals(null) is false.
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)){
                    save = true;
                }

                Playlist playlist;
                if (cancelled){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    playlist = null;
                    return;
                } else {
                    if (source != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the source's id and title, and the source's
                            // metadata is copied onto it before expand runs on the four parallel
                            // arrays.
                            this.playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (this.playlistExpander != null) {
                                String[] entries = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                this.playlistExpander.name = source.title;
                                this.playlistExpander.author = source.author;
                                this.playlistExpander.description = source.description;
                                this.playlistExpander.artwork = source.artwork;
                                playlist = this.playlistExpander.expand(entries, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }

                // A cancel that lands during expansion is checked only afterwards, and the built
                // playlist is then discarded.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist == null){
                    // Playlist not expanded - send a broadcast to indicate failure
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    // Playlist expanded - send a broadcast to indicate success
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the source playlist, while the expanded one replaces
                    // it in sharedPlaylist just below.
                    AudioService.onPlaylistExpanded(source);

                    if (playlist != null) {
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // From here on, a later SAVE intent writes the expanded playlist.
                        setSharedPlaylist(playlist);
                        responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        this.broadcastManager.sendBroadcast(responseIntent);
                    }

                    // Saving inside this same intent writes the expanded playlist before the next
                    // queued intent runs.
                    if (save){
                        savePlaylist(playlist, fileName);   // Will set status to SAVING temporarily
                    }
                }
            } else if (ACTION_SAVE.equals(action)){
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getSharedPlaylist();
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            }
        }
    }

    /**
     * Checks its inputs, writes through a new loader that wraps the playlist, and broadcasts
     * either PLAYLIST_SAVED or an error.
     */
    private void savePlaylist(Playlist playlist, String fileName){
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Kept in the field while the status is SAVING, so onDestroy leaves this loader alone.
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader == null){
            return;
        }
        try {
            this.playlistLoader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent responseIntent = new Intent();
            responseIntent.setAction(PLAYLIST_SAVED_BROADCAST);
            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
            responseIntent.putExtra(EXTRA_FILENAME, fileName);
            this.broadcastManager.sendBroadcast(responseIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can flag work that the
     * worker thread is doing at that moment. The worker only notices the flags when it checks them
     * between steps.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // The intent is still handed to super afterwards, where onHandleIntent ignores it
                // because no branch matches CANCEL.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
