/*
 * Loads, expands and saves a playlist on the background worker thread of an IntentService, one
 * queued intent at a time, and reports each outcome through local broadcasts. A LOAD reads an
 * archive into the static lastPlaylist, an EXPAND builds a new playlist from it plus string-array
 * resources, and a SAVE writes lastPlaylist to an archive, so EXPAND and SAVE depend on an earlier
 * LOAD or setCurrentPlaylist. Each step records a PlaylistStatus in a field and in shared
 * preferences, which the static helpers read from outside the service. A CANCEL is acted on at
 * once in onStartCommand, not in the queue.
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

public class Audio555058_PlaylistManager extends IntentService {
	// IntentService can perform, e.g. ACTION_LOAD
	private static final String ACTION_LOAD = "com.mivorio.dev712412.app997895.Audio555058.PlaylistManager.action.LOAD";
	/**
	 * Only ACTION_LOAD is private, but createLoadIntent exposes it; the other actions are visible
	 * to the package so callers can build intents directly.
	 */
	static final String ACTION_EXPAND = "com.mivorio.dev712412.app997895.Audio555058.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev712412.app997895.Audio555058.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev712412.app997895.Audio555058.PlaylistManager.action.CANCEL";

	// Broadcasts from PlaylistManager
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev712412.app997895.Audio555058.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when loading ends without a playlist; EXTRA_STATUS tells why, for example STALE or
	 * NOT_FOUND.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app997895.Audio555058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Every error broadcast carries EXTRA_STATUS, plus the file name or playlist id when the
	 * caller supplies one.
	 */
	public static final String BROADCAST_ERROR = "com.mivorio.dev712412.app997895.Audio555058.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app997895.Audio555058.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev712412.app997895.Audio555058.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Intent extras
	public static final String EXTRA_FILENAME = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Shared preferences holding the persisted status
	private static final String PREFS_NAME = "com.mivorio.dev712412.app997895.Audio555058.PlaylistManager";
	/**
	 * Single preferences key holding PlaylistStatus.name() of the latest status; readStatus turns
	 * it back into the enum.
	 */
	private static final String KEY_STATUS = "STATUS";

	// Default maximum playlist age: one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	// Local broadcast manager
	private LocalBroadcastManager broadcastManager;

	// Current playlist
	private static Playlist lastPlaylist;

	// Current loader or expander object, which may be cancelled
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Both fields are written on the worker thread and read or cancelled from the main thread in
	 * onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistExpander expander;

	// Status flags
	private volatile boolean cancelled; // Total cancellation: all tasks were cancelled
	/**
	 * Once set, this flag stays true for the rest of this service instance, so every later load or
	 * expand check sees it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio555058_PlaylistManager() {
		super("Audio555058_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left running so the archive write can finish when the
		// service is destroyed; a running or pending expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Intents reach onStartCommand on the main thread before being queued, so a cancel
			// here interrupts the task that is running now instead of waiting behind it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued to onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String archiveName = intent.getStringExtra(EXTRA_FILENAME);
			final long age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			// An empty or missing file name fails at once with ERROR_LOADING and never creates a
			// loader.
			if (archiveName == null || "".equals(archiveName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(archiveName, null);
				return;
			}
			// The cancel check runs after loading returns, so a cancel that arrives during the
			// read still suppresses the LOADED broadcast.
			final Playlist playlist = loadPlaylist(archiveName, age);
			// Check whether loading was cancelled, either entirely or through the loader or expander
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(archiveName, null);
				return;
			}
			// Send broadcasts depending on status
			if (playlist != null) {
				if (playlist != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The loaded playlist becomes the shared current playlist only on success; on
					// failure the previous one is kept.
					lastPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, archiveName);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				return;
			} else {
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or
				// still LOADING if the open failed or was cancelled without an exception.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, archiveName);
				broadcastManager.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Copied to a local so the id and metadata stay those of the source even though
			// lastPlaylist is replaced below.
			final Playlist sourcePlaylist = lastPlaylist;
			// Make sure that the source playlist has been loaded
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String sourcePlaylistId = sourcePlaylist.id;
			Playlist playlist;
			// A missing resource id defaults to 0, which Resources.getStringArray rejects by
			// throwing Resources.NotFoundException.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String targetFileName = intent.getStringExtra(EXTRA_FILENAME);
			// Saving is requested only if the extra is true and the name is not empty; a null name
			// still passes this test, and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpansion = (!"".equals(targetFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				playlist = null;
				return;
			} else {
				// Make sure that resources can be retrieved
				final Resources resources = getResources();
				if (resources == null) {
					playlist = null;
				} else {
					// Create expander object
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
					if (expander == null) {
						playlist = null;
					} else {
						// Load string arrays and then expand
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						// The expander receives the source's title and id through its constructor
						// and the remaining metadata here, so the expanded playlist keeps the
						// source's descriptive fields.
						expander.description = sourcePlaylist.description;
						expander.author = sourcePlaylist.author;
						expander.artist = sourcePlaylist.artist;
						expander.album = sourcePlaylist.album;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Check whether expansion was cancelled through the expander
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylistId);
				return;
			}
			// If successful, then send broadcast and, if requested, save playlist
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService is notified with the source playlist, before lastPlaylist is
				// replaced by the expanded one.
				AudioService.onPlaylistExpanded(sourcePlaylist);

				// Send broadcast regarding completion
				if (playlist != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					lastPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}

				// If set, then save expanded playlist
				if (saveAfterExpansion) {
					// Saving runs on this same worker thread before the next queued intent, and
					// sets the status to SAVING and then SAVED or ERROR_SAVING.
					savePlaylist(playlist, targetFileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourcePlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String archiveName = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever the last load, expand or setCurrentPlaylist left; if that is null,
			// savePlaylist reports ERROR_SAVING.
			Playlist playlist = lastPlaylist;
			// Do save action
			savePlaylist(playlist, archiveName);
		} else if (ACTION_CANCEL.equals(action)) {
			// Handle in onStartCommand
		}
	}

	/**
	 * Returns the playlist read from archiveName, or null, setting a status for stale, missing and
	 * unreadable archives. The loader is kept in the field so onStartCommand can cancel it midway.
	 */
	private Playlist loadPlaylist(String archiveName, long age) {
		Playlist playlist = null;
		// Read from archive
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		try {
			// The time is taken before opening, so the time spent reading does not count toward
			// the age.
			final long now = System.currentTimeMillis();
			loader.open(this, archiveName);
			if (loader.isCancelled() || loader.hasFailed()) return null;
			// Archive loaded so check that it isn't too old
			final long ageDiff = now - loader.timestamp;
			// An age of 0 or less turns the check off. With the one-day default of 86400000 ms, an
			// archive written 25 hours ago gives ageDiff 90000000, so it is STALE. A timestamp in
			// the future gives a negative diff and is also STALE.
			if (age > 0 && (ageDiff < 0 || ageDiff > age)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// Build playlist from archive
			playlist = loader.readPlaylist(this);
			// Playlist is fresh
			setStatus(PlaylistStatus.FRESH);
			// The status is FRESH even if cancelled here; AudioService is told only when neither
			// cancel path fired, and onHandleIntent then reports the cancellation.
			if (!cancelled && !loader.isCancelled()) {
				AudioService.onPlaylistLoaded(playlist);
			}
			return playlist;
		} catch (FileNotFoundException e) {
			// This catch must stay before IOException, because FileNotFoundException is its
			// subclass.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	// Save current playlist contents to archive
	private void savePlaylist(Playlist playlist, String archiveName) {
		if (playlist == null || archiveName == null || "".equals(archiveName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(archiveName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Instantiate a PlaylistLoader object and save to archive
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, archiveName);
			setStatus(PlaylistStatus.SAVED);
			// Send broadcast regarding save
			final Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, archiveName);
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(archiveName, null);
		}
	}

	// Set status
	private void setStatus(PlaylistStatus value) {
		status = value;
		final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences == null) return;
		final SharedPreferences.Editor editPreferences = sharedPreferences.edit();
		if (editPreferences == null) return;
		editPreferences.putString(KEY_STATUS, value.name());
		editPreferences.commit();
	}

	/**
	 * Reads the current status into the broadcast, so callers must call setStatus before this.
	 */
	private void broadcastError(String archiveName, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (archiveName != null)
			broadcast.putExtra(EXTRA_FILENAME, archiveName);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}

	/**
	 * Uses the preferences file name as a namespace prefix; the char is appended to give, for
	 * example, PREFS_NAME followed by a dot.
	 */
	public static String getKeyPrefix() {
		return PREFS_NAME + '.';
	}

	/**
	 * Returns UNKNOWN when the key is absent. A stored name that is not a PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper parent) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = parent.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final String statusKey = KEY_STATUS;
			if (prefs.contains(statusKey))
				readStatus = PlaylistStatus.valueOf(prefs.getString(statusKey, PlaylistStatus.UNKNOWN.name()));
		}
		return readStatus;
	}

	static Intent createLoadIntent(Context parent, String file) {
		Intent broadcaster = new Intent(ACTION_LOAD, null, parent, Audio555058_PlaylistManager.class);
		broadcaster.putExtra(Audio555058_PlaylistManager.EXTRA_FILENAME, file);
		// A max age of 0 turns off the staleness check, so archives from createLoadIntent are
		// loaded however old they are.
		broadcaster.putExtra(Audio555058_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return broadcaster;
	}

	static boolean isLoading(ContextWrapper parent) {
		final PlaylistStatus readStatus = readStatus(parent);
		// EXPANDING counts as loading as well as saving, so one status can make both isLoading and
		// isSaving return true.
		return (readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper parent) {
		final PlaylistStatus readStatus = readStatus(parent);
		return (readStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper parent) {
		final PlaylistStatus readStatus = readStatus(parent);
		return (readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Lets other components supply the source for a later EXPAND or SAVE without a LOAD. It writes
	 * the same static field that the worker thread writes.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
}
