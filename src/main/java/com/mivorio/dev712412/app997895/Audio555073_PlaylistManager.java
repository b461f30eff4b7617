/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can poll
 * progress through the static getStatus helpers. The static currentPlaylist is the shared handoff:
 * a successful load or expand replaces it, and SAVE writes it out. A CANCEL intent is caught in
 * onStartCommand on the main thread, which sets flags that the worker checks after loading and
 * around expansion.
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

public class Audio555073_PlaylistManager extends IntentService {

	/**
	 * Used in both the preferences file name and the action and broadcast prefix.
	 */
	static final private String APP_KEY = "Audio555073";

	// extras use a prefix without the app key
	static final private String EXTRA_PREFIX = "com.mivorio.dev712412.app997895.PlaylistManager.extra.";

	/**
	 * Holds a single "STATUS" key, written by setStatus and read by getStatus.
	 */
	static final private String PREFS_NAME = "com.mivorio.dev712412.app997895." + APP_KEY + ".PlaylistManager";

	/**
	 * Static so it outlives each service instance and can be reached through the static accessors.
	 */
	private static Playlist currentPlaylist;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager lbm;

	private volatile boolean cancelled;

	public Audio555073_PlaylistManager() {
		super("Audio555073_PlaylistManager");
	}

	/**
	 * Sends a max age of 0, so the loaded file is accepted whatever its age. The 86400000 ms
	 * default in onHandleIntent applies only when this extra is missing.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Audio555073_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader is cancelled
	 * or failed after open; in that last case the status stays LOADING. For example, with pMaxAge
	 * 86400000 and a file changed two hours ago, age is 7200000, so the file is read. A timestamp
	 * in the future gives a negative age, which is reported as STALE unless pMaxAge is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long pMaxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long lastModified = loader.timestamp;
					long age = now - lastModified;
					// a max age of zero or less accepts a playlist of any age
					if (pMaxAge <= 0L || (age >= 0 && age <= pMaxAge)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist only if no cancel arrived while
						// it was being read.
						if (!cancelled && !loader.isCancelled()) {
							AudioService.onPlaylistLoaded(playlist);
						}
					} else {
						setStatus(PlaylistStatus.STALE);
					}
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

	/**
	 * valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
	 * constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String st = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(st);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Shared by actions and broadcasts; unlike EXTRA_PREFIX, it includes APP_KEY.
	 */
	static public String getPrefix() {
		return "com.mivorio.dev712412.app997895." + APP_KEY + ".PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast, whose filename may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					Intent intent = new Intent();
					intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
					lbm.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so a getStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus pStatus) {
		status = pStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("STATUS", pStatus.name());
				e.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name goes with the error, so receivers can tell which operation
		// failed.
		intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		}
		lbm.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so lbm is set before anything is
		// broadcast.
		lbm = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// a save in progress is not cancelled
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status is, even during a save.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// Without the extra, only files at most one day old (86400000 ms) are accepted.
				long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel takes priority over any result, even a playlist that was fully
					// read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// loading was cancelled; setStatus to cancelled and broadcast error and return
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null){
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers calling getCurrentPlaylist
							// get the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
							broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
							lbm.sendBroadcast(broadcast);
						}
					} else {
						// The STATUS extra tells receivers why the load failed, for example STALE
						// or NOT_FOUND.
						Intent broadcast = new Intent();
						broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());
						broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
						lbm.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist unexpanded = currentPlaylist;
				if (unexpanded != null) {
					String unexpandedId = unexpanded.id;
					// Each resource id defaults to 0 when its extra is missing.
					int filesId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
					int descsId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					int typesId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						// expanding was cancelled; setStatus to cancelled and broadcast error
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.id);
						return;
					} else if (unexpanded != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander takes the id and title, and below the current index,
							// shuffle and repeat modes and description, so the expanded playlist
							// keeps its playback state.
							expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descsId);
								String[] tracktypes = res.getStringArray(typesId);
								expander.currentIndex = unexpanded.getCurrentIndex();
								expander.shuffleMode = unexpanded.shuffleMode;
								expander.repeatMode = unexpanded.repeatMode;
								expander.description = unexpanded.description;
								// The four string arrays are handed to expand in this order:
								// files, titles, descriptions, track types.
								playlist = expander.expand(files, titles, descriptions, tracktypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						// expanding was cancelled; setStatus to cancelled and broadcast error and return
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the playlist as it was before expansion;
						// currentPlaylist is replaced only afterwards.
						AudioService.onPlaylistExpanded(unexpanded);
						if (playlist != null) {
							// broadcast PLAYLIST_EXPANDED
							Intent broadcast = new Intent();
							broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
							lbm.sendBroadcast(broadcast);
						}
						if (save) {
							// The save starts only after PLAYLIST_EXPANDED has been broadcast, so
							// a save failure never hides a successful expansion.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getPrefix() + "action.SAVE").equals(action)) {
				// Saves the shared currentPlaylist; if none has been loaded or expanded yet, this
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				savePlaylist(playlist, filename);
			} else if ((getPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, so a CANCEL reaches the loader and
	 * expander while the worker thread is still busy. The intent is still passed to super, which
	 * queues it, but onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && (getPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (!(loader == null)) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (!(expander == null)) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
