/*
 * An IntentService that loads, expands and saves playlists on its worker thread, reports each
 * outcome as a local broadcast, and saves a PlaylistStatus in shared preferences so other
 * components can poll it. onHandleIntent dispatches by action. Load reads a file through
 * Playlist.PlaylistLoader and checks its age. Expand builds a new playlist from the current one
 * plus string-array resources and can then save it. Save writes the current playlist. The static
 * currentPlaylist is the shared state: load and expand replace it, while expand and save read it.
 * Cancel requests go through onStartCommand, which sets volatile flags that the worker checks.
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

public class Audio555026_PlaylistManager extends IntentService
{
	/**
	 * Intent actions accepted by onHandleIntent and onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev712412.app997895.Audio555026.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev712412.app997895.Audio555026.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev712412.app997895.Audio555026.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev712412.app997895.Audio555026.PlaylistManager.action.CANCEL";	
	
	/**
	 * Broadcast actions sent through the LocalBroadcastManager; error broadcasts carry the status
	 * name in EXTRA_STATUS.
	 */
	private static final String PLAYLIST_SAVED = "com.mivorio.dev712412.app997895.Audio555026.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_LOADED = "com.mivorio.dev712412.app997895.Audio555026.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.mivorio.dev712412.app997895.Audio555026.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_ERROR = "com.mivorio.dev712412.app997895.Audio555026.PlaylistManager.broadcast.ERROR";
	private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app997895.Audio555026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREFIX = "com.mivorio.dev712412.app997895.Audio555026.PlaylistManager.";
	/**
	 * 24*60*60*1000 = 86,400,000 ms, used only when a load intent has no EXTRA_MAX_AGE extra.
	 */
	private static final long DEFAULT_MAX_AGE = 24*60*60*1000; // By default, an age older than 24 hrs is "stale"
	private static final String PREFERENCE_NAME = "com.mivorio.dev712412.app997895.Audio555026.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";
	/**
	 * Static, so it is shared by every service instance and outlives each one; load and expand
	 * replace it only after they succeed.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; setStatus also writes this value to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so a cancel request on the main thread can reach the loader or expander that
	 * the worker is using.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * Assigned in onCreate, which runs before any intent is handled; every broadcast goes through
	 * it.
	 */
	private LocalBroadcastManager broadcaster;

	public Audio555026_PlaylistManager()
	{
		super("Audio555026_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is read.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(Audio555026_PlaylistManager.ACTION_LOAD, null, context, Audio555026_PlaylistManager.class);
		result.putExtra(Audio555026_PlaylistManager.EXTRA_FILENAME, filename);
		result.putExtra(Audio555026_PlaylistManager.EXTRA_MAX_AGE, 0L);
		return result;
	}
	
	/**
	 * Returns null when the loader is cancelled or fails, when the file is stale, or when an
	 * exception is caught; in each case the status shows the reason.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist result = null;
		// A new loader for each call, stored in the field so that onStartCommand can cancel it.
		playlistStore = new Playlist.PlaylistLoader();
		if (null != playlistStore)
		{
			try
			{
				long now = System.currentTimeMillis();
				playlistStore.open(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
				{
					// For example, with a max age of 86,400,000 and a file written one hour ago,
					// age is 3,600,000, so the playlist is read; a timestamp in the future gives a
					// negative age, which passes only when the max age is 0 or less.
					long age = now - (playlistStore.timestamp);
					if (maxAgeMilliseconds <= 0 || (0 <= age && age <= maxAgeMilliseconds))
					{
						result = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist only when no cancel has arrived,
						// but FRESH is recorded either way.
						if (!cancelled && !playlistStore.isCancelled())
						{
							AudioService.onPlaylistLoaded(result);					
						}
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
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
		
		return result;
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any context, even when no
	 * service instance exists. It returns UNKNOWN when the key is absent. valueOf throws if the
	 * stored text is not a constant name; setStatus only ever writes names.
	 */
	static PlaylistStatus readStatus(ContextWrapper preferencesDomainContext)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences store = preferencesDomainContext.getSharedPreferences(PREFERENCE_NAME, 0);
		if (null != store)
		{
			if (store.contains(PREFERENCE_STATUS))
			{
				String statusString = store.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusString);
			}
		}
		return result;
	}

	public static String getPrefix()
	{
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all lead to ERROR_SAVING plus
	 * an error broadcast. Success leads to SAVED plus a PLAYLIST_SAVED broadcast with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;			
		if (null != playlist && null != filename && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (null != playlistStore)
			{
				try
				{
					playlistStore.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}
		
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field first, then persists the status with commit, which writes synchronously on
	 * the calling thread, so a readStatus right after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences store = getSharedPreferences(PREFERENCE_NAME, 0);
		if (null != store)
		{
			SharedPreferences.Editor editor = store.edit();
			if (null != editor)
			{
				editor.putString(PREFERENCE_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status, so callers must call setStatus before this to report the right
	 * reason.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These helpers test the last persisted status; a handler that returns without writing a final
	 * status leaves LOADING or EXPANDING stored.
	 */
	static boolean isExpanding(ContextWrapper preferencesDomainContext)
	{
		PlaylistStatus status = Audio555026_PlaylistManager.readStatus(preferencesDomainContext);
		return status == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper preferencesDomainContext)
	{
		PlaylistStatus status = Audio555026_PlaylistManager.readStatus(preferencesDomainContext);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}

	static boolean isSavingOrExpanding(ContextWrapper preferencesDomainContext)
	{
		PlaylistStatus status = Audio555026_PlaylistManager.readStatus(preferencesDomainContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is not cancelled while SAVING, so a file write in progress is not interrupted;
	 * the expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy()
	{
		// Tell any ongoing operations to stop
		if (status != PlaylistStatus.SAVING) // Don't try to cancel if writing
		{
			if (null != playlistStore && (playlistStore.isPending() || playlistStore.isRunning()))
			{
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
			}
		}
		if (null != expander && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * IntentService calls this on one worker thread, one intent at a time, in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (null != intent)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Persisted first, so isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
				
				Playlist playlist = null;
				if (null != filename && !"".equals(filename))
				{
					// After the load, a cancel seen on the flag, the loader or the expander turns
					// the result into CANCELLED_LOADING, even if a playlist was read.
					playlist = loadPlaylist(filename, maxAge);
					
					// If cancelled, abort broadcasting
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
							(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}				

				// currentPlaylist is set before the broadcast, so receivers that call
				// getCurrentPlaylist get the new playlist.
				if (null != playlist)
				{
					if (null != playlist)
					{
						Intent sendIntent = new Intent();
						sendIntent.setAction(PLAYLIST_LOADED);
						sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						sendIntent.putExtra(EXTRA_FILENAME, filename);
						sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(sendIntent);
					}
					return;
				}
				else
				{
					// The status sent here tells receivers why: STALE, NOT_FOUND, ERROR_LOADING,
					// or LOADING when the loader reported failure without throwing.
					Intent sendIntent = new Intent();
					sendIntent.setAction(PLAYLIST_NOT_LOADED);
					sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
					sendIntent.putExtra(EXTRA_STATUS, status.name());
					sendIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(sendIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist original = currentPlaylist;
				
				Playlist expanded = null;
				// Captured up front so that every error broadcast below can name the playlist; it
				// is null when there is no current playlist.
				String playlistId = original!=null ? original.id : null;
				if (null != original)
				{
					// Each resource id defaults to 0 when its extra is missing, so the caller must
					// supply all four string arrays.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a non-empty filename; a null filename passes
					// this test, but savePlaylist then reports ERROR_SAVING.
					final boolean saveWhenExpanded = !"".equals(expandedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					}
					else
					{
						// Make the expanded playlist
						if (null != original)
						{
							Resources r = this.getResources();
							if (null != r)
							{
								// Stored in the field so that onDestroy and onStartCommand can
								// cancel it mid-expansion; the original's metadata is copied onto
								// it before expand runs.
								expander = new Playlist.PlaylistExpander(original.id, original.title);
								if (null != expander)
								{
									String[] files = r.getStringArray(filesResId);
									String[] titles = r.getStringArray(titlesResId);
									String[] descriptions = r.getStringArray(descriptionsResId);
									String[] trackTypes = r.getStringArray(trackTypesResId);
									expander.description = original.description;
									expander.author = original.author;
									expander.artwork = original.artwork;
									expander.artist = original.artist;
									expanded = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// If cancelled, abort broadcasting
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					// Reached only when the expander was not cancelled; a null result means
					// expansion failed or resources were unavailable.
					if (null != expanded)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the original playlist, while currentPlaylist
						// becomes the expanded one just below.
						AudioService.onPlaylistExpanded(original);
						if (null != expanded)
						{
							Intent sendIntent = new Intent();
							sendIntent.setAction(PLAYLIST_EXPANDED);
							sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							sendIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcaster.sendBroadcast(sendIntent);
						}
						
						// Runs after the EXPANDED broadcast, so the final status becomes SAVED or
						// ERROR_SAVING.
						if (saveWhenExpanded)
						{
							savePlaylist(expanded, expandedFilename);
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
					// No current playlist to expand, so the error broadcast carries a null
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again only when its inputs are valid; otherwise it
				// moves straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist original = currentPlaylist;
				final String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(original, savedFilename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}		
	}	

	/**
	 * Runs on the main thread before super queues the intent, so a cancel takes effect while an
	 * earlier intent is still being handled. The queued cancel intent itself does nothing in
	 * onHandleIntent. The cancelled flag is never cleared in this instance.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (null != intent)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (null != playlistStore)
				{
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
				}
				if (null != expander)
				{
					expander.cancel();
				}
				
				// Asks the service to stop, which leads to onDestroy once the queued work ends.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
