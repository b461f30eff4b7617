/*
 * An IntentService that loads a playlist file, expands the loaded playlist from string-array
 * resources, and saves it, handling queued intents one at a time on a worker thread. Each step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so the
 * static helpers can report progress without a service instance. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. The last loaded or expanded
 * playlist lives in a static field that expand and save read. Cancel requests arrive through
 * onStartCommand on the main thread and set flags that the worker checks between steps.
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

/**
 * Manages loading and saving playlists in file system
 */
public class Audio555021_PlaylistManager extends IntentService
{
	// Intents we respond to
	private static final String ACTION_PREFIX = "com.mivorio.dev712412.app997895.Audio555021.PlaylistManager.";
	
	/**
	 * Actions are compared with equals against the incoming intent's action; any other action is
	 * ignored by both onHandleIntent and onStartCommand.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	/**
	 * Public so receivers can build matching filters; every broadcast here carries
	 * CATEGORY_DEFAULT and goes through LocalBroadcastManager, so only receivers in this process
	 * see it.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	// Intent extra parameters
	private static final String EXTRA_PREFIX = "com.mivorio.dev712412.app997895.PlaylistManager.";
	
	private static final String PARAM_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String PARAM_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String PARAM_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * createLoadIntent puts 0 here, which disables the age check; if the extra is absent,
	 * onHandleIntent falls back to one day.
	 */
	private static final String PARAM_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * These extras hold string-array resource ids for the expander; a missing extra reads as 0.
	 */
	private static final String PARAM_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";				// File names
	private static final String PARAM_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";			// Titles
	private static final String PARAM_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String PARAM_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Only honoured when the filename extra is not the empty string.
	 */
	private static final String PARAM_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	// Shared preferences holding the last status
	private static final String PREFS_NAME = "com.mivorio.dev712412.app997895.Audio555021.PlaylistManager";
	
	/**
	 * Set in onCreate, which runs before any intent is handled.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on every load and save, so a cancel from the main thread marks only the current
	 * loader.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set by a cancel request it stays true for the rest of this service instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so the playlist outlives the service instance between requests and is visible to the
	 * static accessors.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Constructor
	 */
	public Audio555021_PlaylistManager()
	{
		super("Audio555021_PlaylistManager");
	}
	
