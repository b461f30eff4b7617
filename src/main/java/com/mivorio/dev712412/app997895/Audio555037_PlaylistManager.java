/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through in-app local broadcasts. Callers send ACTION_LOAD, ACTION_EXPAND,
 * ACTION_SAVE or ACTION_CANCEL intents. Load fills the static currentPlaylist, expand replaces it
 * with a playlist built from string-array resources, and save writes it to a file. Every step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so other
 * components can query progress through the static helpers. Cancellation arrives through
 * onStartCommand on the main thread and is checked by the worker between steps.
 */
package com.mivorio.dev712412.app997895;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background.
 */
public class Audio555037_PlaylistManager extends IntentService {

	/**
	 * Used for action and broadcast names only; the extra keys spell out their own literal prefix,
	 * so changing this value leaves them unchanged.
	 */
	private static final String PACKAGE_PREFIX = "com.mivorio.dev712412.app997895.Audio555037.PlaylistManager.";

	static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	static final String EXTRA_STATUS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILENAME = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

	/**
	 * Creates an Intent to load a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent(ACTION_LOAD, null, context, Audio555037_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 switches off the staleness check in loadPlaylist, so any saved
		// playlist, however old, is accepted.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0L);
		return i;
	}

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander builder = null;
	/**
	 * Only ever set to true, in onStartCommand, so once a cancel arrives every later load or
	 * expansion handled by this instance stops early.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives any one service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio555037_PlaylistManager()
	{
		super("Audio555037_PlaylistManager");
	}

	/**
	 * Gets the last status.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Must match the preferences file name used in setStatus, because this is how static
		// callers see the status the worker last wrote.
		SharedPreferences pref = context.getSharedPreferences("com.mivorio.dev712412.app997895.Audio555037.PlaylistManager", MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS"))
			status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	public static String getPackagePrefix()
	{
		return PACKAGE_PREFIX;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio555037_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Gets the current playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Goes by the persisted status rather than a running instance, so it works even while no
	 * service is alive.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return loadStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancel any running load or expansion
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// An expansion is cancelled regardless of status, unlike the loader above, which is left
		// alone while a save is running.
		if (builder != null && (builder.isPending() || builder.isRunning()))
			builder.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME); 
				
				// Maximum age of a playlist that may be loaded
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {
					// Load current playlist
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Stop loading?
					if (cancelled || (loader != null && loader.isCancelled()) || 
							(builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null) {
						// Notify receivers
						if (playlist != null) {
							Intent playlistReturn = new Intent();
							playlistReturn.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistReturn.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							playlistReturn.putExtra(EXTRA_FILENAME, filename);
							playlistReturn.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistReturn);
						}
					} else {
						Intent playlistReturn = new Intent();
						playlistReturn.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistReturn.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded: NOT_FOUND, STALE or
						// ERROR_LOADING, or LOADING if the loader failed or was cancelled without
						// throwing.
						playlistReturn.putExtra(EXTRA_STATUS, status.name());
						playlistReturn.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(playlistReturn);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Get current playlist
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Each id names a string-array resource; the four arrays are handed to the
					// expander together as files, titles, descriptions and track types.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME); // can be null
					// An empty filename disables saving, but a null one passes this test and then
					// makes savePlaylist report ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder is kept in a field so onStartCommand and onDestroy can
							// cancel it; shuffle, repeat, index and description are copied so the
							// expanded playlist keeps the playback settings.
							builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (builder != null) {
								String[] files = res.getStringArray(filesResourceId);
								String[] titles = res.getStringArray(titlesResourceId);
								String[] descriptions = res.getStringArray(descriptionsResourceId);
								String[] trackTypes = res.getStringArray(trackTypesResourceId);
								Playlist.PlaylistExpander expander = builder;
								expander.shuffleMode = playlist.shuffleMode;
								expander.currentIndex = playlist.getCurrentIndex();
								expander.repeatMode = playlist.repeatMode;
								expander.description = playlist.description;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
										.build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}

					// Checked after expand returns, so a cancel that arrives during expansion
					// drops the built result and reports CANCELLED_EXPANDING.
					if ((builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						// Notify receivers
						if (expandedPlaylist != null) {
							Intent playlistReturn = new Intent();
							playlistReturn.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistReturn.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared current one before
							// receivers are told, so a receiver that calls getCurrentPlaylist gets
							// the new one.
							currentPlaylist = expandedPlaylist;
							playlistReturn.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(playlistReturn);
						}
						
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at the moment this queued intent runs,
				// which may be the result of an earlier expand.
				setStatus(PlaylistStatus.SAVING);

				// Save current playlist
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the loader and builder even while the worker is busy.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (builder != null)
				builder.cancel();
			stopSelf();
		}

		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId); 
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before opening, so the time spent reading the file does not count toward
				// the playlist's age.
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with a one-day limit of 86,400,000 ms and a timestamp two days old,
					// the age is 172,800,000 ms, so the status becomes STALE and null is returned;
					// a timestamp in the future gives a negative age, which also counts as stale.
					long playlistAgeMillisecs = now - loader.timestamp;
					if (maxAgeMillisecs > 0 && 
							(playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The playlist is still returned when cancelled; it is the caller's own
					// cancellation check that discards it.
					if (!cancelled && !loader.isCancelled()) {
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Only the status is set here; the caller then sends PLAYLIST_NOT_LOADED carrying
				// that status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Rejects missing input before any file is touched, using the same error broadcast as a
		// failed write.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Save playlist
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Notify receivers
				Intent playlistReturn = new Intent();
				playlistReturn.setAction(BROADCAST_PLAYLIST_SAVED);
				playlistReturn.addCategory(Intent.CATEGORY_DEFAULT);
				playlistReturn.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(playlistReturn);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences pref = getSharedPreferences("com.mivorio.dev712412.app997895.Audio555037.PlaylistManager", MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the stored status is already visible to
				// loadStatus when the next step or a broadcast receiver checks it.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		// Notify
		Intent playlistReturn = new Intent();
		playlistReturn.setAction(BROADCAST_ERROR);
		playlistReturn.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers must call setStatus first for the broadcast to carry
		// the right reason.
		playlistReturn.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			playlistReturn.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			playlistReturn.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(playlistReturn);
	}

}
