/*
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. The last
 * loaded or expanded playlist is kept in a static field, and EXPAND and SAVE read it, so a load or
 * a setCurrentPlaylist call has to come first. Each step records a PlaylistStatus in a volatile
 * field and in private preferences, which activities poll through readStatus and the is* helpers.
 * CANCEL is caught in onStartCommand on the main thread while a request may still be running; it
 * sets a flag and cancels the live loader or expander, and onHandleIntent checks both after its
 * long steps.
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

public class Audio555017_PlaylistManager extends IntentService {
	// Loads, expands and saves playlists on a background thread and reports the results
	// through local broadcasts. The current status is also kept in the shared preferences.
	private static final String ACTION_LOAD = actionPrefix() +"action.LOAD";
	/**
	 * These constants call actionPrefix(), a static method, so they get their value during class
	 * initialization even though it is declared further down.
	 */
	private static final String ACTION_SAVE = actionPrefix()+"action.SAVE";
	private static final String ACTION_EXPAND = actionPrefix()+"action.EXPAND";
	private static final String ACTION_CANCEL = actionPrefix()+"action.CANCEL";

	/**
	 * Extra keys are full literal strings rather than actionPrefix() values. Receivers of the
	 * broadcasts must read these same keys; EXTRA_FILENAME, for example, appears on load, save and
	 * error broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLIS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * setStatus writes this preference file and readStatus reads it, both with MODE_PRIVATE, which
	 * is how status passes from the service to activities.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev712412.app997895.Audio555017.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String BROADCAST_PLAYLIST_LOADED = actionPrefix()+"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = actionPrefix()+"broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix()+"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = actionPrefix()+"broadcast.ERROR";

	/**
	 * Static so that it survives this service instance, which IntentService stops once its queue
	 * drains. LOAD and EXPAND replace it, while EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Never reset within an instance: once a CANCEL arrives, every later LOAD or EXPAND handled by
	 * the same instance ends as cancelled. SAVE does not check it.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audio555017_PlaylistManager() {
		super("Audio555017_PlaylistManager");
	}

	/**
	 * Creates an intent that asks this service to load the given playlist file.
	 * A maximum age of 0 means the cached playlist is never treated as stale.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio555017_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Passing 0 here overrides the 24-hour default that onHandleIntent would otherwise use.
		intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set up before any intent is handled, so every broadcast path can rely on it being
		// non-null.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop any running loader, unless a save is in progress.
		if(status != PlaylistStatus.SAVING 
        && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			// savePlaylist also stores its writer in playlistLoader, which is why a SAVING status
			// leaves it untouched. A loader marked CANCELLED makes loadPlaylist and onHandleIntent
			// take their cancelled paths.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Stop any running expander.
		if(playlistExpander != null
		&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// The platform can hand a null intent here after restarting the service, so there is
		// nothing to do.
		if(intent == null)
			return;
		
		final String action = intent.getAction();
		
		if(ACTION_LOAD.equals(action)) {
			// Set first so that isLoading reports true even while the filename is being checked.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default of 1000*60*60*24 = 86,400,000 ms applies only when the extra is missing.
			// createLoadIntent always passes 0, which turns the age check off.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 1000L*60L*60L*24L); // 24 hours
			if(filename == null || "".equals(filename)) {
				// Status must be set before broadcastError, because the error broadcast carries
				// the current status name.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and returns null
			// on every failure.
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// A CANCEL can arrive while loadPlaylist runs, so all three cancel sources are checked
			// before anything is broadcast.
			if(!cancelled
			&& (playlistLoader == null || !playlistLoader.isCancelled())
			&& (playlistExpander == null || !playlistExpander.isCancelled())) {
				if(playlist != null) {
					// Tell the player/activity this new playlist is ready
					final Intent playlistChangedIntent = new Intent();
					playlistChangedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					playlistChangedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before sending, so a receiver that calls getCurrentPlaylist already
					// sees the new playlist.
					setCurrentPlaylist(playlist);
					playlistChangedIntent.putExtra(EXTRA_FILENAME, filename);
					playlistChangedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(playlistChangedIntent);
				} else {
					final Intent playlistErrorIntent = new Intent();
					playlistErrorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries whatever status loadPlaylist left, e.g. "STALE" when the file is too
					// old or "NOT_FOUND" when it is missing. If open() reported a cancel or
					// failure without throwing, the status is still "LOADING".
					playlistErrorIntent.putExtra(EXTRA_STATUS, status.name());
					playlistErrorIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistErrorIntent);
				}
			} else { // Cancelled through onStartCommand().
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Snapshot of the static field, so a concurrent setCurrentPlaylist cannot swap the
			// playlist in the middle of expansion.
			final Playlist playlistToExpand = currentPlaylist;
			if(playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String)null, (String)null);
				return;
			}
			final String expandedPlaylistId = playlistToExpand.id;
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
			final boolean saveAfterExpanding;
			// An empty filename turns saving off. A null filename still follows the boolean extra,
			// and savePlaylist then ends with ERROR_SAVING.
			if("".equals(saveFilename))
				saveAfterExpanding = false;
			else
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			final Playlist expandedPlaylist;

			// Checked before touching resources, so a cancel that came in earlier skips the whole
			// expansion.
			if(cancelled) {
				expandedPlaylist = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String)null, playlistToExpand.id); 
				return;

			}
			else if(playlistToExpand != null) {
				// Read the track arrays from the passed resource ids and expand the playlist with them.
				final Resources resources = getResources();
				if(resources != null) {
					// Kept in the field so that onStartCommand can cancel it while expand() is
					// running.
					playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);


					if(playlistExpander != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);

						// Playlist metadata is carried over, so the built playlist keeps the
						// original description, genre, author and artwork.
						playlistExpander.description = playlistToExpand.description;
						playlistExpander.genre = playlistToExpand.genre;
						playlistExpander.author = playlistToExpand.author;
						playlistExpander.artwork = playlistToExpand.artwork;
						expandedPlaylist = playlistExpander
								.expand(files, titles, descriptions, trackTypes)
								.build();
					} else {
						expandedPlaylist = null;
					}
				} else
					expandedPlaylist = null;
			} else {
				expandedPlaylist = null;
			}

			// The expander may have been cancelled during expand(), so this is checked before the
			// result is accepted as EXPANDED.
			if(playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String)null, expandedPlaylistId); 
				return;
			}

			if(expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService is told before currentPlaylist is replaced with the expanded one.
				AudioService.onPlaylistExpanded(playlistToExpand);

				if(expandedPlaylist != null) {
					// Tell the player/activity this new playlist is ready
					final Intent playlistChangedIntent = new Intent();
					playlistChangedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					playlistChangedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(expandedPlaylist);
					playlistChangedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(playlistChangedIntent);
				}
				// Runs after the EXPANDED broadcast. savePlaylist moves the status on to SAVING
				// and then to SAVED or ERROR_SAVING, so the stored status no longer reads
				// EXPANDED.
				if(saveAfterExpanding) {
					// Save the newly expanded playlist after expansion.
					savePlaylist(expandedPlaylist, saveFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String)null, expandedPlaylistId);
			}

		}

		else if(ACTION_SAVE.equals(action)) {
			// Save the currentPlaylist to the given file.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Uses the static playlist. If nothing has been loaded yet it is null, and
			// savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}

		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand().
		}
	}

	// Save a playlist to a file and broadcast the result.
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError((String)filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces any earlier loader in the field, so a cancel from onStartCommand reaches this
		// save.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if(playlistLoader == null)
			return;
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent playlistSavedIntent = new Intent();
			playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(playlistSavedIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// Load a playlist from the given file. Returns null if loading failed, was cancelled,
	// or the stored playlist is older than maxAgeMillis (when maxAgeMillis > 0).
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// A new loader for each request, stored in the field so that a CANCEL can mark it while
		// open() is reading.
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {
			try {
				// Taken before open(), so the age is measured from when loading started, not from
				// when reading finished.
				final long startTimeMillis = System.currentTimeMillis();
				playlistLoader.open(this, filename);

				if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					return null;
				}

				// Example: a start of 1,000,000 and a timestamp of 900,000 give an age of 100,000
				// ms, which is fresh under the 86,400,000 default. A timestamp of 1,100,000 gives
				// -100,000 and is treated as stale.
				long ageMillis = startTimeMillis - playlistLoader.timestamp;

				// A max age of 0 or less skips the check, so any stored playlist is accepted.
				if(maxAgeMillis > 0L) {
					// A negative age means the timestamp lies in the future.
					if(ageMillis < 0L || ageMillis > maxAgeMillis) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}

				final Playlist playlist = playlistLoader.readPlaylist(this);
				// FRESH is recorded even if a cancel arrived meanwhile; onHandleIntent checks the
				// cancel flags afterwards and overrides the status.
				setStatus(PlaylistStatus.FRESH);
				// Keeps AudioService from being told about a load that was cancelled partway
				// through.
				if(!cancelled && !playlistLoader.isCancelled()) {
					AudioService.onPlaylistLoaded(playlist);
				}
				
				return playlist;

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		if(readStatus(contextWrapper) == PlaylistStatus.EXPANDING)
			return true;	
		else
			return false;
	}

	/**
	 * EXPANDING counts as loading as well.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus currentStatus = readStatus(contextWrapper);
		if(currentStatus == PlaylistStatus.LOADING
		|| currentStatus == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true for EXPANDING as well as for SAVING.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus currentStatus = readStatus(contextWrapper);
		if(currentStatus == PlaylistStatus.SAVING
		|| currentStatus == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		// Reads the same preference file that setStatus commits to. Without a stored value, the
		// result is UNKNOWN.
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(preferences != null && preferences.contains(PREF_STATUS)) {
			currentStatus = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}


		return currentStatus;
	}

	/**
	 * Called on the worker thread. commit() writes synchronously, so an activity that reads right
	 * afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;

		// Save the status change so it can be checked inside Activities.
		final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(preferences == null) 
			return;
		final SharedPreferences.Editor preferencesEditor = preferences.edit();
		if(preferencesEditor == null) 
			return;
		preferencesEditor.putString(PREF_STATUS, newStatus.name());
		preferencesEditor.commit();
	}

	private void broadcastError(String playlistfileName, String expandedPlaylistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Uses the field rather than a parameter, so callers must call setStatus first.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if(playlistfileName != null) {
			intent.putExtra(EXTRA_FILENAME, playlistfileName);
		}
		if(expandedPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	public static String actionPrefix() {
		return "com.mivorio.dev712412.app997895.Audio555017.PlaylistManager.";
	}

	/**
	 * Initialised to UNKNOWN for each instance. The preference value, not this field, is what
	 * survives between instances.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		// A cancel request is handled here right away instead of waiting in the queue for onHandleIntent().
		if(intent == null)
			return super.onStartCommand(intent, flags, startid);

		final String incomingAction = intent.getAction();

		if(ACTION_CANCEL.equals(incomingAction)) {
			// onStartCommand runs on the main thread as soon as the intent arrives, unlike
			// onHandleIntent, which would only see CANCEL after the running request finished.
			cancelled = true;
			if(playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(playlistExpander != null)
				playlistExpander.cancel();
			// stopSelf leads to onDestroy, which again cancels a running expander and, unless the
			// status is SAVING, a running loader.
			stopSelf();
		}
		// The CANCEL intent is still passed on to the queue, where onHandleIntent treats it as a
		// no-op.
		return super.onStartCommand(intent, flags, startid);
	}

	/**
	 * Lets code outside this service set the playlist that EXPAND and SAVE work on.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
}
