/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. The intent's action picks the branch
 * in onHandleIntent; createLoadIntent builds load requests. A cancel is caught earlier in
 * onStartCommand, on the main thread, which sets flags the worker checks. Each step writes a
 * PlaylistStatus both to a volatile field and to SharedPreferences, so other components can read
 * it through the static isLoading, isSaving and isExpanding helpers. The last loaded or expanded
 * playlist sits in a static field that expand and save read.
 */
package com.mivorio.dev712412.app997895;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio555071_PlaylistManager extends IntentService {
	// extras
	private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID";
	
	// actions
	private static final String ACTION_BASE = "com.mivorio.dev712412.app997895.Audio555071.PlaylistManager";
	/**
	 * Actions and broadcasts all start with ACTION_BASE, so getActionPrefix lets receivers match
	 * every one of them by prefix.
	 */
	private static final String ACTION_CANCEL = ACTION_BASE+".action.CANCEL";
	private static final String ACTION_LOAD = ACTION_BASE+".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE+".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE+".action.SAVE";
	
	// broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE+".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE+".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE+".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE+".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_BASE+".broadcast.ERROR";
	
	// prefs
	private static final String PREFS_KEY = "com.mivorio.dev712412.app997895.Audio555071.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives a single service instance; load and expand replace it, save reads it,
	 * and other classes reach it through the static accessors.
	 */
	private static com.mivorio.dev712412.app997895.Playlist loadedPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;
	
	public Audio555071_PlaylistManager() {
		super("Audio555071_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio555071_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file at any age, unlike the one-day default
		// used when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the file opens, is neither cancelled nor failed, and is young
	 * enough; otherwise it returns null and leaves the reason in the status. The loader is kept in
	 * a field so a cancel from onStartCommand or onDestroy can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long millis = System.currentTimeMillis();
				loader.open(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age runs from the loader's stored timestamp to the time taken before
					// opening. Example: a max of 86,400,000 ms and a file saved 2 hours earlier
					// give 7,200,000 ms, which passes; a timestamp in the future gives a negative
					// age and the status STALE.
					long ageMillis = millis - loader.timestamp;
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only if no cancel arrived while the playlist was
						// being read, even though the status is already FRESH.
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
	
	public static String getActionPrefix() {
		return ACTION_BASE+".";
	}
	
	/**
	 * Returns UNKNOWN when setStatus has stored nothing yet; the stored text is an enum name,
	 * turned back into a PlaylistStatus with valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, 0);
		if (prefs != null) {
			if (prefs.contains(PREFS_KEY_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * EXPANDING counts as loading here, and in isSaving also as saving, since an expand can end
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Saves only a non-null playlist to a non-empty filename. Success returns early after the
	 * SAVED broadcast; rejected input or an IOException falls through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				final Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(savedIntent);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates both the in-memory field and shared preferences; commit writes synchronously, so a
	 * getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_KEY, 0);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(PREFS_KEY_STATUS, status.name());
				prefsEdit.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers set the status first; the filename and playlist
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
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
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so the write is not marked cancelled; a pending
		// or running expander is cancelled in every case.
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
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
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
		// Every intent, a cancel included, is still passed on, so the queue also receives the
		// cancel, which onHandleIntent ignores.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max age defaults to one day in milliseconds.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel from the flag, the loader or the expander wins over a loaded result
					// and is reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast so receivers
							// can fetch it with getLoadedPlaylist.
							loadedPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// A null result without a cancel carries the status loadPlaylist left,
						// such as NOT_FOUND or STALE.
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion starts from whatever playlist the last load or expand left; with none,
				// it ends as ERROR_EXPANDING with no id.
				final Playlist sourcePlaylist = loadedPlaylist;
				if (sourcePlaylist != null) {
					Playlist expandedPlaylist = null;
					final String sourcePlaylistId = sourcePlaylist.id;
					// All four array ids default to 0, which is not a valid resource id, so
					// callers must supply each one.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					boolean save = false;
					// A null filename also passes this test and lets save be true; savePlaylist
					// then rejects it as ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						return;
					} else {
						if (sourcePlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
								if (expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);

									// Position, repeat and shuffle modes and description are
									// copied so the expanded playlist keeps the source's playback
									// state.
									expander.currentIndex = sourcePlaylist.getCurrentIndex();
									expander.repeatMode = sourcePlaylist.repeatMode;
									expander.shuffleMode = sourcePlaylist.shuffleMode;
									expander.description = sourcePlaylist.description;
									
									final Playlist.PlaylistExpander builder = expander.expand(files, titles, descriptions, trackTypes);
									expandedPlaylist = builder.build();
								}
							}
						}
					}
					// A cancel during expansion discards any playlist that was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService gets the source playlist, before loadedPlaylist is
							// replaced with the expanded one.
							AudioService.onPlaylistExpanded(sourcePlaylist);
							
							if (expandedPlaylist != null) {
								final Intent expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = expandedPlaylist;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(expandedIntent);
							}
							
							// Saving runs after the expanded broadcast, so receivers see EXPANDED
							// before the status moves to SAVING.
							if (save) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourcePlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the current static playlist; savePlaylist sets SAVING again and deals with
				// a null playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
}
