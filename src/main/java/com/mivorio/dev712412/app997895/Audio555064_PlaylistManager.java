/*
 * Loads, expands and saves a playlist on an IntentService worker thread, and reports each outcome
 * through local broadcasts. Every step writes a status name to private SharedPreferences so other
 * components can poll it through readStatus and the is... helpers. onHandleIntent picks a path by
 * action: LOAD runs loadPlaylist, EXPAND builds a new playlist from string-array resources based
 * on the static loadedPlaylist, and SAVE writes loadedPlaylist through savePlaylist. CANCEL is
 * handled in onStartCommand on the main thread, which flags the service and cancels the current
 * loader or expander so the worker stops reporting success.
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

public class Audio555064_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by other code through the static getter and setter. It is
	 * replaced after a successful load or expand, and it is the source for EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Nothing in this class clears it once it is set.
	 */
	private volatile boolean		cancelled;
	/**
	 * Mirrors the last value written by setStatus; onDestroy and the broadcast extras read it.
	 */
	private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields rather than locals so onStartCommand and onDestroy can cancel the running job
	 * from another thread.
	 */
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistExpander	expander;
	private LocalBroadcastManager	broadcaster;

    public Audio555064_PlaylistManager() {
        super("Audio555064_PlaylistManager");
    }

    /**
     * A max age of zero turns off the staleness check in loadPlaylist; without the extra, the LOAD
     * handler would fall back to 86400000 ms.
     */
    static Intent buildLoadIntent(Context context, String filename) {
    	Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555064.PlaylistManager.action.LOAD", null, context, Audio555064_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", filename);
    	intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0); // Always load the file
       	return intent;
    }
    
    
    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader reports
     * cancelled or failed. In the last two cases the status stays LOADING, as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
    	Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
	   			// Taken before open, so the age counts from the start of the request rather than
	   			// from the end of the read.
	   			long now = System.currentTimeMillis();
				
	   			// Load the playlist
				this.loader.open(this, filename);
					 
				// If the loading wasn't cancelled, check the
				// date/time and create the playlist object.
				if (!this.loader.isCancelled() && ! this.loader.hasFailed()) {
					long age = now - this.loader.timestamp;
					// Example: with maxAge 86400000 and a file timestamp 90000000 ms before now,
					// age exceeds the limit, so the status is STALE and nothing is read. A
					// timestamp in the future gives a negative age and is also stale.
					if ((maxAgeInMillisecs > 0) && ((age < 0) || (age > maxAgeInMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						if (!this.cancelled && !this.loader.isCancelled()) {
							// The loaded playlist is still returned when cancellation is seen
							// here, and the caller checks cancellation again before broadcasting.
							AudioService.onPlaylistLoaded(playlist);
						}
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
    
    /**
     * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException for
     * a stored name that matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
    	PlaylistStatus ps = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev712412.app997895.Audio555064.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null) {
	    	if (prefs.contains("STATUS")) {
	    		String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
	    		ps = PlaylistStatus.valueOf(name);
	    	}
    	}
    	
    	return ps;
    }
    
    public static String getPreferencesName() {
    	return "com.mivorio.dev712412.app997895.Audio555064.PlaylistManager." ;
    }

	static void setLoadedPlaylist(Playlist playlist) {
		Audio555064_PlaylistManager.loadedPlaylist = playlist;
	}
    
    /**
     * Requires a non-null playlist and a non-empty filename. Invalid arguments and an IOException
     * both leave saved false and end in the ERROR_SAVING broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	// Check for save errors
    	boolean saved = false;
    	if ((playlist != null) && (filename != null) && (! "".equals(filename))) {
	    	// Save the playlist
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field means a later CANCEL or onDestroy acts on this save loader, not
			// on the earlier load loader.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					// Broadcast back that the playlist has been saved
		    		Intent completeIntent = new Intent();
		    		completeIntent.setAction("com.mivorio.dev712412.app997895.Audio555064.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    		completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		completeIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", filename);
		    		broadcaster.sendBroadcast(completeIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}				
			} else {
				return;
			}
    	}

    	if (! saved) {
        	// Broadcast back that the playlist couldn't be saved
			setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
    	}
    }

    /**
     * The field is set before the preferences. commit writes synchronously, so a readStatus that
     * follows sees the new name.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status; 
    	SharedPreferences prefs = getSharedPreferences("com.mivorio.dev712412.app997895.Audio555064.PlaylistManager",  Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			String name = status.name();
    			editor.putString("STATUS", name);
    			editor.commit();
    		}
    	}
    }
    
    
    /**
     * The STATUS extra carries the current field, so callers set the failure status first.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent completeIntent = new Intent();
		completeIntent.setAction("com.mivorio.dev712412.app997895.Audio555064.PlaylistManager.broadcast.ERROR");
		completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
		completeIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			completeIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			completeIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(completeIntent);
    }

     
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status, so they reflect the last status written by any
     * instance, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper c) {
    	PlaylistStatus ps = readStatus(c);
    	return (ps == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
    	PlaylistStatus ps = readStatus(c);
    	return (ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper c) {
    	PlaylistStatus ps = readStatus(c);
    	return (ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Every broadcast in onHandleIntent and savePlaylist depends on this being set first.
    	this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override 
    public void onDestroy() {
    	// Cancel unfinished loading, unless saving is occurring
    	if (this.status != PlaylistStatus.SAVING) {
    		if (this.loader != null) {
	    		if (this.loader.isPending() || this.loader.isRunning()) {
	    			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
    		}
    	}
    	// Cancel unfinished expanding
    	if (this.expander != null) {
    		if (this.expander.isPending() || this.expander.isRunning()) {
    			this.expander.cancel();
    		}
    	}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if ("com.mivorio.dev712412.app997895.Audio555064.PlaylistManager.action.LOAD".equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			String filename = intent.getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME");
    			long maxAge = intent.getLongExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        		if ((filename != null) && (! "".equals(filename))) {
        			Playlist playlist = loadPlaylist(filename, maxAge);
            		// Only report the result if nothing was cancelled
					if ((! this.cancelled) && ((this.loader == null) || (! this.loader.isCancelled())) && ((this.expander == null) || (! this.expander.isCancelled()))) {
						if (playlist != null) {
		            		if (playlist != null) {
			            		// Broadcast back that the playlist has been loaded
		            			// so the playlist fragment can get it
			            		Intent completeIntent = new Intent();
			            		completeIntent.setAction("com.mivorio.dev712412.app997895.Audio555064.PlaylistManager.broadcast.PLAYLIST_LOADED");
			            		completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            		// Set before sending, so receivers that call getLoadedPlaylist get
			            		// the new playlist.
			            		Audio555064_PlaylistManager.loadedPlaylist = playlist;
			            		completeIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", filename);
			            		completeIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			            		broadcaster.sendBroadcast(completeIntent);
		            		}
		            	} else {
		            		// Broadcast back that the playlist couldn't be loaded
		            		Intent completeIntent = new Intent();
		            		completeIntent.setAction("com.mivorio.dev712412.app997895.Audio555064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		            		completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            		// Tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING,
		            		// or LOADING when the loader reported failure.
		            		completeIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS", status.name());
		            		completeIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", filename);
		            		this.broadcaster.sendBroadcast(completeIntent);
		            	}
					} else {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
					}
        		} else { 
        			// Incorrect parameters for loading
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        		}
    		} else if ("com.mivorio.dev712412.app997895.Audio555064.PlaylistManager.action.EXPAND".equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so that a setLoadedPlaylist during expansion does not change
                // the source partway through.
                Playlist originalPlaylist = loadedPlaylist;
        		if (originalPlaylist != null) {
        			String originalPlaylistId = originalPlaylist.id;
    				int filesResId = intent.getIntExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID", 0);
    				int titlesResId = intent.getIntExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID", 0);
    				int descriptionsResId = intent.getIntExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
    				int trackTypesResId = intent.getIntExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    				String filename = intent.getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME");
    				boolean savePlaylistAfterExpanding = false;        			
    				// A missing filename is null and passes this test, so it can still request a
    				// save, which savePlaylist then rejects with ERROR_SAVING.
    				if (! "".equals(filename)) {
    					savePlaylistAfterExpanding = intent.getBooleanExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
    				}
    				
    				Resources resources;
    				Playlist playlist = null;
    				// Cancellation is checked before any resources are read, so a CANCEL that
    				// arrived earlier skips the work entirely.
    				if (this.cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, originalPlaylist.id);
                		return;
                	} else if (originalPlaylist != null) {
    					resources = getResources();
    					if (resources != null) {
    						// Get the playlist ready
    						this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
    						if (this.expander != null) {
	    						String[] fileResources = null;
				                String[] titleResources = null;
				                String[] descriptionResources = null;
				                // Read the track arrays from the resources
			                	fileResources = resources.getStringArray(filesResId);
			                	titleResources = resources.getStringArray(titlesResId);
			                	
	                	        descriptionResources = resources.getStringArray(descriptionsResId);
	                	        String[] trackTypeResources = resources.getStringArray(trackTypesResId);
	                	        
	                	        // Copy the source settings of the original playlist
	                	        this.expander.link = originalPlaylist.link;
	                	        this.expander.description = originalPlaylist.description;
	                	        this.expander.author = originalPlaylist.author;
	                	        this.expander.artist = originalPlaylist.artist;
	                	        
	                    		playlist = this.expander.expand(fileResources, titleResources, descriptionResources, trackTypeResources).build();
    						}
    					}
    				}
    				// Cancellation takes precedence even when a playlist was built, and it
    				// discards that playlist.
    				if ((this.expander != null) && this.expander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, originalPlaylistId);
    				} else if (playlist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                    	// AudioService receives the original playlist; the expanded one only
                    	// reaches receivers through loadedPlaylist.
                    	AudioService.onPlaylistExpanded(originalPlaylist);
                    	if (playlist != null) {
		            		// Broadcast back that the playlist has been expanded
	                		Intent completeIntent = new Intent();
	                		completeIntent.setAction("com.mivorio.dev712412.app997895.Audio555064.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                		completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                		Audio555064_PlaylistManager.loadedPlaylist = playlist;
	                		completeIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	                		broadcaster.sendBroadcast(completeIntent);
	                	}    				
                    	
                    	// Save if required
        				if (savePlaylistAfterExpanding) {
        					// savePlaylist overwrites EXPANDED with SAVING, then with SAVED or
        					// ERROR_SAVING.
        					savePlaylist(playlist, filename);
        				}
    				} else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, originalPlaylistId);
    				}
            	} else {
            		// There was no loaded playlist to expand, so the error carries no playlist id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
    		} else if ("com.mivorio.dev712412.app997895.Audio555064.PlaylistManager.action.SAVE".equals(action)) {
    			// The status is SAVING before savePlaylist checks its arguments, so pollers see
    			// SAVING even for a request it rejects.
    			setStatus(PlaylistStatus.SAVING);
    			savePlaylist(Audio555064_PlaylistManager.loadedPlaylist, intent.getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME"));
    		} else if ("com.mivorio.dev712412.app997895.Audio555064.PlaylistManager.action.CANCEL".equals(action)) {
    			// Cancelling is handled in onStartCommand()
    		}
    	}
    }

    
	/**
	 * Runs on the main thread while the worker may still be busy in onHandleIntent, which is why
	 * CANCEL must act here rather than wait in the queue.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if ("com.mivorio.dev712412.app997895.Audio555064.PlaylistManager.action.CANCEL".equals(action)) {
    			this.cancelled = true;
    			// Cancel ongoing loading or expanding
    			if (this.loader != null) {
    				// Sets the loader state directly, while the expander is stopped through its
    				// cancel method.
    				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (this.expander != null) {		
    				this.expander.cancel();
    			}
    			// Stopping leads to onDestroy, which repeats the cancellation for any loader or
    			// expander still pending or running.
    			this.stopSelf();
    		} else {
    			// Handle as normal
    			return super.onStartCommand(intent, flags, startId);
    		} 
    	}
    	// CANCEL also reaches this call, so it is queued too and arrives in onHandleIntent, where
    	// that branch does nothing.
    	return super.onStartCommand(intent, flags, startId);

   	}
}
