/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Cancel intents are handled earlier, in
 * onStartCommand on the main thread, so they can flag the loader, expander and the cancelled field
 * while other work is still running. Every status change is kept in a volatile field and also
 * committed to private SharedPreferences, so the static query methods can read it from other
 * components. Expand and save both work on the static currentPlaylist, so a successful load or a
 * setCurrentPlaylist call must come first.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists in the background and
 * reports the results via local broadcasts.
 */
public class Audio555023_PlaylistManager extends IntentService {

	// Actions
	private static final String ACTION_LOAD = "com.mivorio.dev712412.app997895.Audio555023.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev712412.app997895.Audio555023.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev712412.app997895.Audio555023.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev712412.app997895.Audio555023.PlaylistManager.action.CANCEL";

	// Actions -- Broadcasts
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev712412.app997895.Audio555023.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev712412.app997895.Audio555023.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app997895.Audio555023.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app997895.Audio555023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Error broadcasts carry the status name under EXTRA_STATUS, plus the filename or playlist id
	 * when one is known.
	 */
	private static final String ACTION_ERROR = "com.mivorio.dev712412.app997895.Audio555023.PlaylistManager.broadcast.ERROR";

	// Extras
	private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Extras -- Broadcasts
	private static final String EXTRA_STATUS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS";

