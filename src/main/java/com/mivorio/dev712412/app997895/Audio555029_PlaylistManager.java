/*
 * Runs playlist work on a background worker one request at a time: LOAD reads a playlist file,
 * EXPAND builds a larger playlist from the current one using four string-array resources, and SAVE
 * writes the current playlist to a file. Each step stores its progress as a status name in shared
 * preferences, so other components can poll it through the static helpers, and reports its outcome
 * as a local broadcast. A loaded or expanded playlist is kept in a static field that outlives the
 * service instance. A CANCEL request is acted on in onStartCommand, which sets the volatile flags
 * and the loader and expander state while onHandleIntent may still be working. setStatus must run
 * before broadcastError, because the error broadcast carries the current status.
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

public class Audio555029_PlaylistManager extends IntentService {

	private static final String PREF_FILE = "com.mivorio.dev712412.app997895.Audio555029.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist survives after this service stops; it is read and replaced by other
	 * classes through the getter and setter.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	public Audio555029_PlaylistManager() {
		super("Audio555029_PlaylistManager");
	}

	private static final String ACTION_LOAD = "com.mivorio.dev712412.app997895.Audio555029.PlaylistManager.action.LOAD";

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
	 * maxAgeMillis > 0; intents without this extra default to one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio555029_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Returns null when the file is missing, cannot be read, is stale, or the loader reports
	 * cancelled or failed; in that last case the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
			try {
				// Taken before open, so time spent opening does not count toward the file's age.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
					;
				else {
					long ageMillis = now - playlistLoader.timestamp;
					// Example: with a one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms
					// before now, the age exceeds the limit and the file is STALE; a timestamp in
					// the future gives a negative age, which is also treated as stale.
					if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// A cancel that arrives while reading still leaves the status FRESH, but
						// AudioService is not told about the playlist.
						if (!cancelled && !playlistLoader.isCancelled()) {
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
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREF_STATUS, newStatus.name());
				ed.commit();
			}
		}  
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME");
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sets 0.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked again after loading, so a cancel that arrives mid-load gives
					// CANCELLED_LOADING even when a playlist was read.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent localIntent = new Intent();
								localIntent.setAction("com.mivorio.dev712412.app997895.Audio555029.PlaylistManager.broadcast.PLAYLIST_LOADED");
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers that call
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								localIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", filename);
								localIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcaster.sendBroadcast(localIntent);
							}
						} else {
							Intent localIntent = new Intent();
							localIntent.setAction("com.mivorio.dev712412.app997895.Audio555029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING if the loader reported failure.
							localIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS", status.name());
							localIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", filename);
							broadcaster.sendBroadcast(localIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else
				if ("com.mivorio.dev712412.app997895.Audio555029.PlaylistManager.action.EXPAND".equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					// Copied to a local so that a concurrent setCurrentPlaylist cannot swap the
					// source during expansion.
					final Playlist sourcePlaylist = currentPlaylist;
					Playlist playlist = null;
					if (sourcePlaylist != null) {
						// Callers must supply all four resource IDs; a missing extra gives 0, and
						// getStringArray throws Resources.NotFoundException for an ID that does
						// not exist.
						final int filesResId = intent.getIntExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID", 0);
						final int titlesResId = intent.getIntExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID", 0);
						final int descriptionsResId = intent.getIntExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						final int trackTypesResId = intent.getIntExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						final String filename = intent.getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME");
						// Only an empty filename disables saving here; a null filename passes this
						// test and then fails inside savePlaylist with ERROR_SAVING.
						final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError((String) null, sourcePlaylist.id);
							return;
						} else {
							if (sourcePlaylist != null) {
								Resources resources = getResources();
								if (resources != null) {
									// The expander takes the source's id and title; artist,
									// artwork, album and genre are copied onto it next.
									playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
									if (playlistExpander != null) {
										String[] files = resources.getStringArray(filesResId);
										String[] titles = resources.getStringArray(titlesResId);
										String[] descriptions = resources.getStringArray(descriptionsResId);
										String[] trackTypes = resources.getStringArray(trackTypesResId);
										playlistExpander.artist = sourcePlaylist.artist;
										playlistExpander.artwork = sourcePlaylist.artwork;
										playlistExpander.album = sourcePlaylist.album;
										playlistExpander.genre = sourcePlaylist.genre;
										playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
									}
								}
							}
						}
						// Catches a cancel that arrived through onStartCommand while the expansion
						// was being built.
						if ((playlistExpander != null) && playlistExpander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError((String) null, sourcePlaylist.id);
						} else {
							if (playlist != null) {
								setStatus(PlaylistStatus.EXPANDED);
								// AudioService receives the source playlist, while the expanded
								// one becomes current below.
								AudioService.onPlaylistExpanded(sourcePlaylist);
								if (playlist != null) {
									Intent localIntent = new Intent();
									localIntent.setAction("com.mivorio.dev712412.app997895.Audio555029.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
									localIntent.addCategory(Intent.CATEGORY_DEFAULT);
									currentPlaylist = playlist;
									localIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
									broadcaster.sendBroadcast(localIntent);
								}
								// Runs after the EXPANDED broadcast, so the status then moves on
								// to SAVING and then SAVED or ERROR_SAVING.
								if (saveAfterExpanding) {
									savePlaylist(playlist, filename);
								}
							} else {
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError((String) null, sourcePlaylist.id);
							}
						}
					} else {
						// There is no current playlist, so the error carries neither a filename
						// nor a playlist id.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, (String) null);
					}
				} else
					if ("com.mivorio.dev712412.app997895.Audio555029.PlaylistManager.action.SAVE".equals(action)) {
						setStatus(PlaylistStatus.SAVING);
						final String filename = intent.getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME");
						// savePlaylist itself rejects a null playlist or an empty filename.
						savePlaylist(currentPlaylist, filename);
					} else
						if (ACTION_CANCEL.equals(action)) {
							// Cancellation is handled in onStartCommand
						}
		}
	}

	/**
	 * On success it broadcasts PLAYLIST_SAVED and returns early. Invalid input or an IOException
	 * falls through to ERROR_SAVING. It replaces playlistLoader, so a cancel or onDestroy now acts
	 * on this saving loader.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent localIntent = new Intent();
					localIntent.setAction("com.mivorio.dev712412.app997895.Audio555029.PlaylistManager.broadcast.PLAYLIST_SAVED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(localIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Filename and id extras are added only when non-null; the status extra reflects the most
	 * recent setStatus.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev712412.app997895.Audio555029.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			localIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			localIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(localIntent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING also counts as loading, and isSaving below also treats EXPANDING as saving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus localStatus = readStatus(contextWrapper);
		return (localStatus == PlaylistStatus.LOADING) || (localStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus localStatus = readStatus(contextWrapper);
		return (localStatus == PlaylistStatus.SAVING) || (localStatus == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev712412.app997895.Audio555029.PlaylistManager.";
	}

	private static final String ACTION_CANCEL = "com.mivorio.dev712412.app997895.Audio555029.PlaylistManager.action.CANCEL";

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once. The
	 * cancel intent is still passed to super and later reaches onHandleIntent, where it does
	 * nothing.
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
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so the file write can finish; the expander is
		// cancelled whatever the status is.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null)
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
		}
		if (playlistExpander != null)
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		super.onDestroy();
	}

}
