/*
 * Runs playlist work in the background as an IntentService, taking LOAD, EXPAND, SAVE and CANCEL
 * actions and handling the first three one at a time on its worker thread. Each step records its
 * progress through setStatus, which also writes the status name to shared preferences, so static
 * helpers such as readStatus and isLoadingOrExpanding can check it from any context. Results go
 * out as local broadcasts and through the static loadedPlaylist, which EXPAND and SAVE read and
 * which a successful LOAD or EXPAND replaces. CANCEL is caught in onStartCommand on the main
 * thread, where it sets the cancelled flag and cancels the current loader or expander.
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

public class Audio555022_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes this field on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader		loader				= null;
	private volatile Playlist.PlaylistExpander	expander		= null;
	/**
	 * Static, so a loaded playlist outlives this service instance and is still there for a later
	 * EXPAND or SAVE intent.
	 */
	private static Playlist											loadedPlaylist	= null;
	/**
	 * Set only by CANCEL and never reset, so every later LOAD or EXPAND handled by this instance
	 * reports cancellation.
	 */
	private volatile boolean										cancelled				= false;
	private LocalBroadcastManager								broadcaster			= null;

	public Audio555022_PlaylistManager()
	{
		super("Audio555022_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a saved file of any age; without the extra,
	 * onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555022.PlaylistManager.action.LOAD");
		intent.setClass(context, Audio555022_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable, too old, or the loader was cancelled or
	 * failed during open; the status set here is what the not-loaded broadcast reports. Example:
	 * with maxAgeMillis 86,400,000 and a file written 90,000,000 ms earlier, fileAge exceeds the
	 * limit, so the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before open, so the age is measured from the start of the load rather than
				// after the file is opened.
				long currentTime = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long fileAge = currentTime - loader.timestamp;
					// a max age of zero or less accepts a saved playlist of any age
					if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis))
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The playlist is still returned when cancelled here; onHandleIntent then
						// sees the cancellation and reports CANCELLED_LOADING instead of a loaded
						// broadcast.
						if (!cancelled && !loader.isCancelled())
						{
							AudioService.onPlaylistLoaded(playlist);
						}
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same preference file and STATUS key that setStatus writes; if nothing has been written
		// yet, the result stays UNKNOWN.
		SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev712412.app997895.Audio555022.PlaylistManager", 0);
		if (sp != null && sp.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix()
	{
		return "com.mivorio.dev712412.app997895.Audio555022.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
	 * error broadcast, as an IOException during save does.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onDestroy can see it; onDestroy leaves the loader alone while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev712412.app997895.Audio555022.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(intent);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}

		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev712412.app997895.Audio555022.PlaylistManager", 0);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev712412.app997895.Audio555022.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so receivers can tell which step failed; the filename and
		// playlist id are added only when non-null.
		intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the persisted status, not the instance field, so they work from any
	 * ContextWrapper without a reference to the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before any intent is handled, because every result and error path sends
		// through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Marks the loader cancelled unless a save is under way, so destroying the service does
		// not abandon a write in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev712412.app997895.Audio555022.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME");
				// The one-day default applies only when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Also true if an expander cancelled during an earlier EXPAND is still held,
					// since that field is not cleared between intents.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent loaded = new Intent();
								loaded.setAction("com.mivorio.dev712412.app997895.Audio555022.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loaded.addCategory(Intent.CATEGORY_DEFAULT);
								// The static is updated before the broadcast, so a receiver
								// calling getLoadedPlaylist gets the new playlist.
								loadedPlaylist = playlist;
								loaded.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", filename);
								loaded.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcaster.sendBroadcast(loaded);
							}
						}
						else
						{
							Intent notLoaded = new Intent();
							notLoaded.setAction("com.mivorio.dev712412.app997895.Audio555022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING if the loader failed during open
							// without throwing.
							notLoaded.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS", status.name());
							notLoaded.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", filename);
							broadcaster.sendBroadcast(notLoaded);
						}
					}
				}
			}
			else if ("com.mivorio.dev712412.app997895.Audio555022.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the playlist from a previous LOAD or setLoadedPlaylist; with
				// none it ends in ERROR_EXPANDING with no playlist id.
				Playlist playlist = loadedPlaylist;
				if (playlist != null)
				{
					boolean expanded = false;
					String playlistId = playlist.id;
					int filesResourceId = intent.getIntExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceId = intent.getIntExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null filename still reads the flag,
					// and savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfter = "".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					if (!cancelled)
					{
						if (playlist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null)
								{
									String[] files = resources.getStringArray(filesResourceId);
									String[] titles = resources.getStringArray(titlesResourceId);
									String[] descriptions = resources.getStringArray(descriptionsResourceId);
									String[] types = resources.getStringArray(trackTypesResourceId);
									expander.name = playlist.title;
									expander.artist = playlist.artist;
									expander.description = playlist.description;
									expander.album = playlist.album;
									// Set before expand runs, so success below also depends on
									// expandedPlaylist being non-null.
									expanded = true;
									expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
								}
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}

					// Checked first, so a cancel that arrives during expansion wins over a
					// playlist that was built anyway.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded && expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// Called before loadedPlaylist is replaced, with the playlist that was
						// read at the start of this action.
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null)
						{
							Intent loaded = new Intent();
							loaded.setAction("com.mivorio.dev712412.app997895.Audio555022.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							loaded.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcaster.sendBroadcast(loaded);
						}
						if (saveAfter)
						{
							// Runs after the EXPANDED broadcast, moving the status on to SAVING
							// and then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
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
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev712412.app997895.Audio555022.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME");
				// Saves whatever loadedPlaylist holds right now; if none has been loaded, this
				// ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
			else if ("com.mivorio.dev712412.app997895.Audio555022.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Handled here because onHandleIntent takes intents in order and would only see CANCEL
		// after the current job ends. The intent is still passed to super, so it is queued and
		// later reaches the empty CANCEL branch.
		if (!(intent == null || !"com.mivorio.dev712412.app997895.Audio555022.PlaylistManager.action.CANCEL".equals(intent.getAction())))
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
}
