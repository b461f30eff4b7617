/*
 * An IntentService that loads a playlist from a file, expands the current playlist with tracks
 * from string-array resources, and saves it to a file, handling one queued request at a time on
 * its worker thread. Results go out as local broadcasts. The current playlist sits in a static
 * field shared with callers, and every status change is also written to SharedPreferences, so the
 * static helpers can read it from any context. A CANCEL request is caught in onStartCommand before
 * it is queued, so it can flag the work already running and stop the service.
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

public class Audio555028_PlaylistManager extends IntentService {

	/**
	 * Exposed through getPrefsName; the status itself is stored under PREFS_FILE_NAME, which
	 * differs from this by the trailing dot.
	 */
	private static final String prefsName = "com.mivorio.dev712412.app997895.Audio555028.PlaylistManager.";
	private static final String PREFS_FILE_NAME = "com.mivorio.dev712412.app997895.Audio555028.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	
	private static final String ACTION_LOAD = "com.mivorio.dev712412.app997895.Audio555028.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev712412.app997895.Audio555028.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev712412.app997895.Audio555028.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev712412.app997895.Audio555028.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev712412.app997895.Audio555028.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app997895.Audio555028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app997895.Audio555028.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev712412.app997895.Audio555028.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev712412.app997895.Audio555028.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MIILISECS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS";
	
	public static String getPrefsName() {
		return prefsName;
	}
	
	/**
	 * Shared across service instances and callers. A successful load or expand replaces it, and
	 * expand and save both read it.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These helpers read the persisted status rather than the instance field, so they work from
	 * any ContextWrapper without a reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Volatile because onStartCommand writes cancellation state on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;

	public Audio555028_PlaylistManager() {
		super("Audio555028_PlaylistManager");
	}

	/**
	 * A max age of 0 means loadPlaylist accepts the file however old it is, overriding the one-day
	 * default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio555028_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MIILISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
    	// A loader still pending or running is marked cancelled, except while status is SAVING,
    	// because savePlaylist reuses this same field for the loader that is writing the file.
    	if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
    		playlistExpander.cancel();
        }
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MIILISECS, (24 * 60 * 60 * 1000));
		        Playlist playlist;

				// A null or empty filename skips loading and reports ERROR_LOADING with the
				// filename.
				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
			        // Cancellation through the flag, the loader or the expander wins over any
			        // result and reports CANCELLED_LOADING. Otherwise a null playlist sends
			        // NOT_LOADED carrying whatever status loadPlaylist left, such as STALE,
			        // NOT_FOUND or ERROR_LOADING.
			        if (!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
				        if (playlist != null) {
				            if (playlist != null) {
				            	Intent playlistLoadedIntent = new Intent();
				            	playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				            	playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        		// The static playlist is set before the broadcast, so receivers
				        		// can read it when the intent arrives.
				        		setCurrentPlaylist(playlist);
				        		playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				        		playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				    			broadcastManager.sendBroadcast(playlistLoadedIntent);
				            }
					        return;
			            }
		            	Intent playlistNotLoadedIntent = new Intent();
		            	playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		            	playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            	playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		            	playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		    			broadcastManager.sendBroadcast(playlistNotLoadedIntent);
		            	return;
			        }
			        setStatus(PlaylistStatus.CANCELLED_LOADING);
			        broadcastError(filename, null);
		            return;
		        }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
			}
			if (ACTION_EXPAND.equals(action)) {
				// Expanding needs a current playlist. Without one it reports ERROR_EXPANDING with
				// neither a filename nor an id.
				setStatus(PlaylistStatus.EXPANDING);
        		Playlist basePlaylist = getCurrentPlaylist();
        		if (basePlaylist != null) {
	        		Playlist newPlaylist;
	        		String basePlaylistId = basePlaylist.id;
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save follows only if the flag is true and the filename is not empty. A
					// null filename still passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// A cancel that arrived before this request began stops it before any
					// resources are read.
					if (cancelled) {
						newPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
	        		}
					else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the base playlist's id and title and copies its
							// author, artwork, description and link. expand receives the four
							// arrays, looked up by the resource IDs from the extras, and build
							// produces the new playlist.
							playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (playlistExpander != null) {
		        				String[] titles = resources.getStringArray(titlesResID);
		        				String[] descriptions = resources.getStringArray(descriptionsResID);
		        				String[] files = resources.getStringArray(filesResID);
		        				String[] trackTypes = resources.getStringArray(trackTypesResID);
		        				playlistExpander.author = basePlaylist.author;
		        				playlistExpander.artwork = basePlaylist.artwork;
		        				playlistExpander.description = basePlaylist.description;
		        				playlistExpander.link = basePlaylist.link;
		    	        		newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
				            }
		        			else {
		        				newPlaylist = null;
		        			}
						}
		        		else {
		        			newPlaylist = null;
		        		}
		        	}
		        	else {
		        		newPlaylist = null;
		        	}
					// Once the expander is cancelled, through onStartCommand or onDestroy, the
					// result is dropped even if it was fully built.
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
	            		return;
	            	}
	        		if (newPlaylist != null) {
	                    // AudioService is told about the base playlist before the static playlist
	                    // is replaced. The broadcast then carries the new playlist's id.
	                    setStatus(PlaylistStatus.EXPANDED);
	        			AudioService.onPlaylistExpanded(basePlaylist);
	    				if (newPlaylist != null) {
			            	Intent playlistExpandedIntent = new Intent();
			            	playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			            	playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        		setCurrentPlaylist(newPlaylist);
			        		playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			    			broadcastManager.sendBroadcast(playlistExpandedIntent);
	    				}
		    			if (saveAfterExpanding) {
		    				// Saving moves status on from EXPANDED to SAVING, then to SAVED or
		    				// ERROR_SAVING.
		    				savePlaylist(newPlaylist, filename);
		    			}
	        		}
	        		else {
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, basePlaylistId);
	        		}
	        		return;
        		}
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
			}
			if (ACTION_SAVE.equals(action)) {
				// The current playlist is saved as it is. A null playlist or a missing filename
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
            	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        	if (playlistExpander != null) {
            	playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // The time is captured before open, so the time spent opening does not count toward the
        // file's age.
        long systemTimeMillis;
        Playlist loadedPlaylist = null;
        PlaylistStatus errorStatus;

    	playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
    	    try {
    	        systemTimeMillis = System.currentTimeMillis();
    	        playlistLoader.open(this, filename);
    	        // An open that was cancelled or failed returns null without changing status, so
    	        // the status stays LOADING.
    	        if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
    	    		return loadedPlaylist;
    	    	}
    	        // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, the age
    	        // exceeds the limit, so the status becomes STALE and null is returned. A timestamp
    	        // in the future gives a negative age, which also counts as stale unless
    	        // maxAgeMillis is 0 or less.
    	        long ageMillis = (systemTimeMillis - playlistLoader.timestamp);
    	        if ((maxAgeMillis <= 0L) || ((ageMillis >= 0L) && (ageMillis <= maxAgeMillis))) {
        	    	loadedPlaylist = playlistLoader.readPlaylist(this);
        	    	setStatus(PlaylistStatus.FRESH);
        	        // AudioService hears of the load only if no cancel arrived while the file was
        	        // being read. The playlist is returned either way.
        	        if (!cancelled && !playlistLoader.isCancelled()) {
        	        	AudioService.onPlaylistLoaded(loadedPlaylist);
        	        }
                    return loadedPlaylist;
        	    }
    	        setStatus(PlaylistStatus.STALE);
    	        return loadedPlaylist;
    	    }
    	    catch (FileNotFoundException e) {
    	    	errorStatus = PlaylistStatus.NOT_FOUND;
    	    }
    	    catch (IOException e) {
    	    	e.printStackTrace();
    	    	errorStatus = PlaylistStatus.ERROR_LOADING;
    	    }
            setStatus(errorStatus);
        }
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
    	if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	setStatus(PlaylistStatus.SAVING);
    	// This replaces the playlistLoader field with a loader that wraps the playlist for
    	// writing. onDestroy leaves it alone while status is SAVING.
    	playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
    	    try {
    	    	playlistLoader.save(this, filename);
	            setStatus(PlaylistStatus.SAVED);
	            Intent playlistSavedIntent = new Intent();
	            playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	            playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
    			broadcastManager.sendBroadcast(playlistSavedIntent);
    			return;
    	    }
    	    catch (IOException e) {
            	// After a failure the method falls through to the error report below. Only the
            	// success path returns early.
            	e.printStackTrace();
            }
    	    setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
	/**
	 * The volatile field is updated along with the preferences. commit writes synchronously, so
	 * static readers see the new status as soon as this returns. Mode 0 is MODE_PRIVATE.
	 */
	private void setStatus(PlaylistStatus status) {
	    this.status = status;
	    SharedPreferences preferences = getSharedPreferences(PREFS_FILE_NAME, 0);
	    if (preferences != null) {
	        SharedPreferences.Editor prefsEditor = preferences.edit();
	        if (prefsEditor != null) {
		        prefsEditor.putString(PREF_KEY_STATUS, status.name());
		        prefsEditor.commit();
	        }
	    }
	}

	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		// Returns UNKNOWN when no status has been stored yet. A stored name must match a
		// PlaylistStatus constant, which setStatus guarantees by writing status.name().
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_FILE_NAME, 0);
		if ((preferences != null) && preferences.contains(PREF_KEY_STATUS)) {
			storedStatus = PlaylistStatus.valueOf(preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
	    return storedStatus;
	}
	
	private void broadcastError(String filename, String playlistId) {
    	Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra reflects the last setStatus call, so every caller sets the error status
        // before calling this. The filename and id extras are added only when they are non-null.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcastManager.sendBroadcast(errorIntent);
	}
}
