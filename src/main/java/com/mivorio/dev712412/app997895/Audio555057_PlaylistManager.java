/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time. It publishes progress in two places: a status persisted to SharedPreferences, which
 * the static is* helpers read from other components, and local broadcasts that report each
 * outcome. The loaded or expanded playlist is kept in a static field so that later EXPAND and SAVE
 * intents can work on it. A CANCEL intent is handled in onStartCommand on the main thread, where
 * it flags the running loader or expander while onHandleIntent is still busy.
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

public class Audio555057_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = "com.mivorio.dev712412.app997895.Audio555057.PlaylistManager";
	private static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";

	private static final String ACTION_LOAD = "com.mivorio.dev712412.app997895.Audio555057.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev712412.app997895.Audio555057.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev712412.app997895.Audio555057.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev712412.app997895.Audio555057.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev712412.app997895.Audio555057.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app997895.Audio555057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app997895.Audio555057.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev712412.app997895.Audio555057.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev712412.app997895.Audio555057.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives this service instance and is shared with the static accessors and
	 * with later intents in the same process.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The volatile fields are written on the worker thread and read on the main thread in
	 * onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader storage;
	
	public Audio555057_PlaylistManager() {
		super("Audio555057_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String urlOrFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio555057_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, urlOrFilename);
		// A max age of 0 makes loadPlaylist accept a stored playlist of any age. Without this
		// extra, onHandleIntent would fall back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the loader is cancelled or fails, when the stored copy is stale, or on an
	 * I/O error. In those cases only the status tells them apart, and the caller picks the
	 * broadcast.
	 */
	private Playlist loadPlaylist(String fileOrUrl, long maxAgeMs) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				long startTime = System.currentTimeMillis();
				storage.open(this, fileOrUrl);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					// The age is measured from before open(), so time spent opening does not
					// count. For example, with maxAgeMs 86400000 and a timestamp 5000 ms before
					// startTime, age is 5000 and the playlist is read. A timestamp in the future
					// gives a negative age and STALE.
					long age = startTime - storage.timestamp;
					if (maxAgeMs <= 0L || (age >= 0L && age <= maxAgeMs)) {
						playlist = storage.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is only told about the playlist if no cancel arrived while
						// it was being read.
						if (!cancelled && !storage.isCancelled()) {
							AudioService.onPlaylistLoaded(playlist);
						}
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The status is read back from preferences rather than from the instance field, so callers
		// need no running service. valueOf throws IllegalArgumentException if the stored name
		// matches no constant.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			if (prefs.contains("STATUS"))
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	public static String getPrefsName() {
		return PREFS_NAME + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Updates the field used in broadcasts and also persists the name. commit() writes
	 * synchronously, so a following readStatus from another component sees the new value.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String url, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (url != null) {
			intent.putExtra(EXTRA_FILENAME, url);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}		
		broadcastManager.sendBroadcast(intent);		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
	
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	// EXPANDING counts as both loading and saving, because an expansion may be followed by a
    	// save in the same intent.
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * A null or empty filename skips the save, leaves success false, and ends in ERROR_SAVING with
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean success = false;
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// The loader is stored in the shared field so that a cancel or onDestroy can reach it
    		// during the save.
    		storage = new Playlist.PlaylistLoader(playlist);
    		if (storage != null) {
    			try {
					storage.save(this, filename);
					success = true;
				}
    			catch (IOException e) {
					e.printStackTrace();
					success = false;
				}
    		}
    		else
    			return;
    	}
		if (success) {
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(CATEGORY_DEFAULT);
	    	intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);		
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }
    
	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast here is local to the app, and this manager must exist before any intent
		// is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a pending or running load or expansion is
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && (storage.isPending() || storage.isRunning()))
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so a LOADING status is
				// overwritten with ERROR_LOADING when the filename is missing.
				setStatus(PlaylistStatus.LOADING);
				
				final String fileOrUrl = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (fileOrUrl != null && !"".equals(fileOrUrl)) {
					Playlist playlist = loadPlaylist(fileOrUrl, maxAgeMs);
		    		// Cancellation is checked before the result, so a playlist that was read but
		    		// then cancelled is reported as CANCELLED_LOADING and is not installed.
		    		if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileOrUrl, null);
		    		}
					else if (playlist != null) {
						if (playlist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(ACTION_PLAYLIST_LOADED);
							resultIntent.addCategory(CATEGORY_DEFAULT);
							// The playlist becomes current only on success; a failed load leaves
							// the previous current playlist in place.
							currentPlaylist = playlist;
							resultIntent.putExtra(EXTRA_FILENAME, fileOrUrl);
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(resultIntent);		
						}
					}
					else {
						Intent resultIntent = new Intent();
						resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(CATEGORY_DEFAULT);
						// The status sent here is the last one set by loadPlaylist, for example
						// STALE or NOT_FOUND. It stays LOADING if the loader failed without an
						// exception.
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, fileOrUrl);
						broadcastManager.sendBroadcast(resultIntent);		
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileOrUrl, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expansion = null;
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Each id must name a string-array resource; getStringArray throws
					// Resources.NotFoundException for the default of 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving after the expansion. A missing filename
					// does not, and is then rejected inside savePlaylist.
					boolean saveAfter = !"".equals(saveName) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander inherits the id, title, artist, artwork, album and
							// genre of the current playlist, so the expansion keeps that metadata.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(typesResId);
		    					expander.artist = playlist.artist;
		    					expander.artwork = playlist.artwork;
		    					expander.album = playlist.album;
		    					expander.genre = playlist.genre;
								expansion = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (expansion != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist that was expanded, before
						// currentPlaylist is replaced by the expansion.
						AudioService.onPlaylistExpanded(playlist);
						if (expansion != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							resultIntent.addCategory(CATEGORY_DEFAULT);
							currentPlaylist = expansion;
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, expansion.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
						if (saveAfter) {
							// Saving runs on the same worker thread, so the status passes from
							// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expansion, saveName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; it is set here too so that a missing
				// current playlist still passes through SAVING before ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String saveName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, saveName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel can reach work
		// that onHandleIntent is running.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag is never cleared in this instance; any later LOAD or EXPAND handled by
				// it reports a cancellation.
				cancelled = true;
				if (storage != null)
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
	    	    stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
