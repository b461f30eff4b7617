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
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread.
 * Results go out as local broadcasts, and every status change is also persisted so other
 * components can read it with readStatus().
 */
public class Audio555074_PlaylistManager extends IntentService {

	// Prefix of the actions, broadcasts and preferences of this service
	private static final String PACKAGE_NAME = "com.mivorio.dev712412.app997895.Audio555074.PlaylistManager";

	// Prefix of the intent extras
	private static final String EXTRA_PREFIX = "com.mivorio.dev712412.app997895.PlaylistManager";

	// Indicates a request to load a playlist
	public static final String ACTION_LOAD =
			PACKAGE_NAME + ".action.LOAD";

	// Indicates a request to expand the current playlist
	public static final String ACTION_EXPAND = 
			PACKAGE_NAME + ".action.EXPAND";
	
	// Indicates a request to save a playlist
	public static final String ACTION_SAVE =
			PACKAGE_NAME + ".action.SAVE";
	
	// Indicates a request to cancel the current work
	public static final String ACTION_CANCEL = 
			PACKAGE_NAME + ".action.CANCEL";
	
	// Indicates that a playlist was loaded successfully
	public static final String BROADCAST_PLAYLIST_LOADED =
			PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
	
	// Indicates that a playlist failed to loaded successfully
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";

	// Indicates that a playlist was expanded successfully
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
	
	// Indicates that a playlist was saved to disk successfully
	public static final String BROADCAST_PLAYLIST_SAVED = 
			PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";

	// Indicates that an error occurred while handling a request
	public static final String BROADCAST_ERROR = 
			PACKAGE_NAME + ".broadcast.ERROR";

	// Used when firing an ACTION_LOAD intent
	public static final String EXTRA_FILENAME = 
			EXTRA_PREFIX + ".extra.FILENAME";

	// Used when firing an ACTION_EXPAND intent
	public static final String EXTRA_FILES_RES_ID = 
			EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
			EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

	// Used when firing an ACTION_LOAD intent
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

	// Used when firing a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast
	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + ".extra.PLAYLIST_ID";

	// Used when firing a PLAYLIST_NOT_LOADED broadcast
	// and when firing an ERROR broadcast
	public static final String EXTRA_STATUS =
			EXTRA_PREFIX + ".extra.STATUS";

	/**
	 * Key under which setStatus() stores status.name() in the preferences file named PACKAGE_NAME.
	 */
	private static final String STATUS_KEY = "STATUS";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms. This is the max age used when an ACTION_LOAD intent has
	 * no EXTRA_MAX_AGE_MILLISECS.
	 */
	private final static long ONE_DAY_IN_MILLISECS =    24 * 60 * 60 * 1000;

	private LocalBroadcastManager broadcastManager;

	// Playlist most recently loaded or expanded; read with getCurrentPlaylist()
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand() and onDestroy() run on the main thread
	 * while onHandleIntent() runs on the worker thread, and the worker must see cancellations made
	 * there.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Kept in memory as well as persisted; onDestroy() reads it to decide whether the loader may
	 * keep running.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by ACTION_CANCEL and never reset on this instance, so every later LOAD or EXPAND it
	 * handles is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio555074_PlaylistManager() {
		super("Audio555074_PlaylistManager");
	}