	/**
	 * Called to actually load the given playlist file into memory
	 * @param filepath
	 * 		Path of playlist to load
	 * @param maxAgeMillis
	 * 		Maximum allowed age of file (no limit if not positive)
	 * @return
	 * 		Playlist loaded from file (if loading and validation successful)
	 */
	private Playlist loadPlaylist(String filepath, long maxAgeMillis)
	{
		// Stays null on cancellation, failure, stale file or exception; the caller tells these
		// apart through the status field.
		Playlist playlist = null;
		
		storage = new Playlist.PlaylistLoader();
		
		if (storage != null)
		{
			try
			{
				// Time is read before opening, so the age is measured from when the load began.
				long now = System.currentTimeMillis();
				
				// If open is cancelled or fails without throwing, the method returns null and the
				// status stays LOADING as set by onHandleIntent.
				storage.open(this, filepath);
				
				// Only continue to load if successfully sourced bytes
				if (!storage.isCancelled() && !storage.hasFailed())
				{
					// Check playlist has not gone past date
					long age = (now - storage.timestamp);
					
					// Example with the one-day default 86400000: a file stamped 90000000 ms ago
					// gives age 90000000, beyond the limit, so STALE and no playlist; a timestamp
					// in the future gives a negative age and is also stale; maxAgeMillis 0 skips
					// the check.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = storage.readPlaylist(this);
						
						// FRESH is recorded even if a cancel arrives afterwards; onHandleIntent
						// then overwrites it with CANCELLED_LOADING.
						setStatus(PlaylistStatus.FRESH);
						
						// Now apply to service for loading
						if (!cancelled && !storage.isCancelled())
						{
							// The service is notified only when neither cancel flag is set, but
							// the playlist is returned either way.
							AudioService.onPlaylistLoaded(playlist);
						}
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException because FileNotFoundException is a subclass of it.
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
	 * Saves playlist to local filepath
	 * @param playlist
	 * 		Playlist to be saved
	 * @param filepath
	 * 		Local file path to save to
	 */
	private void savePlaylist(Playlist playlist, String filepath)
	{
		// A null playlist or a null or empty path skips straight to the ERROR_SAVING broadcast at
		// the end.
		if (playlist != null && filepath != null && !"".equals(filepath))
		{
			// SAVING is set before the loader is created so onDestroy leaves this save running
			// instead of cancelling it.
			setStatus(PlaylistStatus.SAVING);
			
			storage = new Playlist.PlaylistLoader(playlist);
			
			if (storage == null)
			{
				return;
			}
			
			try
			{
				// An IOException here is printed, then control falls to the error status and
				// broadcast below.
				storage.save(this, filepath);
				
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast saved playlist
				Intent broadcastIntent = new Intent();
	    		
	    		broadcastIntent.setAction(Audio555021_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
	    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		
	    		broadcastIntent.putExtra(Audio555021_PlaylistManager.PARAM_FILENAME, filepath);

	    		broadcastManager.sendBroadcast(broadcastIntent);
	    		
	    		// Returning here keeps the success path from reaching the error broadcast.
	    		return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		// Broadcast failed playlist saving
		broadcastError(filepath, null);
	}

	/**
	 * Builds intent to load given playlist
	 * @param context
	 * 		Context
	 * @param filename
	 * 		Playlist to load
	 * @return
	 * 		Intent to be passed to startservice
	 */
    static Intent createLoadIntent(Context context, String filename)
    {
		// Explicit component plus action, so the intent reaches this service and matches
		// ACTION_LOAD in onHandleIntent.
		Intent intent = new Intent (Audio555021_PlaylistManager.ACTION_LOAD, null, 
				context, Audio555021_PlaylistManager.class);

		intent.putExtra(Audio555021_PlaylistManager.PARAM_FILENAME, filename);
		intent.putExtra(Audio555021_PlaylistManager.PARAM_MAX_AGE_MILLISECS, 0L);
		
		return intent;
    }
    
    /**
     * Retrieves the last recorded status of playlist manager
     * @param context
     * 		Context
     * @return
     * 		Playlist status
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	// UNKNOWN is returned when no status was ever stored.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(Audio555021_PlaylistManager.PREFS_NAME, 
        		Context.MODE_PRIVATE);
        
        if (settings != null && settings.contains("STATUS"))
        {
        	// valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
        	// constant.
        	status = PlaylistStatus.valueOf(settings.getString("STATUS", status.name()));
        }
        
        return status;
    }

    public static String getActionPrefix()
    {
    	return (Audio555021_PlaylistManager.ACTION_PREFIX);
    }

    /**
     * Lets other code seed the playlist that ACTION_SAVE and ACTION_EXPAND read.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
    	loadedPlaylist = playlist;
    }
    
    /**
     * Saves the status to storage
     * @param status
     * 		Status value to set to
     */
    private void setStatus(PlaylistStatus status)
    {
    	// The field is set first because broadcastError reads it for the status extra.
    	this.status = status;
    	
		SharedPreferences settings = getSharedPreferences(Audio555021_PlaylistManager.PREFS_NAME, 
				Context.MODE_PRIVATE);
		
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null)
			{
				editor.putString("STATUS", this.status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
    }
    
    /**
     * The status extra always comes from the current field; filename and playlist id are added
     * only when non-null.
     */
    private void broadcastError(String filepath, String playlistId)
    {
		// Broadcast failed operation
		Intent broadcast = new Intent();
		
		broadcast.setAction(Audio555021_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(Audio555021_PlaylistManager.PARAM_STATUS, status.name());

		if (filepath != null)
		{
			broadcast.putExtra(Audio555021_PlaylistManager.PARAM_FILENAME, filepath);
		}
		
		if (playlistId != null)
		{
			broadcast.putExtra(Audio555021_PlaylistManager.PARAM_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcast); 
    }
    
	static Playlist getLoadedPlaylist()
	{
    	return Audio555021_PlaylistManager.loadedPlaylist;
	}
    
	/**
	 * These read the stored preference, not the field, so they work from any component and report
	 * the last committed status even after the service is gone.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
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

	/**
     * {@inheritDoc}
     */
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// While saving, the loader is left alone so the file write can finish; a pending or
		// running load is marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (storage != null)
			{
				if (storage.isPending() || storage.isRunning())
				{
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
     * {@inheritDoc}
     */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action;
		
		if (intent != null)
		{
			action = intent.getAction();

			// Runs on the IntentService worker thread, one intent at a time in arrival order.
			if (Audio555021_PlaylistManager.ACTION_LOAD.equals(action))
			{
				String filename;
				long maxAgeMillis;
				
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra(Audio555021_PlaylistManager.PARAM_FILENAME);
				// Defaults to one day
				maxAgeMillis = intent.getLongExtra(Audio555021_PlaylistManager.PARAM_MAX_AGE_MILLISECS, 
						86400000L);

				// Without a filename the request fails at once with ERROR_LOADING and an error
				// broadcast.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					// Broadcast failed playlist loading
					broadcastError(filename, null);
				}
				else
				{
					// Afterwards the status is FRESH, STALE, NOT_FOUND, ERROR_LOADING, or still
					// LOADING if open stopped without throwing.
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Only report the result if nothing was cancelled meanwhile
					if (!cancelled && 
							(storage == null || !storage.isCancelled()) && 
							(expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								// Broadcast load playlist
								Intent broadcastIntent = new Intent();
					    		
					    		broadcastIntent.setAction(Audio555021_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
					    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    		
					    		// Make local reference to loaded playlist
					    		Audio555021_PlaylistManager.loadedPlaylist = playlist;
					    		
					    		broadcastIntent.putExtra(Audio555021_PlaylistManager.PARAM_FILENAME, filename);
					    		// The playlist id lets receivers match this load with later expand
					    		// broadcasts.
					    		broadcastIntent.putExtra(Audio555021_PlaylistManager.PARAM_PLAYLIST_ID, playlist.id);
					    				
					    		broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
						// Broadcast failed playlist loading
							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction(Audio555021_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Receivers read the status name to learn why loading failed, for
							// example STALE or NOT_FOUND.
							broadcastIntent.putExtra(Audio555021_PlaylistManager.PARAM_STATUS, status.name());
							broadcastIntent.putExtra(Audio555021_PlaylistManager.PARAM_FILENAME, filename);
							
							broadcastManager.sendBroadcast(broadcastIntent); 
						}
					}
					else
					{
						// Overwrites whatever status loadPlaylist recorded, including FRESH.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						// Broadcast failed playlist loading
						broadcastError(filename, null);
					}
				}
			}
			else if (Audio555021_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				// EXPANDING is stored before the loaded playlist is checked, so isExpanding
				// reports true during the whole attempt.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist localPlaylist = getLoadedPlaylist();
				
				// If no playlist loaded - expanding is invalid
				if (localPlaylist != null)
				{
					// The id is captured up front for the error broadcasts further down.
					String playlistId = localPlaylist.id;
					boolean saveAfter = false;
					String filepath;
					int resFiles;
					int resTitles;
					int resDescriptions;
					int resTrackTypes;
					Playlist playlist = null;
					
					resFiles = intent.getIntExtra(Audio555021_PlaylistManager.PARAM_FILES_RES_ID, 0);
					resTitles = intent.getIntExtra(Audio555021_PlaylistManager.PARAM_TITLES_RES_ID, 0);
					resDescriptions = intent.getIntExtra(Audio555021_PlaylistManager.PARAM_DESCRIPTIONS_RES_ID, 0);
					resTrackTypes = intent.getIntExtra(Audio555021_PlaylistManager.PARAM_TRACK_TYPES_RES_ID, 0);

					filepath = intent.getStringExtra(Audio555021_PlaylistManager.PARAM_FILENAME);
					
					// A null filename passes this test, but savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					if (!"".equals(filepath) && 
							intent.getBooleanExtra(Audio555021_PlaylistManager.PARAM_SAVE_AFTER_EXPANDING, false))
					{
						saveAfter = true;
					}
					
					// Check if cancelled
					if (cancelled)
					{
						// Operation cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Returns without expanding, so neither the loaded playlist nor
						// AudioService is touched.
						broadcastError((String) null, localPlaylist.id);
						return;
					}
					else
					{
						// Proceed with expanding items
						Resources resources = getResources();
						
						if (resources != null)
						{
							// Kept in the field so onStartCommand and onDestroy can cancel the
							// expansion from the main thread.
							expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);
							
							if (expander != null)
							{
								String[] files = resources.getStringArray(resFiles);
								String[] titles = resources.getStringArray(resTitles);
								String[] descriptions = resources.getStringArray(resDescriptions);
								String[] trackTypes = resources.getStringArray(resTrackTypes);
								
								Playlist.PlaylistExpander localExpander = expander;
								
								// Metadata is copied from the loaded playlist so the expanded one
								// keeps its description, genre, author and artwork.
								localExpander.description = localPlaylist.description;
								localExpander.genre = localPlaylist.genre;
								localExpander.author = localPlaylist.author;
								localExpander.artwork = localPlaylist.artwork;
								
								// The four arrays are passed by position, so each index should
								// describe the same track.
								playlist = localExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// If expanding cancelled meanwhile, broadcast failure
					if (expander != null && expander.isCancelled())
					{
						// Cancellation takes precedence, even if a playlist was built.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
					}
					else if (playlist != null)
					{
						// The service is given the loaded playlist, while the static field and
						// broadcast get the newly built one.
						setStatus(PlaylistStatus.EXPANDED);
						
						// Successfully expanded - now inform service
						AudioService.onPlaylistExpanded(localPlaylist);
						
						// Broadcast successfully expanded
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
				    		
				    		broadcastIntent.setAction(Audio555021_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		
				    		// Make local reference to expanded playlist
				    		Audio555021_PlaylistManager.loadedPlaylist = playlist;
				    		
				    		broadcastIntent.putExtra(Audio555021_PlaylistManager.PARAM_PLAYLIST_ID, playlist.id);
				    		
				    		broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Saving follows the broadcast, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfter)
						{
							savePlaylist(playlist, filepath);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						// Broadcast failed playlist expanding
						broadcastError((String) null, playlistId);
					}
				}
				else
				{
					// Expansion needs a previously loaded playlist; without one it fails with
					// neither filename nor id in the broadcast.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					// Broadcast failed playlist expanding
					broadcastError((String) null, (String) null);
				}
			}
			else if (Audio555021_PlaylistManager.ACTION_SAVE.equals(action))
			{
				String filepath;
				
				setStatus(PlaylistStatus.SAVING);
				
				filepath = intent.getStringExtra(Audio555021_PlaylistManager.PARAM_FILENAME);
				// Saves the static playlist; if nothing has been loaded, this ends in
				// ERROR_SAVING.
				savePlaylist(getLoadedPlaylist(), filepath);
			}
			else if (Audio555021_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand
			}
		}
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action;
		
		if (intent != null)
		{
			action = intent.getAction();

			// Checked here on the main thread, so a cancel takes effect at once instead of waiting
			// behind queued intents.
			if (Audio555021_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				// Cancel any loading/expanding that may be taking place
				if (storage != null)
				{
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				// Don't keep running
				stopSelf();
			}
		}
		
		// The superclass queues every intent, cancel included, for onHandleIntent, where the
		// cancel action does nothing further.
		return super.onStartCommand(intent, flags, startId);
	}
}
