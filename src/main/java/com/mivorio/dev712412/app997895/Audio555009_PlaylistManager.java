/*
 * IntentService that loads, expands and saves a Playlist on its worker thread, persists each phase
 * as a PlaylistStatus in private SharedPreferences, and reports outcomes through
 * LocalBroadcastManager broadcasts. LOAD reads a file through Playlist.PlaylistLoader and stores
 * the result in the static currentPlaylist. EXPAND needs currentPlaylist to be set already and
 * rebuilds it from four string-array resources. SAVE writes currentPlaylist out. CANCEL is acted
 * on in onStartCommand on the main thread, so it can flag a loader or expander that onHandleIntent
 * is still running; the static is* helpers read the persisted status, so any component can query
 * progress.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio555009_PlaylistManager extends IntentService {
	/**
	 * Private preferences file holding the single "STATUS" key written by setStatus and read by
	 * getStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev712412.app997895.Audio555009.PlaylistManager";
	public static final String ACTION_PREFIX = "com.mivorio.dev712412.app997895.Audio555009.PlaylistManager.";	
	private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev712412.app997895.PlaylistManager.extra.";
	
	// Supported broadcast intents
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	
	// Supported service intents
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Parameters for LOAD
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	// Parameters for EXPAND
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// Parameters returned with broadcast intents
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile so onStartCommand and onDestroy on the main thread see the loader or expander the
	 * worker thread has just created; savePlaylist also reuses this field.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns UNKNOWN when the key has never been written; otherwise it maps the stored enum name
	 * back to its constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus curStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				final String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				curStatus = PlaylistStatus.valueOf(status);
			}
		}

		return curStatus;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Creates an intent to load the playlist (provided as a local file).
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		// Passing 0 as the maximum age turns off the staleness check in loadPlaylist, which only
		// applies it when maxAgeMillis > 0, so a file loaded this way is read however old it is.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio555009_PlaylistManager.class);
		
		intent = intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent = intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
					
		return intent;
	}
	
	/**
	 * Creates the service; its worker thread is named after the class.
	 */
	public Audio555009_PlaylistManager() {
		super("Audio555009_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained here so that every broadcast sent from onHandleIntent has a manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here rather than in onHandleIntent, because queued intents only reach
		// onHandleIntent after the current work ends. Setting the flags here lets the LOAD and
		// EXPAND paths notice the cancel mid-task; the intent is still passed to super, and
		// onHandleIntent ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// Only cancel if it's not saving the current playlist
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted first, so isLoadingOrExpanding reports true to other components during
				// the read.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the maximum age defaults to 86,400,000 ms (24 hours);
				// createLoadIntent always supplies 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// A cancel that arrives during the load ends in CANCELLED_LOADING and an error
				// broadcast, not a NOT_LOADED broadcast.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					// Broadcast that we've loaded the playlist
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Set before sendBroadcast, so receivers that call getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = playlist;
						
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// The status sent here is whatever loadPlaylist left. For example, STALE when
					// the cache is too old, NOT_FOUND when the file is missing, or still LOADING
					// if the loader reported failure.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				String playlistId = null;
				// Takes a snapshot of the shared playlist; if nothing has been loaded, the outer
				// else reports ERROR_EXPANDING with no filename or id.
				final Playlist basePlaylist = currentPlaylist;
				
				if (basePlaylist != null) {
					playlistId = basePlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;
					// Saving needs the extra set to true and a filename that is not empty. A null
					// filename passes this test, and savePlaylist then ends in ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Catches a cancel that arrived before expansion started.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources res = getResources();

						if (res != null) {
							// Stored in the field before expand() runs, so a cancel from
							// onStartCommand can reach it. Metadata is copied from the base
							// playlist, and the track lists come from the resource arrays.
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (expander != null) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								expander.link = basePlaylist.link;
								expander.author = basePlaylist.author;
								expander.description = basePlaylist.description;
								expander.artist = basePlaylist.artist;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}						
					}
					
					// Checked after expand() returns, since a cancel may have interrupted it.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified with the base playlist; currentPlaylist is only
						// replaced by the expanded one just before the broadcast.
						AudioService.onPlaylistExpanded(basePlaylist);
						
						// Broadcast that we've expanded the playlist
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;
							
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Runs on the same worker thread, so the status moves from EXPANDED to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Writes whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns null when the loader is cancelled or has failed, when the cache is stale, or when an
	 * I/O error occurs, each with its own status. The loader goes into the field before open() so
	 * a cancel can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		try {
			if (loader != null) {
				long nowMillis = System.currentTimeMillis();
				long cacheAgeMillis;
				
				loader.open(this, filename);
				
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				
				// For example, with a maxAgeMillis of 86,400,000 and a timestamp 25 hours old, the
				// age is 90,000,000, which is over the limit, so the result is STALE and nothing
				// is read. A timestamp in the future gives a negative age, which also counts as
				// stale.
				cacheAgeMillis = nowMillis - loader.timestamp;
	
				if (maxAgeMillis > 0 && (cacheAgeMillis < 0 || cacheAgeMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist only if no cancel arrived during the
					// read; FRESH is persisted either way.
					if (!cancelled && !loader.isCancelled()) {
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all lead to ERROR_SAVING plus
	 * an error broadcast; only a completed save broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					// Broadcast that we've saved the playlist
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);				
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}
	
	/**
	 * commit() writes synchronously, so getStatus in any component sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status is always included; the filename and playlist id are added only when non-null, so
	 * receivers find those extras absent rather than null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
