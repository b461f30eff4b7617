/*
 * Queued work intents load, expand or save playlists one at a time on a worker thread. The
 * playlist they produce is kept in a static field that expand and save read, so a load or a
 * setCurrentPlaylist call must come before either. Each branch records its progress through
 * updateStatus, which commits to private preferences so the static status helpers give the same
 * answer from any component. A cancel intent is acted on in onStartCommand, outside the queue, so
 * it can reach a loader or expander that is already running.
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

public class Audio555011_PlaylistManager extends IntentService {
	/*	Loads, expands and saves playlists on the service's worker thread and
	 * reports the outcome by local broadcast. The current status is also
	 * stored in shared preferences so that other components can query it.
	 */

	private static final String PREF_STATUS = "STATUS";
	private static final String PREFERENCES_NAME = "com.mivorio.dev712412.app997895.Audio555011.PlaylistManager";
	
    /**
     * Shared by every instance of the service. It is replaced only after a successful load that
     * was not cancelled, after a successful expansion, or by setCurrentPlaylist, and it is read by
     * the expand and save branches.
     */
    private static Playlist currentPlaylist; 
	public static String getActionPrefix() { return ACTION_PREFIX; }
	private static final String ACTION_PREFIX = "com.mivorio.dev712412.app997895.Audio555011.PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EVENT_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String EVENT_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String EVENT_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String EVENT_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String EVENT_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms. It applies only when a load intent lacks the
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared here. Once it is set, later load and expand
	 * intents handled by this instance take their cancelled paths.
	 */
	private volatile boolean cancelled;

	public Audio555011_PlaylistManager() {
		super("Audio555011_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a file with any timestamp is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
   	 	Intent intent = new Intent(ACTION_LOAD, null,
   	 			context, Audio555011_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when open fails or is
	 * cancelled. In those last two cases no status is written, so it stays LOADING.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in the field so a cancel intent or onDestroy can mark this loader cancelled while
		// it reads.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.open(this, playlistFilename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with a max age of 86,400,000 and a file stamped 90,000,000 ms
					// before start, age exceeds the limit, so the status is STALE and nothing is
					// read.
					long age = start - loader.timestamp;
					// A positive maximum age rejects files dated in the future or older than that age.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						// FRESH is written even if a cancel arrives during the read. Only the
						// AudioService notification below is skipped in that case.
						updateStatus(PlaylistStatus.FRESH);
						if (!cancelled && !loader.isCancelled()) {
							AudioService.onPlaylistLoaded(playlist);
						}
					}
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Falls back to UNKNOWN when no status has been stored. In the code shown, only updateStatus
	 * writes this key, so valueOf receives an enum name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * The flag becomes true only after the inputs pass validation and is cleared on IOException.
	 * Example: a null filename skips the block and produces ERROR_SAVING with an error broadcast
	 * that carries no filename extra.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		boolean savingToAttemptedSave = false;
		if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
			updateStatus(PlaylistStatus.SAVING);
			savingToAttemptedSave = true;
			// Replaces any load loader in the field, so a cancel intent now targets this save.
			// onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, playlistFilename);
					updateStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(EVENT_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, playlistFilename);
					localBroadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					savingToAttemptedSave = false;
				}
			}
		}
		if (!savingToAttemptedSave) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}
	
	/**
	 * The field is set before the preferences write. commit writes synchronously, so readStatus in
	 * other components sees the new value once this returns.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is taken from the field, so callers update the status before broadcasting.
	 */
	private void broadcastError(String playlistFilename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(EVENT_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null)
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		if (playlistID != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Like the two helpers below, this reads the committed preference rather than the field, so it
	 * answers correctly from outside the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();	
		// Every broadcast depends on this, and onCreate runs before any intent is delivered.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() {
		// Avoid interrupting save.
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled even during SAVING, unlike the loader above.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Dispatches on the intent's action. Each branch writes a starting status before doing any
	 * work.
	 */
	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent != null) {
			final String action = workIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				Playlist loadedPlaylist = null;
				String playlistFilename = workIntent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				long maxAgeMillis = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					loadedPlaylist = loadPlaylist(playlistFilename, maxAgeMillis);
					// A cancel flag on the service, the loader, or an earlier expander still held
					// in the field leads to CANCELLED_LOADING. This happens even when a playlist
					// was read.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent intent = new Intent();
								intent.setAction(EVENT_PLAYLIST_LOADED);
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = loadedPlaylist;
								intent.putExtra(EXTRA_FILENAME, playlistFilename);
								intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								localBroadcastManager.sendBroadcast(intent);
							}
						} else {
							Intent intent = new Intent();
							intent.setAction(EVENT_PLAYLIST_NOT_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING if the loader failed or was cancelled
							// without throwing.
							intent.putExtra(EXTRA_STATUS, status.name());
							intent.putExtra(EXTRA_FILENAME, playlistFilename);
							localBroadcastManager.sendBroadcast(intent);
						}
					} else {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String originalPlaylistID = null;
				if (playlist != null) {
					originalPlaylistID = playlist.id;
					Playlist expandedPlaylist = null;
					// Each of the four resource ids must be supplied. The default 0 is not a valid
					// resource id, and getStringArray throws Resources.NotFoundException for it.
					int minimalTracksFilesResID = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int minimalTracksTitlesResID = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int minimalTracksDescriptionsResID = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int minimalTracksTrackTypesResID = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFilename = workIntent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns off saving. A null filename with the flag set
					// still reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(playlistFilename) &&
							workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					boolean expandedSuccessfully;
					// This checks for a cancel that arrived before the expander was built.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
						    Resources mainResources = getResources();
						    if (mainResources != null) {
						    	// Stored in the field so onStartCommand and onDestroy can cancel
						    	// the expansion. It starts from the current playlist's id and
						    	// title, and the lines below copy the rest of its metadata.
						    	expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						    	if (expander != null) {
						    		String[] minimalFiles = mainResources.getStringArray(minimalTracksFilesResID);
						    		String[] minimalTitles = mainResources.getStringArray(minimalTracksTitlesResID);
						    		String[] minimalDescriptions = mainResources.getStringArray(minimalTracksDescriptionsResID);
						    		String[] minimalTrackTypes = mainResources.getStringArray(minimalTracksTrackTypesResID);
						    		expander.description = playlist.description;
						    		expander.author = playlist.author;
						    		expander.name = playlist.title;  // patch original playlistTitle
						    		expander.artist = playlist.artist;
						    		// The four arrays are passed as parallel lists to expand, and
						    		// build produces the new playlist.
						    		expandedPlaylist = expander.expand(minimalFiles, minimalTitles, minimalDescriptions, minimalTrackTypes)
						    				.build();
						    	}
						    }
						}
						expandedSuccessfully = expandedPlaylist != null;
					}
					// A cancellation detected after expansion takes precedence, even if a playlist
					// was built.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistID);
					}
					else if (expandedSuccessfully) {
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion.
						// currentPlaylist switches to the expanded one only afterwards.
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent intent = new Intent();
							intent.setAction(EVENT_PLAYLIST_EXPANDED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(intent);
						}
						if (saveAfterExpanding) {
							// The status then moves from EXPANDED through SAVING to SAVED or
							// ERROR_SAVING.
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistID);
					}
				} else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// an id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist writes SAVING again. It saves whatever was last loaded, expanded or
				// set.
				updateStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String playlistFilename = workIntent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, playlistFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel can reach the work in progress
	 * instead of waiting in the queue. The cancel intent is still passed to super, which queues it
	 * to the empty branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
		    cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