	// Preferences
	private static final String PREFERENCES_NAME = "com.mivorio.dev712412.app997895.Audio555023.PlaylistManager";
	/**
	 * Holds the enum constant's name, which getStatus turns back into a PlaylistStatus with
	 * valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives any one service instance. It is written by handleActionLoad,
	 * handleActionExpand and setCurrentPlaylist, and read when an expand or save intent runs.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;

	/**
	 * A maximum age of 0 makes loadPlaylist skip the age check, so any stored playlist is
	 * accepted. A load intent built without this extra falls back to the one-day default in
	 * onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio555023_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			String statusString = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusString);
		}

		return result;
	}

	/**
	 * All action and broadcast strings above begin with this prefix, so receivers can match them
	 * by prefix. The extra keys do not share it.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev712412.app997895.Audio555023.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio555023_PlaylistManager.currentPlaylist = playlist;
	}

	public Audio555023_PlaylistManager() {
		super("Audio555023_PlaylistManager");
	}

	/**
	 * The loader is stored in a field so onStartCommand and onDestroy can cancel it. Example: with
	 * maxAgeMillis 86400000 and a timestamp two days old, age is 172800000, which exceeds the
	 * limit, so the status becomes STALE and null is returned. A timestamp in the future gives a
	 * negative age and is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {

			try {
				// The clock is read before open, so time spent opening the file does not count
				// toward the age.
				long now = System.currentTimeMillis();

				playlistLoader.open(this, filename);

				// If the loader was cancelled or has failed, nothing is read and the status stays
				// LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.readPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService is told about the playlist only if neither the service nor
						// the loader was cancelled during the read.
						if (!cancelled && !playlistLoader.isCancelled()) {
							AudioService.onPlaylistLoaded(playlist);
						}
					}
				}

			} catch (FileNotFoundException e) {
				// A missing file is not treated as an error here. Null is returned and the caller
				// broadcasts PLAYLIST_NOT_LOADED with status NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this instance, so it must be set before any
		// intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A loader that is saving is left alone so the file write can finish. A pending or running
		// expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING with an error
	 * broadcast. A successful save returns early, while an IOException falls through to that same
	 * error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}

			try {
				playlistLoader.save(this, filename);

				// Notify listeners that the playlist has been saved.
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);

				broadcaster.sendBroadcast(intent);

				return;

			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}

	/**
	 * Volatile because it is replaced on the worker thread and cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Only the cancel intent sets this, and nothing in this class clears it. Once set, every later
	 * load in the same instance, and every expand that has a current playlist, ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * commit writes synchronously, so the static readers see the new status before any broadcast
	 * that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME,	Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}

	}

	/**
	 * The current status is included so receivers can tell which step failed, for example
	 * ERROR_SAVING versus CANCELLED_LOADING.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * This reads the persisted status, so it turns false as soon as an expansion ends in EXPANDED
	 * or any error status.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {

		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so even an invalid request passes
				// through LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the default maximum age is one day (86400000 ms).
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// An expander cancelled during an earlier expand intent also makes this load end
				// as CANCELLED_LOADING, even when a playlist was read.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled() == true)
						|| (playlistExpander != null && playlistExpander.isCancelled() == true)) {

					// Loading and/or expanding cancelled...
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					handleActionLoad(filename, playlist);
				} else {
					// The status extra gives the reason nothing was loaded: STALE, NOT_FOUND or
					// ERROR_LOADING, or LOADING when the loader reported a failure.
					Intent bIntent = new Intent();
					bIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					bIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bIntent.putExtra(EXTRA_STATUS, status.name());
					bIntent.putExtra(EXTRA_FILENAME, filename);

					broadcaster.sendBroadcast(bIntent);

				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// If no playlist has been loaded yet, no expander is built and the request ends as
				// ERROR_EXPANDING with a null id.
				Playlist playlistToExpand = currentPlaylist; // XXX: Using currentPlaylist!

				String playlistId = null;
				Playlist expandedPlaylist = null;
				int filesRdesId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;

				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;

					// Each resource id defaults to 0. No resource has that id, so getStringArray
					// would throw.
					filesRdesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this test, because "".equals(null) is false.
					// savePlaylist then rejects it with ERROR_SAVING.
					saveAfterExpanding = "".equals(filename) == false &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else {
						Resources res = this.getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									playlistToExpand.id, playlistToExpand.title);
							if (playlistExpander != null) {
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.artwork = playlistToExpand.artwork;
								playlistExpander.author = playlistToExpand.author;
								playlistExpander.link = playlistToExpand.link;

								String[] files = res.getStringArray(filesRdesId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);

								expandedPlaylist = playlistExpander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}

				}

				// Cancellation takes precedence: even if a playlist was built, it is discarded and
				// CANCELLED_EXPANDING is reported.
				if (playlistToExpand != null && playlistExpander != null && playlistExpander.isCancelled() == true) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {

					handleActionExpand(playlistToExpand, expandedPlaylist, filename,
							saveAfterExpanding);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId );
				}

			} else if (ACTION_SAVE.equals(action)) {
				// The save runs on currentPlaylist. If none is set, the result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// XXX: Using currentPlaylist!
				handleActionSave(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {

			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel can reach a loader or
	 * expander already running on the worker thread. The cancel intent is still passed to super,
	 * so it is also queued, but onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The playlist becomes currentPlaylist before the broadcast, so receivers calling
	 * getCurrentPlaylist see it. The status stays FRESH.
	 */
	private void handleActionLoad(String filename, Playlist playlist) {

		if (playlist != null) {

			// Notify listeners that the playlist has been loaded.
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}

	}
	/**
	 * AudioService receives the original playlist, while currentPlaylist is replaced by the
	 * expanded one before the broadcast. When saving follows, the status moves from EXPANDED to
	 * SAVING, then to SAVED or ERROR_SAVING.
	 */
	private void handleActionExpand(Playlist originalPlaylist, Playlist expandedPlaylist, String filename, boolean saveAfterExpanding) {

		// Notify listeners that the playlist has been expanded.
		setStatus(PlaylistStatus.EXPANDED);

		AudioService.onPlaylistExpanded(originalPlaylist);

		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		currentPlaylist = expandedPlaylist;
		intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		broadcaster.sendBroadcast(intent);

		if (saveAfterExpanding) {
			savePlaylist(expandedPlaylist, filename);
		}

	}
	private void handleActionSave(Playlist playlist, String filename) {
		savePlaylist(playlist, filename);
	}
}
