/*
 * Loads, expands and saves playlists on the IntentService worker thread. It reports progress by
 * persisting a PlaylistStatus name to SharedPreferences and by sending local broadcasts.
 * onHandleIntent dispatches on the intent action: LOAD goes through loadPlaylist, EXPAND builds a
 * new playlist from four string-array resources on top of the static currentPlaylist and can save
 * it afterwards, and SAVE writes currentPlaylist to a file. Cancellation is handled in
 * onStartCommand, which sets volatile fields that the worker checks. The static queries read the
 * persisted status, so other components can check progress with only a ContextWrapper.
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

public class Audio555049_PlaylistManager extends IntentService
{
	/**
	 * onHandleIntent handles LOAD, EXPAND and SAVE; CANCEL is acted on in onStartCommand instead,
	 * so it can take effect while an earlier intent is still being processed.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev712412.app997895.Audio555049.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev712412.app997895.Audio555049.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev712412.app997895.Audio555049.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev712412.app997895.Audio555049.PlaylistManager.action.CANCEL";
	/**
	 * The four resource-ID extras name string arrays read with getStringArray; a missing extra
	 * yields 0, which is not a valid resource ID.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A value of zero or less disables the age check in loadPlaylist; if the extra is absent,
	 * onHandleIntent uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Carries the name() of the PlaylistStatus current when a NOT_LOADED or ERROR broadcast is
	 * sent.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS";
	/**
	 * All broadcasts go through LocalBroadcastManager, so only receivers in this process get them.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app997895.Audio555049.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev712412.app997895.Audio555049.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app997895.Audio555049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev712412.app997895.Audio555049.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev712412.app997895.Audio555049.PlaylistManager.broadcast.ERROR";
	private static final String PREFIX = "com.mivorio.dev712412.app997895.Audio555049.PlaylistManager.";
	/**
	 * The preferences file that holds the last status, written by setStatus and read by the static
	 * getStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev712412.app997895.Audio555049.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Most recently loaded or expanded playlist
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while the worker
	 * thread replaces them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * When this is true, the playlist loading/expanding tasks should be cancelled as soon as possible.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the persisted status for this instance; onDestroy reads it to decide whether the
	 * loader may be cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio555049_PlaylistManager()
	{
		super("Audio555049_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the stored playlist however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent(Audio555049_PlaylistManager.ACTION_LOAD, null, context, Audio555049_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns null on cancellation, failure, staleness or an exception; the status is left
	 * unchanged in the cancelled or failed case and set to STALE, NOT_FOUND or ERROR_LOADING
	 * otherwise.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillsecs)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if( loader != null )
		{
			try
			{
				long start = System.currentTimeMillis();
				loader.open(this, filename);

				if( loader.isCancelled() || loader.hasFailed() )
				{
					// Loading was cancelled or stopped
					return null;
				}

				// Age of the stored playlist
				long age = start - loader.timestamp;
				if( maxAgeMillsecs > 0 && (age < 0 || age > maxAgeMillsecs) )
				{
					// The playlist is stale.
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// Fully load playlist
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified only if no cancel arrived during the read, but the
				// status is already FRESH either way.
				if( !cancelled && !loader.isCancelled() )
				{
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch( FileNotFoundException e )
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch( IOException e )
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if the
	 * stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
		if( prefs != null && prefs.contains(PREF_STATUS) )
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips straight to the failure path; otherwise
	 * the playlist is wrapped in a new loader that replaces the loader field.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if( playlist != null && filename != null && !"".equals(filename) )
		{
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if( loader == null )
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				// On success, receivers learn which file was written; the method returns here so
				// the error path below is not reached.
				broadcastManager.sendBroadcast(savedIntent);
				return;
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
		}

		// If we make it down here, the save failed.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Override IntentService
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must run before any intent is handled, because every broadcast in this class uses
		// broadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancel a loader that is still working, unless it is saving
		if( status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()) )
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Cancel an expander that is still working
		if( expander != null && (expander.isPending() || expander.isRunning()) )
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel reaches a worker that
		// is busy with an earlier intent. Nothing resets cancelled, so later LOAD and EXPAND
		// intents handled by this instance are treated as cancelled.
		if( intent != null && ACTION_CANCEL.equals(intent.getAction()) )
		{
			// Set cancelled
			cancelled = true;

			// Cancel loader
			if( loader != null )
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			// Cancel expander
			if( expander != null )
			{
				expander.cancel();
			}

			// Stop service
			stopSelf();
		}

		// The cancel intent is still queued by super, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if( intent != null )
		{
			final String action = intent.getAction();
			if( ACTION_LOAD.equals(action) )
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24 × 60 × 60 × 1000 gives 86,400,000 ms.
				long maxAgeMillsecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				Playlist playlist = null;

				if( filename != null && !"".equals(filename) )
				{
					playlist = loadPlaylist(filename, maxAgeMillsecs);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The expander field may still hold the expander from an earlier EXPAND intent in
				// this instance.
				if( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) )
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if( playlist != null )
				{
					if( playlist != null )
					{
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast, so receivers can fetch the
						// playlist through getCurrentPlaylist.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else
				{
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING, or still
					// LOADING when the loader failed without an exception.
					loadedIntent.putExtra(EXTRA_STATUS, status.name());
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			}
			else if( ACTION_EXPAND.equals(action) )
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Expansion builds on the playlist last loaded or expanded; without one, it
				// reports ERROR_EXPANDING with a null playlist ID.
				Playlist basePlaylist = currentPlaylist;
				String basePlaylistId = null;
				if( basePlaylist != null )
				{
					basePlaylistId = basePlaylist.id;

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, and savePlaylist then rejects
					// it with ERROR_SAVING.
					boolean saveAfterExpanding = ( !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) );

					if( cancelled )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, basePlaylist.id);
						return;
					}
					else if( basePlaylist != null )
					{
						Resources res = getResources();
						if( res != null )
						{
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if( expander != null )
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(trackTypesResId);

								// The expanded playlist inherits the base playlist's title,
								// description, author and artwork.
								expander.name = basePlaylist.title;
								expander.description = basePlaylist.description;
								expander.author = basePlaylist.author;
								expander.artwork = basePlaylist.artwork;

								playlist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}

					if( expander != null && expander.isCancelled() )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, basePlaylistId);
						return;
					}
					else if( playlist != null )
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the base playlist, not the newly built one.
						AudioService.onPlaylistExpanded(basePlaylist);
						if( playlist != null )
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing currentPlaylist means a later ACTION_SAVE writes the
							// expanded playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
						if( saveAfterExpanding )
						{
							// The save runs on the same worker thread after the EXPANDED
							// broadcast, so the status moves through EXPANDED, then SAVING, then
							// SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, basePlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, basePlaylistId);
				}
			}
			else if( ACTION_SAVE.equals(action) )
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever currentPlaylist holds at this point, so a SAVE queued after a
				// LOAD or EXPAND writes that intent's result.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if( ACTION_CANCEL.equals(action) )
			{
				// Handled in onStartCommand.
			}
		}
	}

	/**
	 * Updates the field and the preference together; commit writes synchronously, so a getStatus
	 * call that runs after this method returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// Save status to a SharedPreference
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if( prefs != null )
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(PREF_STATUS, status.name());
				ed.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers set the status before broadcasting an error.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if( filename != null )
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if( playlistId != null )
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	public static String getPrefix()
	{
		return PREFIX;
	}
}
