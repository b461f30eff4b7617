/*
 * Runs playlist loading, expansion and saving as queued background requests. Each LOAD, EXPAND or
 * SAVE intent is handled one at a time on the service's worker thread. Progress goes to a private
 * SharedPreferences entry, "STATUS", so the static helpers can report it to other components.
 * Results and failures go out as local broadcasts. The loaded or expanded playlist is kept in a
 * static field that later EXPAND and SAVE requests read. A CANCEL intent is caught in
 * onStartCommand, which raises volatile flags that the worker thread checks between steps.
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

public class Audio555068_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives a single service instance; LOAD and EXPAND replace it, and EXPAND and
	 * SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;

	private static final String ACTION_PREFIX =
		"com.mivorio.dev712412.app997895.Audio555068.PlaylistManager";

	/**
	 * The trailing dot lets callers append their own suffix directly to the prefix.
	 */
	public static String getActionPrefix() { return ACTION_PREFIX + "."; }

	private static final String ACTION_LOAD =
		ACTION_PREFIX + ".action.LOAD";

	private static final String ACTION_SAVE =
		ACTION_PREFIX + ".action.SAVE";

	private static final String ACTION_EXPAND =
		ACTION_PREFIX + ".action.EXPAND";

	static final String ACTION_CANCEL =
		ACTION_PREFIX + ".action.CANCEL";

	private static final String EXTRA_PREFIX =
		"com.mivorio.dev712412.app997895.PlaylistManager";

	private static final String EXTRA_FILE_NAME =
		EXTRA_PREFIX + ".extra.FILENAME";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + ".extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + ".extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + ".extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS =
		EXTRA_PREFIX + ".extra.STATUS";

	private static final String BROADCAST_PREFIX =
		"com.mivorio.dev712412.app997895.Audio555068.PlaylistManager";

	private static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + ".broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + ".broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + ".broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_ERROR =
		BROADCAST_PREFIX + ".broadcast.ERROR";

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; the code only ever sets it to true.
	 */
	private volatile boolean cancelled;

	/**
	 * Holds the most recent loader so onDestroy and onStartCommand can cancel it from another
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * In-memory copy of the last value given to setStatus; broadcastError and the NOT_LOADED
	 * broadcast report it, and onDestroy checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	public Audio555068_PlaylistManager()
	{
		super(Audio555068_PlaylistManager.class.getSimpleName());
	}

	/**
	 * An explicit intent aimed at this service; without the max-age extra, onHandleIntent would
	 * apply a one-day limit instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(
			ACTION_LOAD, null, context, Audio555068_PlaylistManager.class);

		intent.putExtra(EXTRA_FILE_NAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check.

		return intent;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored string that is not an enum name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(
			Audio555068_PlaylistManager.ACTION_PREFIX, Context.MODE_PRIVATE);

		if (preferences != null)
		{
			if (preferences.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(preferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Takes the current time before opening, then compares it with the file's stored timestamp.
	 * Example: with a limit of 86,400,000 ms and a file saved 90,000,000 ms earlier, the age
	 * exceeds the limit, so STALE is set and null is returned. A negative age also counts as stale
	 * unless the limit is 0 or less. If the loader ends cancelled or failed without throwing, no
	 * status is set and the caller's LOADING stays.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				long milliseconds = System.currentTimeMillis();
				loader.open(this, fileName);

				if (!(loader.isCancelled() || loader.hasFailed()))
				{
					long age = milliseconds - loader.timestamp;

					if ((maxAgeMilliseconds <= 0) ||
						((age >= 0) && (age <= maxAgeMilliseconds)))
					{
						playlist = loader.readPlaylist(this);
						// FRESH is recorded even if a cancel arrives during the read; only the
						// AudioService notification is skipped then.
						setStatus(PlaylistStatus.FRESH);

						if (!cancelled && !loader.isCancelled())
						{
							AudioService.onPlaylistLoaded(playlist);
						}
					}
					else
					{
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();

				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty name. Any other input, or an IOException from
	 * save, ends in ERROR_SAVING plus an error broadcast. On success, SAVED is set and the file
	 * name goes out in a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		boolean success = false;

		if ((playlist != null) && (fileName != null) && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, fileName);
					success = true;
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();

					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILE_NAME, fileName);
					broadcastManager.sendBroadcast(intent);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}

		if (!success)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus calls from other components see the new value as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences preferences = getSharedPreferences(
			Audio555068_PlaylistManager.ACTION_PREFIX, Context.MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends whatever status is current, so every caller sets the specific error status before
	 * calling this.
	 */
	private void broadcastError(String fileName, String playlistID)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (fileName != null) intent.putExtra(EXTRA_FILE_NAME, fileName);
		if (playlistID != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Created before any intent is handled; all the handler paths send their broadcasts
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish when the service is destroyed; otherwise a pending
		// or active read or write is marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// Unlike the loader, a running expander is cancelled whatever the status is.
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
				// The default limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when the
				// intent lacks the extra.
				final long maxAgeMilliseconds =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

				Playlist playlist = null;

				if ((fileName == null) || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					playlist = loadPlaylist(fileName, maxAgeMilliseconds);

					// The expander field is checked too, so a cancelled expander left from an
					// earlier EXPAND on this instance also marks this load cancelled.
					if (cancelled || ((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();

								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The loaded playlist becomes the shared input for later EXPAND
								// and SAVE requests before listeners hear of it.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// The status sent here tells listeners why nothing was loaded: STALE,
							// NOT_FOUND or ERROR_LOADING, or still LOADING when the loader failed
							// without throwing.
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				boolean saveAfterExpanding = false;
				Playlist playlist = null;

				// A local snapshot, so the input stays fixed even though the static field is
				// replaced further down.
				final Playlist currentPlaylist = Audio555068_PlaylistManager.currentPlaylist;

				if (currentPlaylist != null)
				{
					final String inputPlaylistID = currentPlaylist.id;
					// Missing resource IDs default to 0, and getStringArray throws
					// Resources.NotFoundException for an ID that does not exist.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);

					// A null name also passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					if (!"".equals(fileName))
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// Checked once before the expansion starts; later cancels are caught by the
					// expander's own state.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else
					{
						playlist = null;

						if (currentPlaylist != null)
						{
							Resources resources = getResources();

							if (resources != null)
							{
								expander = new Playlist.PlaylistExpander(
									currentPlaylist.id, currentPlaylist.title);

								if (expander != null)
								{
									final String[] items = resources.getStringArray(filesResID);
									final String[] titles = resources.getStringArray(titlesResID);
									final String[] descriptions = resources.getStringArray(descriptionsResID);
									final String[] trackTypes = resources.getStringArray(trackTypesResID);

									// Playlist-level metadata is carried over unchanged; only the
									// track list comes from the resource arrays.
									expander.author = currentPlaylist.author;
									expander.artwork = currentPlaylist.artwork;
									expander.album = currentPlaylist.album;
									expander.genre = currentPlaylist.genre;

									playlist = expander.expand(items, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Cancellation is checked first, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if a playlist was built.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistID);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the pre-expansion snapshot here, before the static
						// field is replaced with the expanded playlist.
						AudioService.onPlaylistExpanded(currentPlaylist);

						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio555068_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Runs after the EXPANDED broadcast, so the stored status then moves on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, fileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inputPlaylistID);
					}
				}
				else
				{
					// With no current playlist, the error broadcast carries neither a file name
					// nor a playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever the shared field holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);

				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread while onHandleIntent may be busy on the worker thread, so a cancel
	 * takes effect at once instead of waiting in the queue. The intent is still passed to super,
	 * which queues it, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if (loader != null)
			{
				// The loader's state is set directly rather than through a method; loadPlaylist
				// and onHandleIntent see it through isCancelled.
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
