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
 * An {@link IntentService} subclass for loading, expanding and saving playlist files in a background thread.
 */
public class Audio555078_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev712412.app997895.Audio555078.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev712412.app997895.Audio555078.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev712412.app997895.Audio555078.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev712412.app997895.Audio555078.PlaylistManager.action.EXPAND";

    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev712412.app997895.Audio555078.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app997895.Audio555078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev712412.app997895.Audio555078.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_EXPAND_ERROR = "com.mivorio.dev712412.app997895.Audio555078.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app997895.Audio555078.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    static final String EXTRA_FILENAME = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev712412.app997895.Audio555078.PlaylistManager";
    private static final String PREFKEY_STATUS = "STATUS";

    // This is a copy of the playlist passed in for saving, or a copy of the last playlist loaded or expanded.
    // The main activities access this static copy via getLastPlaylist().
    private static Playlist lastPlaylist;

    // Keep track of loading
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * These fields are written on the main thread in onStartCommand and onDestroy and read on the
     * worker thread, which is why they are volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;

    public Audio555078_PlaylistManager() {
        // The name is used for the worker thread of the IntentService.
        super(Audio555078_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(Context context, String xmlFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio555078_PlaylistManager.class);
        // Specify the name of the file to be loaded
        intent.putExtra(EXTRA_FILENAME, xmlFilename);
        // A limit of zero or less means a saved playlist is used no matter how old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // zero causes limit to be ignored
        return intent;
    }

    /* Load a previously saved playlist, if there is one and it is less than the max age (if > 0)
    * @param xml - Filename
    * @return Playlist object that was loaded, or null if none were loaded
    */
    private Playlist loadPlaylist(String xml, long maxAgeInMilliseconds) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                // Create the playlist by parsing the xml file from internal storage
                playlistLoader.open(this, xml);
                // If the load was cancelled or stopped, return a null playlist
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // No status is set here; the caller sees the cancelled loader and reports
                    // CANCELLED_LOADING.
                    return null;
                }
                // The time is read before loading, so age is measured from when the request began.
                // Example: max 86400000 and a timestamp 1000 ms before now gives age 1000, which
                // is fresh. A timestamp after now gives a negative age, which counts as stale
                // unless the limit is disabled.
                long age = now - playlistLoader.timestamp;
                if (maxAgeInMilliseconds <= 0
                        || (age >= 0L && age <= maxAgeInMilliseconds)) {
                    // continue
                } else {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Make the loaded playlist current
                playlist = playlistLoader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // Hand this to the audio service in case playback is started when the application is closed
                if (!cancelled && !playlistLoader.isCancelled()) {
                    AudioService.onPlaylistLoaded(playlist);
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFKEY_STATUS)) {
            // The stored text must match a PlaylistStatus name exactly, because valueOf throws on
            // any other string.
            result = PlaylistStatus.valueOf(prefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Matches the start of the ACTION_ and BROADCAST_ strings. The EXTRA_ keys use a different
     * prefix and do not match it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev712412.app997895.Audio555078.PlaylistManager.";
    }

    static void setLastPlaylist(Playlist list) {
        lastPlaylist = list;
    }

    private void savePlaylist(Playlist list, String xml) {
        boolean success = false;
        if (list != null && xml != null && !"".equals(xml)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(list);
            if (playlistLoader != null) {
                try {
                    // Save the playlist to internal storage
                    playlistLoader.save(this, xml);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, (String) xml);
                    broadcastManager.sendBroadcast(intent);

                    success = true;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        // This is also reached when the playlist or filename is missing, and then the error
        // broadcast may carry no filename.
        if (!success) {
            // Indicate that the file was not saved
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(xml, null);
        }
    }

	/**
	 * The status is kept in the field and also written to shared preferences, so the static
	 * readers can check it without a service instance. commit() writes before returning, so a
	 * reader sees the new value right away.
	 */
	private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFKEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

	private void broadcastError(String xml, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_EXPAND_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field, so setStatus must be called before this. The same error action is used
        // for load, save and expand failures, and EXTRA_STATUS tells them apart.
        intent.putExtra(EXTRA_STATUS, status.name());
		if (xml != null) {
			intent.putExtra(EXTRA_FILENAME, xml);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

    /**
     * A copy of the last playlist set, loaded or expanded is kept in case playback is started
     * before the main application runs.
     * @return the last playlist kept, or null
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader left over from saving is not marked cancelled, so only load work is stopped
        // here.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        Playlist playlist;

        if (intent == null) return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String xml = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit defaults to 86400000 ms, which is 24 hours;
            // createLoadIntent always passes 0, which turns the limit off.
            long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
            // If there is no filename, there is nothing to load
            if (xml != null && !"".equals(xml)) {
                playlist = loadPlaylist(xml, maxAgeInMilliseconds);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(xml, null);
                return;
            }

            // Check that it was not cancelled, stopped, or about to be destroyed
            if (cancelled
                    || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(xml, null);
                return;
            }

            if (playlist == null) {
                // Indicate that the file was not loaded
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, (String) xml);
                broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }

            if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Save a copy of this in case it is needed when the activities are not visible
                lastPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, (String) xml);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(loadedIntent);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            String xml = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever lastPlaylist holds, so setLastPlaylist must be called before a save
            // intent is sent.
            savePlaylist(lastPlaylist, xml);

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist originalPlaylist = lastPlaylist;
            // Without a playlist there is nothing to expand
            if (originalPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is kept before expansion because lastPlaylist is replaced with the expanded
            // playlist further down.
            String originalPlaylistId = originalPlaylist.id;
            // All four resource ids must be supplied. The default 0 is not a valid resource id,
            // and getStringArray throws on it.
            int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int types_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            // Flag to indicate whether the playlist should be saved to a file
            String xml = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns off saving even when EXTRA_SAVE_AFTER_EXPANDING is true.
            boolean saveExpandedPlaylist = !"".equals(xml)
				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            playlist = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylist.id);
                // Return a null expanded playlist
                return;

            } else if (originalPlaylist != null) {

                Resources resources = getResources();
                if (resources != null) {

                    // Create the playlist itself
                    playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                    if (playlistExpander != null) {

                        String[] filenames = resources.getStringArray(filesId);
                        String[] titles = resources.getStringArray(titlesId);
                        String[] notes = resources.getStringArray(descriptionsId);
                        String[] type_ids = resources.getStringArray(types_id);

                        playlistExpander.description = originalPlaylist.description;
                        playlistExpander.artist = originalPlaylist.artist;
                        playlistExpander.artwork = originalPlaylist.artwork;
                        playlistExpander.genre = originalPlaylist.genre;
                        // The expanded playlist keeps the original id, title, description, artist,
                        // icon and genre, and gets its tracks from the four resource arrays.
                        playlist = playlistExpander.expand(filenames, titles, notes, type_ids).build();
                    }
                }
            }

            // Check whether this was cancelled either by the user or
            // due to the service being stopped or starting to be destroyed
            if(playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylistId);
                return;
            }

            if (playlist != null) {
                // Flag that it is now expanded
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(originalPlaylist);

                if (playlist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Save a copy of this in case it is needed when the activities are not visible
                    lastPlaylist = playlist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }

                // Check if saving the expanded playlist was requested
                if (saveExpandedPlaylist) {
                    savePlaylist(playlist, xml);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, originalPlaylistId);
            }

        } else if (ACTION_CANCEL.equals(action)) {
            // Nothing to do here, since the cancelled member variable is set by
            // onStartCommand() if the intent matches this one.
        }
    }

    /* @inheritDoc
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
        // handles intents one at a time on the worker thread. A cancel handled only there would
        // wait behind the load or expand it is meant to stop, so the flags are set here first.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This flag may be checked if playlist loading continues a bit after this was called.
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
            if (playlistExpander != null) {
                playlistExpander.cancel();
			}
            // Stopping the service leads to onDestroy, which also cancels any loader or expander
            // still running; the cancel intent is still passed to super and reaches
            // onHandleIntent.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