	// Intent that loads the given playlist file without checking its age
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 makes loadPlaylist() skip the age check (maxAgeMillis <= 0).
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio555074_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Read persisted status of PlaylistManager
	static PlaylistStatus readStatus(ContextWrapper contextWrapper){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
		if(prefs != null 
				&& prefs.contains(STATUS_KEY)){
			// valueOf() throws IllegalArgumentException for a name that is not a PlaylistStatus
			// constant; setStatus() only ever writes status.name().
			status = PlaylistStatus.valueOf((prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name())));
		}
		return status;
	}

	// Convenience method to check if the specified context is currently expanding
	// a playlist.
	static boolean isExpanding(ContextWrapper contextWrapper){
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	// Convenience method to check if the specified context is currently loading
	// or expanding a playlist.
	static boolean isLoading(ContextWrapper contextWrapper){
		// EXPANDING also counts as loading. isSaving() counts it too.
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}

	// Convenience method to check if the specified context is currently saving
	// or expanding a playlist.
	static boolean isSaving(ContextWrapper contextWrapper){
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);    
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here, on the main thread, because onHandleIntent() takes intents in
		// order and would only reach it after the current work. The cancel intent is still queued
		// below, and onHandleIntent() ignores it.
		if(intent != null
				&& ACTION_CANCEL.equals(intent.getAction())){
			cancelled = true;
			if(loader != null){
				// The loader is cancelled by setting its state directly; the expander through
				// cancel().
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null){
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override  
	public void onDestroy() {
		// Leave the loader running while the playlist is being saved.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null 
					&& (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, unlike the loader.
		if(expander != null
				&& (expander.isPending() || expander.isRunning())){
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		String filename;
		long maxAgeMillis;
		Intent broadcastIntent;
		Playlist playlist = null;

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				// LOADING is persisted before the filename is checked, so isLoading() is true as
				// soon as the request starts.
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Missing extra means a one-day limit; createLoadIntent() passes 0 to disable the
				// check.
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);

				// A null or empty filename fails at once; with null, the error broadcast carries
				// no filename extra.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				playlist = loadPlaylist(filename, maxAgeMillis);

				// Checked after loading because a cancel may arrive mid-load. By then
				// loadPlaylist() may already have set FRESH.
				if(cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Send a broadcast indicating that the playlist was loaded.
				if (playlist != null) {

					if(playlist != null){
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Store the playlist here so the UI can pick it up with
						// getCurrentPlaylist().
						currentPlaylist = playlist;

						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						// Only the playlist id is passed in the intent.
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				} else {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// This is the status loadPlaylist() left: STALE, NOT_FOUND or ERROR_LOADING,
					// or still LOADING if the loader failed or was cancelled without throwing.
					broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Normally, the playlist would have already been loaded, 
				// so currentPlaylist would not be null.
				Playlist playlistToExpand = currentPlaylist;

				if(playlistToExpand != null){

					int filesResId;
					int titlesResId;
					int descriptionsResId;
					int trackTypesResId;

					boolean saveAfterExpanding;

					String[] files;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;
					
					String storedFilename;

					Resources res;
					String playlistId = playlistToExpand.id;

					// Missing ids default to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so an EXPAND intent needs all four ids.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					storedFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Save needs the flag and a non-empty filename. A null filename passes this
					// test but savePlaylist() then rejects it with ERROR_SAVING.
					saveAfterExpanding = (!"".equals(storedFilename))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// When cancelled, the error is broadcast here and the intent ends.
					if(cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						playlist = null;
						return;
					} else {
						res = getResources();

						if(res != null 
								&& playlistToExpand != null){
							// The expander takes id and date here; the fields copied below keep
							// the expanded playlist's metadata equal to the loaded one.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if(expander != null){
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								expander.description = playlistToExpand.description;
								expander.author = playlistToExpand.author;
								expander.name = playlistToExpand.title;
								expander.artist = playlistToExpand.artist;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}

					// A cancel from the main thread may have stopped expansion, so this is checked
					// before the result is used.
					if((expander != null 
							&& expander.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					// Send a broadcast indicating that the playlist was expanded.
					if (playlist != null) {

						// EXPANDED is set first so that a save that follows moves the status on to
						// SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						// The AudioService gets the original playlist, not the expanded one.
						AudioService.onPlaylistExpanded(playlistToExpand);

						if(playlist != null){
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Store the playlist here so the UI can pick it up with
							// getCurrentPlaylist().
							currentPlaylist = playlist;
							// Only the playlist id is passed in the intent.
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// If instructed, save the playlist once it has been expanded.
						if(saveAfterExpanding) {
							// This runs synchronously on the worker thread and replaces the loader
							// field.
							savePlaylist(playlist, storedFilename);
						}

						return;

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}


			} else if (ACTION_SAVE.equals(action)){

				setStatus(PlaylistStatus.SAVING);

				// Normally, the playlist would have already been loaded, so 
				// currentPlaylist would not be null.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)){
				// Handled with onStartCommand method
			}

		}
		return;
	}

	/**
	 * This is static so it outlives the service instance; the UI reads it after a LOADED or
	 * EXPANDED broadcast.
	 */
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
		return;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		long now;
		long age = 0;
		Playlist playlist = null;

		// Stored in the field so onStartCommand() and onDestroy() can cancel it while open() or
		// readPlaylist() runs.
		loader = new Playlist.PlaylistLoader();
		if(loader != null){
			try {
				now = System.currentTimeMillis();
				loader.open(this, filename);
				if(!loader.isCancelled() 
						&& !loader.hasFailed()){
					// now is taken before open(), so opening time does not count. Example: now
					// 1,000,000, timestamp 900,000 gives an age of 100,000, accepted under the
					// default limit. A timestamp in the future gives a negative age, which counts
					// as stale unless the check is disabled.
					age = now - loader.timestamp;
					if (maxAgeMillis <= 0 
							|| (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						if(!cancelled && !loader.isCancelled()) {
							AudioService.onPlaylistLoaded(playlist);
						}
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else {
					// Nothing loaded; the caller handles a cancel.
				}
			} catch (FileNotFoundException fnfex){
				// This must come before the IOException catch, since FileNotFoundException is its
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		Intent broadcastIntent;

		if(playlist != null
				&& filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field. While the status is SAVING, onDestroy() leaves it
			// running.
			loader = new Playlist.PlaylistLoader(playlist);

			if(loader != null){
				try {
					// Save the playlist
					loader.save(this, filename);
					// Send a broadcast indicating that the playlist was 
					// saved successfully.
					setStatus(PlaylistStatus.SAVED);
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException ioex) {
					ioex.printStackTrace();
				}
			} else {
				return;
			}
		}
		// If we got here, something went wrong...
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}

	/**
	 * commit() writes synchronously on the calling thread, so the persisted value is current
	 * before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persist status
		SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
		if(prefs != null){
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null){
				edit.putString(STATUS_KEY, status.name());
				edit.commit();
			}
		}
	}

	// Send a broadcast indicating that an error occurred
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is whatever setStatus() last stored.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null){
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null){
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
		return;
	}

	/**
	 * Callers can use this to match every action and broadcast of this service.
	 */
	public static String getActionPrefix(){
		return PACKAGE_NAME + ".";
	}

}
