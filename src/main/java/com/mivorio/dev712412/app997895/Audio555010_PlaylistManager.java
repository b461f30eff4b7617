/*
 * Loads, expands and saves playlists as queued background work, and reports each outcome through
 * local broadcasts. Each action intent first passes through onStartCommand on the main thread and
 * is then handled by onHandleIntent on the worker thread, one intent at a time. A cancel request
 * instead takes effect at once in onStartCommand, by flagging the loader or expander that the
 * worker is using. The result is kept in a static field that later saves and expansions read. Each
 * status change is written to shared preferences, so the static busy helpers can read it without a
 * service instance.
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

public class Audio555010_PlaylistManager extends IntentService {
	/**
	 * Preferences file that holds the last status under PREF_STATUS; setStatus writes it and
	 * readStatus reads it.
	 */
	private static final String BACKUP_PREFS = "com.mivorio.dev712412.app997895.Audio555010.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Every ACTION_ and BROADCAST_ string begins with this prefix, while the PARM_ extra keys use
	 * a different one.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev712412.app997895.Audio555010.PlaylistManager.";

	private static final String ACTION_LOAD = "com.mivorio.dev712412.app997895.Audio555010.PlaylistManager.action.LOAD";
	private static final String PARM_FILENAME = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME";
	private static final String PARM_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 86,400,000 ms is 24 hours; it is used only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	private static final String ACTION_EXPAND = "com.mivorio.dev712412.app997895.Audio555010.PlaylistManager.action.EXPAND";
	private static final String PARM_FILES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID";
	private static final String PARM_TITLES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PARM_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PARM_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PARM_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_SAVE = "com.mivorio.dev712412.app997895.Audio555010.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL = "com.mivorio.dev712412.app997895.Audio555010.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev712412.app997895.Audio555010.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app997895.Audio555010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app997895.Audio555010.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev712412.app997895.Audio555010.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev712412.app997895.Audio555010.PlaylistManager.broadcast.ERROR";

	private static final String PARM_STATUS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS";

	private static final String PARM_PLAYLIST_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID";


	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives a single service instance; it is replaced after a successful load or
	 * expansion and is read by ACTION_SAVE and ACTION_EXPAND.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Mirrors the value that setStatus persists; broadcastError and the not-loaded broadcast copy
	 * its name into their extras.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Builds an explicit LOAD intent with a max age of 0, which turns off the staleness check in
	 * loadPlaylist because that check runs only when maxAge is above zero.
	 */
	static Intent createLoadIntent(final Context context,
			final String fileName) {
		Intent intent = new Intent(
				ACTION_LOAD, null,
				context, Audio555010_PlaylistManager.class);
		intent.putExtra(PARM_FILENAME,
				fileName);
		intent.putExtra(
				PARM_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the parsed playlist, or null when opening is cancelled or fails, or the file is
	 * stale, missing or unreadable. The loader goes into the shared field first, so a cancel that
	 * arrives meanwhile can reach it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlistData = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return (playlistData);
		}
		try {
			long now = System.currentTimeMillis();
			loader.open(this, filename);
			// No status is set on this path, so it stays LOADING and the caller's not-loaded
			// broadcast reports LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				return (playlistData);
			}
			// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age
			// exceeds maxAge, so the status is STALE; a timestamp later than now gives a negative
			// age, which is also STALE.
			final long age = now - loader.timestamp;
			if (maxAge > 0
					&& (age < 0L || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return (playlistData);
			}
			playlistData = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told only when neither flag shows a cancel, but the caller checks
			// again and may still report CANCELLED_LOADING.
			if (!cancelled && !loader.isCancelled()) {
				AudioService.onPlaylistLoaded(playlistData);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return (playlistData);
	}

	/**
	 * Returns UNKNOWN when the key was never written; otherwise the stored text goes to valueOf,
	 * so it has to match a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences(
				BACKUP_PREFS, 0);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				final String str = prefs.getString(
						PREF_STATUS,
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(str);
			}
		}
		return (status);
	}

	public static String getActionPrefix() {
		return (ACTION_PREFIX);
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	private void savePlaylist(Playlist p, String fileName) {
		// A null playlist or a null or empty name is reported as ERROR_SAVING, and the error
		// broadcast carries the file name only if it is not null.
		if (p == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader wrapping the playlist is stored in the shared field; while the status is
		// SAVING, onDestroy does not mark it cancelled.
		loader = new Playlist.PlaylistLoader(p);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(PARM_FILENAME,
					fileName);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Updates the field and commits synchronously, so a static reader sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				BACKUP_PREFS, 0);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREF_STATUS,
						status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Reads the status field, so callers set the error status before calling this; the filename
	 * and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PARM_STATUS,
				status.name());
		if (filename != null) {
			intent.putExtra(PARM_FILENAME,
					filename);
		}
		if (playlistId != null) {
			intent.putExtra(
					PARM_PLAYLIST_ID,
					playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return (currentPlaylist);
	}

	/**
	 * EXPANDING counts as busy for both loading and saving in the helpers below.
	 */
	static boolean isExpanding(final ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isBusyLoading(final ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isBusySaving(final ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Audio555010_PlaylistManager() {
		super("Audio555010_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While a save is under way the loader is left alone; otherwise a running or pending loader is
	 * marked cancelled, and a running or pending expander is cancelled in every case before
	 * teardown.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null
					&& (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		// Intents arrive here one at a time on the worker thread, so only one load, expand or save
		// runs at once.
		final String action = intent.getAction();
		if (ACTION_LOAD
				.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent
					.getStringExtra(PARM_FILENAME);
			// A missing extra falls back to 24 hours, while createLoadIntent always supplies 0.
			final long maxAge = intent
					.getLongExtra(
							PARM_MAX_AGE_MILLISECS,
							DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist p = loadPlaylist(filename, maxAge);
			// Any of the three flags turns the outcome into CANCELLED_LOADING, even when
			// loadPlaylist returned a playlist.
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (p != null) {
				Intent broadcast = null;
				if (p != null) {
					broadcast = new Intent();
					broadcast
					.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast is sent, so receivers that call getCurrentPlaylist
					// see the new playlist.
					currentPlaylist = p;
					broadcast
					.putExtra(
							PARM_FILENAME,
							filename);
					broadcast
					.putExtra(
							PARM_PLAYLIST_ID,
							p.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				Intent broadcast = new Intent();
				broadcast
				.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(
						PARM_STATUS,
						status.name());
				broadcast.putExtra(
						PARM_FILENAME,
						filename);
				broadcastManager.sendBroadcast(broadcast);
			}
			return;
		}
		if (ACTION_EXPAND
				.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the playlist left by the last load, expansion or
			// setCurrentPlaylist; when there is none, ERROR_EXPANDING is broadcast without an id.
			Playlist p = currentPlaylist;
			if (p != null) {
				final String playlistId = p.id;
				final int resIdFiles = intent.getIntExtra(
						PARM_FILES_RES_ID, 0);
				final int resIdTitles = intent
						.getIntExtra(
								PARM_TITLES_RES_ID,
								0);
				final int resIdDescriptions = intent
						.getIntExtra(
								PARM_DESCRIPTIONS_RES_ID,
								0);
				final int resIdTrackTypes = intent
						.getIntExtra(
								PARM_TRACK_TYPES_RES_ID,
								0);
				final String fileName = intent
						.getStringExtra(PARM_FILENAME);
				// Only an empty name is excluded here; a null name with the flag set still reaches
				// savePlaylist, which then reports ERROR_SAVING.
				final boolean savePlaylistAfterExpanding = (!"".equals(fileName))
						&& intent.getBooleanExtra(
								PARM_SAVE_AFTER_EXPANDING,
								false);

				Playlist expanded = null;
				taskEnded: {
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					}
					if (p != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									p.id, p.title);
							if (expander != null) {
								// The four arrays are looked up by the resource ids from the
								// intent and passed to the expander together, and artist, album,
								// artwork and genre are copied from the source playlist.
								final String[] files = resources
										.getStringArray(resIdFiles);
								final String[] titles = resources
										.getStringArray(resIdTitles);
								final String[] descriptions = resources
										.getStringArray(resIdDescriptions);
								final String[] trackTypes = resources
										.getStringArray(resIdTrackTypes);
								expander.artist = p.artist;
								expander.album = p.album;
								expander.artwork = p.artwork;
								expander.genre = p.genre;
								expanded = expander.expand(files,
										titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// A cancel from onStartCommand or onDestroy during expansion takes precedence over
				// a finished result.
				if (expander != null
						&& expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(p);
					if (expanded != null) {
						Intent broadcast = new Intent();
						broadcast
						.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast
						.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before the broadcast; the
						// optional save that follows then moves the status from EXPANDED to SAVING
						// and on to SAVED or ERROR_SAVING.
						currentPlaylist = expanded;
						broadcast
						.putExtra(
								PARM_PLAYLIST_ID,
								expanded.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					if (savePlaylistAfterExpanding) {
						savePlaylist(expanded, fileName);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		if (ACTION_SAVE
				.equals(action)) {
			// savePlaylist sets SAVING again and ends with either SAVED or ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String fileName = intent
					.getStringExtra(PARM_FILENAME);
			savePlaylist(currentPlaylist, fileName);
			return;
		}
		// This intent is queued behind earlier ones, so it only reaches this point after they have
		// finished.
		if (ACTION_CANCEL
				.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel can reach work that
		// onHandleIntent is still doing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL
					.equals(action)) {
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
		// The superclass queues every intent, cancel included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
