/*
 * Runs as an IntentService that loads a playlist from a file, expands the current playlist with
 * tracks taken from string-array resources, and saves a playlist to a file, each started by an
 * action intent and handled on the service's worker thread. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so the static helpers can report progress to
 * other components. Results go out as local broadcasts that carry that status. A static current
 * playlist, shared with AudioService, is the input to expand and save, and it is replaced when a
 * load or expansion succeeds. A cancel intent is caught in onStartCommand on the main thread,
 * where it flags the running loader or expander so that onHandleIntent reports the work as
 * cancelled.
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

public class Audio555054_PlaylistManager extends IntentService {
	// Actions
    private static final String ACTION_BASE = getActionPrefix();
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	// Extras
	static final String EXTRA_BASE = "com.mivorio.dev712412.app997895.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	// Broadcasts
	static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
	// Shared preferences holding the last status
	private static final String PREFS_NAME = "com.mivorio.dev712412.app997895.Audio555054.PlaylistManager";
	// Private fields
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides touch these references.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * broadcastError and broadcastPlaylistNotLoaded send this field's name, so setStatus must run
	 * before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// shared with AudioService
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist setCurrentPlaylist) {
    	currentPlaylist = setCurrentPlaylist;
    }
    
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    
    public Audio555054_PlaylistManager() {
		super("Audio555054_PlaylistManager");
	}

	public static String getActionPrefix() { return "com.mivorio.dev712412.app997895.Audio555054.PlaylistManager."; }

	/**
	 * Passing the returned intent to startService queues a load of fileName. Without the max-age
	 * extra, onHandleIntent would fall back to one day.
	 */
	static Intent newLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio555054_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of zero disables the staleness check
		intent.putExtra(EXTRA_BASE + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Otherwise it maps the enum name written by
	 * setStatus back to its constant. It reads the preferences on every call, so callers see
	 * changes made on the worker thread.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) { 
			if (sharedPreferences.contains("STATUS")) {
				String status = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(status);
			}
		}
		return result;
	}

	/**
	 * True when the last persisted status is LOADING or EXPANDING. isSavingOrExpanding below
	 * follows the same pattern for SAVING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) { 
		PlaylistStatus status = readStatus(context); 
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }

	static boolean isSavingOrExpanding(ContextWrapper context) { 
		PlaylistStatus status = readStatus(context); 
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override 
	public void onCreate() {
        // Create local broadcaster
		super.onCreate(); 
		// Created before any intent is handled, because every broadcast helper sends through it to
		// receivers in this app's process.
		broadcaster = LocalBroadcastManager.getInstance(this); 
	}
	
	@Override 
	public void onDestroy() {
		// Tell the PlaylistLoader to stop loading
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Tell any running PlaylistExpander to stop
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy(); 
	}
	
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistExpander playlistExpander;
	// Override onStartCommand to handle the CANCEL intent.  Setting cancelled = true
	// lets onHandleIntent() report any running load or expansion as cancelled.
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread for each startService call, before the intent is
        // queued, so a cancel arrives here while onHandleIntent may still be busy with earlier
        // work.
        if (intent != null) {
        	final String action = intent.getAction();
        	if (Audio555054_PlaylistManager.ACTION_CANCEL.equals(action)) {
        		// Set cancelled flag
        		this.cancelled = true;
        		// Set the playlist loader and expander to cancelled
        		if (this.playlistLoader != null) {
        			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		if (this.playlistExpander != null) {
        			this.playlistExpander.cancel();
        		}
        		// Ensure the service is stopped
           		this.stopSelf();
        	}
        }
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override 
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from newLoadIntent carry zero, which disables the staleness check. An
                // intent without the extra gets 86,400,000 ms, which is 24 hours.
                final long maxAge = intent.getLongExtra(EXTRA_BASE + "MAX_AGE_MILLISECS", 86400000L);
                // A null or empty name fails at once with ERROR_LOADING, and no loader is created.
                if (fileName == null || "".equals(fileName)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(fileName, null);                	
                } else {
					Playlist newPlaylist = loadPlaylist(fileName, maxAge);
					// Success is reported only when none of three cancel signals is set: the
					// service flag, the loader's state, or the state of an expander left over from
					// an earlier expand.
					if (!cancelled && (this.playlistLoader == null || !this.playlistLoader.isCancelled()) 
							&& (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
						// Broadcast to listeners
						if (newPlaylist != null) {
							// A null result covers stale, missing and unreadable files. The
							// not-loaded broadcast carries whichever status loadPlaylist recorded,
							// for example STALE or NOT_FOUND.
							broadcastPlaylistLoaded(newPlaylist, fileName);
						} else {
							broadcastPlaylistNotLoaded(fileName);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(fileName, null);
					}
            	}
			} else if (ACTION_EXPAND.equals(action)) {
 				setStatus(PlaylistStatus.EXPANDING);
				// Works on the shared current playlist. If there is none, it reports
				// ERROR_EXPANDING with neither a file name nor an id.
				Playlist loadedPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				String loadedPlaylistId = null;
				if (loadedPlaylist != null) {
					loadedPlaylistId = loadedPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Each extra names a string-array resource. The four arrays are handed to expand
				// in this order: files, titles, descriptions, track types.
				int filesResId = intent.getIntExtra(EXTRA_BASE + "FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(EXTRA_BASE + "TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_BASE + "DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_BASE + "TRACK_TYPES_RES_ID", 0);
				final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Save after expanding if a file name has been provided
				final boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_BASE + "SAVE_AFTER_EXPANDING", false);
				 				
 				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				} else if (loadedPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander gets the current playlist's id and title, and then its
						// description, album, artist and artwork, before expand and build produce
						// the new playlist.
						playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
						if (playlistExpander != null) {
							String[] filesUrls = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.description = loadedPlaylist.description;
							playlistExpander.album = loadedPlaylist.album;
							playlistExpander.artist = loadedPlaylist.artist;
							playlistExpander.artwork = loadedPlaylist.artwork;
	
							newPlaylist = playlistExpander.expand(filesUrls, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after expand returns, because a cancel intent may have called cancel()
				// on this expander while it ran.
				if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
				} else {
					// Broadcast to listeners
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told with the previous playlist before
						// broadcastPlaylistExpanded replaces currentPlaylist with the new one.
						// Saving starts only after listeners have been notified.
						AudioService.onPlaylistExpanded(loadedPlaylist);
						broadcastPlaylistExpanded(newPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, saveFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds. A null playlist or a missing name ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist loadedPlaylist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	/**
	 * Stores a fresh loader in playlistLoader so cancel requests can reach it, opens the file,
	 * checks the loader's timestamp against maxAgeMillis, and only then reads the playlist.
	 * Returns null on cancel, failure, staleness or exception. Cancel and failure set no status
	 * here, while the other cases do.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist newPlaylist = null;
   		// Create loader
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
        	return newPlaylist;
        }
        long now = 0;
        try {
	        now = System.currentTimeMillis();
	        // Delegate loading of current playlist to load the playlist
	        playlistLoader.open(this, fileName);
	        if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) { 
	        	return newPlaylist;
	        }
	        // Example: with maxAgeMillis of 86,400,000 and a timestamp 90,000,000 ms before now,
	        // lastFreshened is 90,000,000, which is over the limit, so the result is STALE. A
	        // timestamp after now gives a negative age and is also stale. A max age of zero or
	        // less skips both tests.
	        long lastFreshened = now - playlistLoader.timestamp;
	        if (maxAgeMillis > 0 && (lastFreshened < 0 || lastFreshened > maxAgeMillis)) {
	        	setStatus(PlaylistStatus.STALE);
	        	return newPlaylist;
	        } else {
	        	newPlaylist = playlistLoader.readPlaylist(this);
	        	setStatus(PlaylistStatus.FRESH);
	        	// AudioService is told of the new playlist only if no cancel has arrived by the
	        	// time the read finishes.
	        	if (!cancelled && !playlistLoader.isCancelled()) {
	        		AudioService.onPlaylistLoaded(newPlaylist);
	        	}
	        }
        }  catch (FileNotFoundException e) {
        	setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return newPlaylist;
	}
	
	/**
	 * success becomes true only after save returns, so an IOException falls through to the
	 * ERROR_SAVING status and error broadcast at the end.
	 */
	private void savePlaylist(Playlist newPlaylist, String fileName) {
		boolean success = false;
		if (newPlaylist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
   		// Create loader
        playlistLoader = new Playlist.PlaylistLoader(newPlaylist);
        if (playlistLoader == null) {
        	return;
        }
 		try {
			playlistLoader.save(this, fileName);
			success = true;
			setStatus(PlaylistStatus.SAVED);
			Intent newIntent = new Intent();
			newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			newIntent.addCategory(Intent.CATEGORY_DEFAULT);
			newIntent.putExtra(EXTRA_FILENAME, fileName);
			broadcaster.sendBroadcast(newIntent);
		} catch (IOException e) {
			e.printStackTrace();
		} 
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
        return;
	}


	
	// private helpers
    private void setStatus(PlaylistStatus newStatus) {
    	// The field is updated first. commit then writes the name synchronously, so readStatus in
    	// other components sees the new value once this returns.
    	this.status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The file name and playlist id are added only when non-null, so receivers must handle either
	 * one being absent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_ERROR);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra(Audio555054_PlaylistManager.EXTRA_BASE + "STATUS", status.name());
		if (fileName != null) {
			newIntent.putExtra(Audio555054_PlaylistManager.EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			newIntent.putExtra(Audio555054_PlaylistManager.EXTRA_BASE + "PLAYLIST_ID", playlistId);			
		}
		broadcaster.sendBroadcast(newIntent);		
	}

	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra(EXTRA_BASE + "STATUS", status.name());
		newIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(newIntent);		
	}

	private void broadcastPlaylistLoaded(Playlist newPlaylist, String fileName) {
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is replaced before sending, so receivers that call getCurrentPlaylist
		// get the new playlist.
		currentPlaylist = newPlaylist;
		newIntent.putExtra(EXTRA_FILENAME, fileName);
		newIntent.putExtra(EXTRA_BASE + "PLAYLIST_ID", newPlaylist.id);
		broadcaster.sendBroadcast(newIntent);		
	}

	private void broadcastPlaylistExpanded(Playlist newPlaylist) {
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = newPlaylist;
		newIntent.putExtra(EXTRA_BASE + "PLAYLIST_ID", newPlaylist.id);
		broadcaster.sendBroadcast(newIntent);		
	}

	/**
	 * Receivers register for these action names to learn the outcome of each intent. They are
	 * built on BROADCAST_BASE, so their initialization depends on it coming first.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
}
