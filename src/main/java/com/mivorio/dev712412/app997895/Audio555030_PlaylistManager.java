/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. Each job updates a status field that is mirrored into
 * private shared preferences, so static helpers such as isLoading can read it from other
 * components. A static field holds the current playlist; a successful load or expand sets it, and
 * expand and save read it, so a load or setCurrentPlaylist call must come first. Cancel requests
 * are caught in onStartCommand on the main thread, where they set volatile flags that the worker
 * checks between steps.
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

public class Audio555030_PlaylistManager extends IntentService {
	
	/**
	 * Shared by the request actions and the result broadcasts; getActionPrefix exposes it so
	 * receivers can match them.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev712412.app997895.Audio555030.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev712412.app997895.Audio555030.PlaylistManager";
	/**
	 * Preference key whose value is the PlaylistStatus name written by setStatus and parsed by
	 * readStatus.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS";
	
	/**
	 * Static, so it outlives any one service instance and is visible to other classes through
	 * getCurrentPlaylist.
	 */
	private static Playlist CURRENT_PLAYLIST;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and never cleared in this instance, so later load and expand jobs in
	 * the same instance also report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so that cancel handling and onDestroy can reach the job in progress; each
	 * load or save replaces the loader, and each expand replaces the expander.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio555030_PlaylistManager() {
		super(Audio555030_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * commit() writes synchronously, so readStatus already returns the new value before any
	 * broadcast that follows is sent.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra lets receivers tell which step failed; the filename and id extras are added
	 * only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so an existing file loads
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST,
				null, context, Audio555030_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return CURRENT_PLAYLIST;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		CURRENT_PLAYLIST = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts both here and in isSaving, because an expansion may end in a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained before any intent is handled; every result goes through it, so only receivers
		// in this app's process see the broadcasts.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Stop any unfinished load or expansion, but let a running save complete
		if (status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
			(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Intents reach this method on the main thread before being queued, so a cancel takes effect
	 * while a job is still running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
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
				// Calling stopSelf() with no start id stops the service, which triggers onDestroy
				// and makes the IntentService drop requests still queued.
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
	 * or failed. In the last two cases the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open, so the age is measured from the moment the request started.
				long currentTime = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() &&
					!loader.hasFailed()) {
					// Example: maxAge 86,400,000 and a file written 90,000,000 ms ago give
					// ageMillis 90,000,000, which is greater than maxAge, so the status becomes
					// STALE and null is returned. A negative age (timestamp in the future) is also
					// stale, and a maxAge of 0 or less skips the check.
					long ageMillis = (currentTime - loader.timestamp);
					if (maxAge > 0L &&
						(ageMillis < 0L ||
						 ageMillis > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is notified only if no cancel arrived while the file was
						// being read.
						if (!cancelled && !loader.isCancelled()) {
							AudioService.onPlaylistLoaded(loadedPlaylist);
						}
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING. Success returns
	 * early, so only failures reach the error lines at the end.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null &&
			filename != null &&
			!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// onDestroy does not cancel this loader while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of one day (86,400,000 ms) applies only when the extra is absent.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if (filename == null ||
					"".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of the three cancel sources turns the result into CANCELLED_LOADING,
					// even when a playlist was read.
					if (!cancelled &&
						!(loader != null && loader.isCancelled()) &&
						!(expander != null && expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent responseIntent = new Intent();
								responseIntent.setAction(ACTION_PLAYLIST_LOADED);
								responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast goes out, so receivers calling
								// getCurrentPlaylist get this playlist.
								CURRENT_PLAYLIST = playlist;
								responseIntent.putExtra(EXTRA_FILENAME, filename);
								responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(responseIntent);
							}
						} else {
							Intent responseIntent = new Intent();
							responseIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING if
							// the loader was cancelled or failed.
							responseIntent.putExtra(EXTRA_STATUS, status.name());
							responseIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(responseIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = CURRENT_PLAYLIST;
				Playlist newPlaylist = null;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Missing resource-id extras default to 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving requires both a filename other than "" and the extra set to true.
					boolean saveAfter = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checked before any resources are read, so an earlier cancel skips the
					// expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							newPlaylist = null;
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist takes the artwork, album, artist and genre
								// of the current playlist, along with its id and title.
								expander.artwork = playlist.artwork;
								expander.album = playlist.album;
								expander.artist = playlist.artist;
								expander.genre = playlist.genre;
								newPlaylist = expander
										.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// A cancel during expansion overrides any result it produced.
					if (expander != null &&
						expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (newPlaylist != null) {
							Intent responseIntent = new Intent();
							responseIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the current playlist happens after AudioService is
							// notified and before the broadcast carrying the new id.
							CURRENT_PLAYLIST = newPlaylist;
							responseIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(responseIntent);
						}
						// The save runs on this same worker thread, so its SAVED or error
						// broadcast follows the EXPANDED one.
						if (saveAfter) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Reached when nothing has been loaded or set as the current playlist yet.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = CURRENT_PLAYLIST;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Already handled in onStartCommand()
			}
		}
	}
}
