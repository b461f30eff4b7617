/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, writing each
 * stage as a status into private SharedPreferences so other components can query it through
 * readStatus and the is... helpers. onHandleIntent dispatches on the action. Load reads a file
 * through a PlaylistLoader and hands the result to AudioService. Expand builds a new playlist from
 * resource string arrays with a PlaylistExpander, optionally saving it, while save writes the
 * static current playlist. Outcomes go out as local broadcasts carrying filename, playlist id or
 * status extras. Cancel is handled in onStartCommand on the main thread, flagging the running
 * loader or expander so the worker sees it at its next check.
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

public class Audio555036_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives a single service instance; load and expand replace it on success,
	 * save and expand read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These four fields are volatile because onStartCommand and onDestroy write them on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared in this class, so once set it affects every
	 * later intent handled by this instance.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio555036_PlaylistManager()
	{
		super("Audio555036_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so the file is read whatever its
	 * timestamp; without the extra, onHandleIntent would use DEFAULT_MAX_AGE.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio555036_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		
		return intent;
	}
	
	/**
	 * Returns null on cancellation, loader failure, stale file, missing file or IO error; on
	 * cancel or hasFailed the status is left as LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// Age is measured as now minus the loader's timestamp: with maxAge 86400000 and a
				// timestamp 2 hours old, age is 7200000, so the file is read. A timestamp in the
				// future gives a negative age, which counts as STALE unless maxAge is 0 or less.
				long fileLastModified = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = fileLastModified - loader.timestamp;
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Status is already FRESH here, but AudioService is told only if no cancel
						// arrived while the file was being read.
						if (!cancelled && !loader.isCancelled())
						{
							AudioService.onPlaylistLoaded(playlist);
						}
					}
					else setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; valueOf round-trips because setStatus stores
	 * status.name(), and it would throw on a string that is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences name must match the one in setStatus, or readers would only ever see
		// UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev712412.app997895.Audio555036.PlaylistManager", MODE_PRIVATE);

		if ((prefs != null) && (prefs.contains("STATUS")))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	public static String getKeyPrefix()
	{
		return "com.mivorio.dev712412.app997895.Audio555036.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast, without touching the loader. On success the status is SAVED and a saved broadcast
	 * carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean error = false;
		
		if ((playlist == null) || (filename == null) || "".equals(filename)) {error = true;}

		if (!error)
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later cancel or onDestroy acts on this save loader.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio555036_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcastIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					error = true;
				}
			}
		}
		
		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Uses commit rather than apply, so the status is written before the worker continues and
	 * readStatus callers see each stage in order.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev712412.app997895.Audio555036.PlaylistManager", MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Created here because every broadcast path in onHandleIntent and broadcastError relies on
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader is not cancelled while the status is SAVING, so destroying the service does not
		// interrupt a save in progress.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the IntentService worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// DEFAULT_MAX_AGE applies only when the intent carries no max age extra.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
				
				if ((filename != null) && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Any of the three cancel signals turns the result into CANCELLED_LOADING. The
					// expander check can also see one left cancelled by an earlier expand in this
					// instance.
					if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Audio555036_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Set before the broadcast so a receiver calling
								// getCurrentPlaylist gets the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// A null playlist without cancellation means loadPlaylist set STALE,
							// NOT_FOUND or ERROR_LOADING, or left LOADING; the status extra lets
							// receivers tell these apart.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio555036_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				
				// Snapshot of the static field, so a setCurrentPlaylist call during expansion does
				// not change which playlist is expanded.
				Playlist currPlaylist = currentPlaylist;
				String playlistId = null;
				if (currPlaylist != null)
				{
					playlistId = currPlaylist.id;
					// All four resource ids are needed; 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for an id it cannot find.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename gives null, which is not equal to "", so saving can still
					// be requested; savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// A cancel that arrived before expansion starts ends the intent here without
					// building anything.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currPlaylist.id);
						return;
					}
					else if (currPlaylist != null)
					{
						Resources resources = getResources();
						
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.title);
							
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.description = currPlaylist.description;
								expander.artwork = currPlaylist.artwork;
								expander.author = currPlaylist.author;
								expander.artist = currPlaylist.artist;
								
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}							
						}
					}

					// Checked before the null test, so a cancelled expander reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives currPlaylist, the playlist before expansion, while
						// currentPlaylist is replaced by the expanded one below.
						AudioService.onPlaylistExpanded(currPlaylist);

						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio555036_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpanding)
						{
							// The status then moves from EXPANDED to SAVING and ends as SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// No current playlist was set, so there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or filename ends as ERROR_SAVING inside savePlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				//Otherwise do nothing, as this is handled by onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as soon as the intent arrives, so a cancel takes effect while an
	 * earlier intent is still running rather than waiting in the queue. The cancel intent is still
	 * passed to super, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null)
			{
				expander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The status extra is the current field value, so each caller sets the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Gets the current playlist
	 * @return the current playlist.  Will return null if none has been set
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, so any component with a ContextWrapper can check
	 * progress without a reference to the service.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static final String ACTION_LOAD = "com.mivorio.dev712412.app997895.Audio555036.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev712412.app997895.Audio555036.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev712412.app997895.Audio555036.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev712412.app997895.Audio555036.PlaylistManager.action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev712412.app997895.Audio555036.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app997895.Audio555036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app997895.Audio555036.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev712412.app997895.Audio555036.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev712412.app997895.Audio555036.PlaylistManager.broadcast.ERROR";
	
	static final String EXTRA_STATUS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILENAME = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE = "com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 86400000 ms is 24 hours.
	 */
	public static final long DEFAULT_MAX_AGE = 86400000L;
}
