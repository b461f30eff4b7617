/*
 * Runs playlist load, expand and save requests as an IntentService: each request arrives as an
 * intent carrying one of the ACTION_ constants, runs one at a time on the worker thread in
 * onHandleIntent, and reports its outcome as a local broadcast. The playlist being worked on is
 * held in the static currentPlaylist, so a load stores it, an expand replaces it with the expanded
 * copy, and a save writes it to a file. Each status change goes through setStatus, which keeps it
 * in the volatile status field and in shared preferences, where static helpers such as isLoading
 * read it from other components. A cancel intent is caught in onStartCommand on the main thread,
 * before it is queued, and flags the running loader or expander.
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

public class Audio555031_PlaylistManager extends IntentService {
	private static final String BROADCAST_PREFIX
	= "com.mivorio.dev712412.app997895.Audio555031.PlaylistManager.broadcast.";
	
    /**
     * Built by a call rather than joined from literals; the method returns a fixed string, so the
     * action constants below can be built from it during static setup.
     */
    private static final String ACTION_PREFIX
        = Audio555031_PlaylistManager.getActionPrefix();
    
    private static final String EXTRA_PREFIX
        = "com.mivorio.dev712412.app997895.PlaylistManager.";
    

    // action constants
    private static final String ACTION_LOAD
        = ACTION_PREFIX + "action.LOAD";
    
    private static final String ACTION_SAVE
    	= ACTION_PREFIX + "action.SAVE";
    
    private static final String ACTION_EXPAND
    	= ACTION_PREFIX + "action.EXPAND";
    
    private static final String ACTION_CANCEL
    	= ACTION_PREFIX + "action.CANCEL";
    
    
    // broadcast constants
    private static final String BROADCAST_PLAYLIST_LOADED
    	= BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED
    	= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    
    private static final String BROADCAST_PLAYLIST_SAVED
		= BROADCAST_PREFIX + "PLAYLIST_SAVED";
    
    private static final String BROADCAST_PLAYLIST_EXPANDED
    	= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    
    private static final String BROADCAST_ERROR
		= BROADCAST_PREFIX + "ERROR";
    

    // extras for loading
    private static final String EXTRA_FILENAME
    	= EXTRA_PREFIX + "extra.FILENAME";
    
    private static final String EXTRA_PLAYLIST_ID
    	= EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
    private static final String EXTRA_MAX_AGE_MILLISECS
    	= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    

    // extras for expanding
    private static final String EXTRA_FILES_RES_ID
    	= EXTRA_PREFIX + "extra.FILES_RES_ID";
    
    private static final String EXTRA_TITLES_RES_ID
		= EXTRA_PREFIX + "extra.TITLES_RES_ID";
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID
    	= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID
    	= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING
		= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    
    // extras for Activity only
    private static final String EXTRA_STATUS
		= EXTRA_PREFIX + "extra.STATUS";

    
    // shared preferences
    private static final String PREFS_NAME
    	= "com.mivorio.dev712412.app997895.Audio555031.PlaylistManager";
    
    /**
     * Key under which setStatus stores the status enum's name and readStatus reads it back.
     */
    private static final String PREFS_STATUS = "STATUS";

    
    // constants
    private static final String NAME = Audio555031_PlaylistManager.class.getSimpleName();
    
    /**
     * Static, so it outlives a single service instance and is shared with the package through
     * getCurrentPlaylist and setCurrentPlaylist; it stays null until a load succeeds or a caller
     * sets it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Holds the loader of the last load or the last save, because savePlaylist reuses this field;
     * onStartCommand and onDestroy mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Set by a cancel intent in onStartCommand; the load and expand paths check it before
     * reporting a result.
     */
    private volatile boolean cancelled;
    
    
	public Audio555031_PlaylistManager() {
		super(NAME);
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	/**
	 * A loader that belongs to a save is left alone while status is SAVING, so stopping the
	 * service mid-save does not mark that save cancelled; loads and expands are flagged, and
	 * onHandleIntent then reports them as cancelled.
	 */
	@Override
	public void onDestroy() {
		// cancel the loader
		if (status != PlaylistStatus.SAVING
		&& loader != null
		&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// cancel the expander
		if (expander != null
		&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
    		
    	super.onDestroy();
	}
	

	/**
	 * Process a new intent, including loading, expanding and saving requests
	 * made thru intents.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
			String action = intent.getAction();
			
			// handle load intents
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename
					= intent.getStringExtra(EXTRA_FILENAME);
				
				// A missing extra defaults to one day; createLoadIntent passes 0, which turns off
				// the age check in loadPlaylist.
				long maxAgeMillisecs
					= intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				
				// An empty or missing filename fails at once with ERROR_LOADING; when the name was
				// null, the error broadcast carries no filename.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist
						= loadPlaylist(filename, maxAgeMillisecs);
					
					// broadcast and store result of load, unless the load
					// or an expand has been cancelled.
					if (!cancelled
					&& (loader == null || !loader.isCancelled())
					&& (expander == null || !expander.isCancelled())) {
						// Reached only when no cancel flag is set on the service, loader or
						// expander. A null playlist here means open failed or the file was stale,
						// missing or unreadable, and EXTRA_STATUS carries the status loadPlaylist
						// left, such as STALE or NOT_FOUND.
						if (playlist == null) {
		            		// broadcast failure
		            		Intent broadcastIntent = new Intent();
		            		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		            		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		            		broadcastManager.sendBroadcast(broadcastIntent);
						}
						else {
		            		if (playlist != null) {
				            	// broadcast and store success
			                	Intent broadcastIntent = new Intent();
			                	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                	// Stored before sending, so a receiver of PLAYLIST_LOADED that
			                	// calls getCurrentPlaylist sees the new playlist.
			                	currentPlaylist = playlist;
			                	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			                	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			                	broadcastManager.sendBroadcast(broadcastIntent);
		            		}
						}
					}
					else {
						// report that load was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// A cancel that arrives during a load still lets loadPlaylist finish; only
						// the reported outcome becomes CANCELLED_LOADING, and the loaded playlist
						// is not stored.
						broadcastError(filename, null);
					}
				}
			}
			
			// handle expand intent
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// get the current playlist to be expanded
				Playlist playlist = currentPlaylist;
				// Expanding works on the playlist stored by an earlier load or by
				// setCurrentPlaylist; without one there is nothing to expand, and the error is
				// reported with neither filename nor id.
				if (playlist == null) {
					// nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlist_id = playlist.id;
	            
	    	    // Each of the four ids must name a string-array resource; the 0 default is not a
	    	    // valid resource id, and getStringArray throws Resources.NotFoundException for it.
	    	    int files_res_id
	    	    	= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

	    	    int titles_res_id
	    	    	= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    	    
	    	    int descriptions_res_id
	    	    	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

	    	    int track_types_res_id
	    	    	= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

	    		String filename
	    			= intent.getStringExtra(EXTRA_FILENAME);

	    		// A null filename still passes this test when the flag is set; savePlaylist then
	    		// rejects it and reports ERROR_SAVING.
	    		boolean saveAfterExpanding
	    			= !"".equals(filename)
	    			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    		
	    		
	    		// build the intent result
	            Playlist intentResult = null;
		    	
        		// make sure the expand hasn't already been cancelled
        		if (this.cancelled) {
        			// broadcast cancelled
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		// The cancel flag is checked before any resources are read, so an expand
            		// queued after a cancel reports CANCELLED_EXPANDING without doing any work.
            		broadcastError(null, playlist.id);
            		return;
        		}
        		
        		// expand the playlist if it exists
        		else if (playlist != null) {
        			// get the resources
        			Resources res = getResources();
            		if (res != null) {
            			// expand the playlist
            			this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            			if (expander != null) {
                	    	// get the arrays from the resources
                	    	String[] assetFiles = res.getStringArray(files_res_id);
                	    	String[] assetTitles = res.getStringArray(titles_res_id);
                	    	String[] assetDescriptions = res.getStringArray(descriptions_res_id);
                	    	String[] trackTypes = res.getStringArray(track_types_res_id);

        					// set playlist expander properties
        					expander.description = playlist.description;
        					expander.author = playlist.author;
        					expander.artist = playlist.artist;
        					expander.album = playlist.album;
        					
                			// expand
                	    	intentResult = expander.expand(assetFiles, assetTitles, assetDescriptions, trackTypes).build();
            			}
            		}
        		}
        		
                // make sure expand hasn't been cancelled while running
        		if ((this.expander != null && this.expander.isCancelled())) {
        			// broadcast cancelled
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		// A cancel during expansion wins over any result: a built playlist is dropped
            		// and currentPlaylist keeps the unexpanded one.
            		broadcastError(null, playlist_id);
            		return;
        		}
        		else if (intentResult == null) {
        			// notify of failure
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, playlist_id);
        		}

        		else {
        			// finalize the expanded playlist
    	        	setStatus(PlaylistStatus.EXPANDED);
    	        	
    	        	// notify the audio service of the playlist that was expanded
    	        	AudioService.onPlaylistExpanded(playlist);

    	        	// broadcast and store success
    	        	if (intentResult != null) {
	                	// currentPlaylist becomes the expanded copy before the broadcast, which
	                	// carries its id; AudioService just above was given the playlist from
	                	// before expansion, not intentResult.
	                	Intent broadcastIntent = new Intent();
	                	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                	currentPlaylist = intentResult;
	                	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, intentResult.id);
	                	broadcastManager.sendBroadcast(broadcastIntent);
    	        	}
    	        	
    	        	// save now if requested
    	    		if (saveAfterExpanding) {
    	    			// The save overwrites status with SAVING and then SAVED or ERROR_SAVING,
    	    			// so EXPANDED is not the last stored status when saving is requested.
    	    			savePlaylist(intentResult, filename);
    	    		}
        		}
			}
			
			// handle save intent
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is currently stored; a null currentPlaylist or an empty
				// or missing filename fails inside savePlaylist with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;
				String filename
					= intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			}
			
			// cancel intents are handled in onStartCommand
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
	

	/**
	 * Returns the playlist that was read, or null if the loader was cancelled or failed during
	 * open, or if the file is stale, missing or unreadable. The cancelled or failed case leaves
	 * status at LOADING; the others set a status that says why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// load the playlist contents
    	Playlist playlist = null;
    	
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is read before open, so time spent opening the file is not counted in the
				// age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// stop if the loader was cancelled or failed
            	if (loader.isCancelled() || loader.hasFailed()) {
            		return playlist;
            	}
				long age = now - loader.timestamp;
				// too old?
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					
					playlist = loader.readPlaylist(this);

					setStatus(PlaylistStatus.FRESH);

					// AudioService hears of the load only when no cancel has arrived, though
					// status is already FRESH at this point.
					if (!cancelled && !loader.isCancelled()) {
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			
			catch (FileNotFoundException e) {
				// Caught ahead of IOException, which it extends, so a missing file reports
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	
	/**
	 * Writes playlist to filename through a loader that wraps it and broadcasts PLAYLIST_SAVED on
	 * success; a null playlist, a null or empty filename, or an IOException each end in
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// save playlist
		boolean success = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			// save now
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					
					// Set only after save returns, so an exception leaves it false and falls
					// through to the failure path below.
					success = true;
					// broadcast and store success
	        		setStatus(PlaylistStatus.SAVED);
	        		
	        		// broadcast
	            	Intent broadcastIntent = new Intent();
	            	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            	broadcastManager.sendBroadcast(broadcastIntent);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!success) {
			// broadcast and store failure
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		}
	}

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * Builds an explicit load intent for this service; a max age of 0 makes the file load whatever
	 * its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent
			= new Intent(
				ACTION_LOAD,
				null,
				context,
				Audio555031_PlaylistManager.class);

		// set the filename of the playlist to load.
		intent.putExtra(EXTRA_FILENAME, filename);

		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio555031_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	
	public static String getActionPrefix() {
    	return "com.mivorio.dev712412.app997895.Audio555031.PlaylistManager.";
    }

	
	/**
	 * Updates the in-memory status and writes its enum name under PREFS_STATUS with commit, which
	 * writes synchronously, so a readStatus call made afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		// update status
		this.status = status;

		// save status persistently
    	SharedPreferences settings = getSharedPreferences(
            PREFS_NAME, MODE_PRIVATE
        );
        if ( settings != null ) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
            	editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
	}
	
	
	/**
	 * Sends BROADCAST_ERROR carrying the current status name, which is why callers set the status
	 * first; filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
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

	
	/**
	 * Returns the last status as written to shared preferences.
	 * 
	 * @return the last status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
    	SharedPreferences settings = context.getSharedPreferences(
			PREFS_NAME, MODE_PRIVATE
		);
		if (settings != null) {
			// Returns UNKNOWN when nothing has been stored yet; a stored name is turned back into
			// the enum by valueOf, which throws IllegalArgumentException for a name that matches
			// no constant.
			if (settings.contains(PREFS_STATUS)) {
				String statusString = settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		
		return status;
	}
	
	
	/**
	 * Returns true if the playlist manager is currently in the 
	 * process of loading or expanding a playlist.
	 * 
	 * @return true if a playlist is loading
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		boolean isLoading
			= ( status == PlaylistStatus.LOADING )
			|| ( status == PlaylistStatus.EXPANDING );
		return isLoading;
	}
	
	
	/**
	 * Returns true if a playlist is currently expanding.
	 * 
	 * @return true if a playlist is expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		boolean isExpanding
			= ( status == PlaylistStatus.EXPANDING );
		return isExpanding;
	}

	
	/**
	 * Returns true if the playlist manager is currently in the 
	 * process of saving or expanding a playlist.
	 * 
	 * @return true if a playlist is saving
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		// EXPANDING also counts as saving, so during an expand isLoading, isExpanding and isSaving
		// all return true.
		boolean isSaving
			= ( status == PlaylistStatus.SAVING )
			|| ( status == PlaylistStatus.EXPANDING );
		return isSaving;
	}
	
	
	/**
	 * Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
	 * takes effect while an earlier request is still running in onHandleIntent; the cancel intent
	 * is still passed on and reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// cancel intent?
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// After stopSelf, onDestroy flags the loader and expander again under its own
				// conditions.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
