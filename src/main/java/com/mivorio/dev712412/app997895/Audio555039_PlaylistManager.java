/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and records a status value in shared preferences that
 * other components read through the static helpers. Loading reads a file through a PlaylistLoader
 * and rejects it when it is older than the requested age. Expanding builds a fuller playlist from
 * four string-array resources with a PlaylistExpander and can save it afterwards. The static
 * currentPlaylist links the steps: load and expand replace it, while expand and save read it. A
 * cancel intent is handled in onStartCommand on the main thread by setting flags that the worker
 * checks after each step.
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

public class Audio555039_PlaylistManager extends IntentService {
    /**
     * Shared by the actions and broadcasts below, and also the source of the preferences file
     * name.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev712412.app997895.Audio555039.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Each of these ids names a string-array resource read during expand, and each defaults to 0
	 * when the extra is absent.
	 */
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";
    static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String EXTRA_STATUS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * The preferences name is the prefix with its trailing dot removed, so "...PlaylistManager."
	 * becomes "...PlaylistManager".
	 */
	private static final String PLAYLIST_MANAGER_PREFS = ACTION_PREFIX.replaceFirst("\\.$","");
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Static, so it outlives a single service instance. Load and expand write it, and
	 * getCurrentPlaylist and setCurrentPlaylist expose it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and never cleared in this class.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    
	public Audio555039_PlaylistManager() {
        super("Audio555039_PlaylistManager");
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any context, and
     * it counts expanding as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

	static boolean isExpanding (ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Expanding counts as busy saving because an expand request may end with a save.
	 */
	static boolean isBusySaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    /**
	 * Creates an intent that loads the given playlist file regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        // Loading with a zero max age passes loadPlaylist's staleness test, because that test only
        // applies to a positive limit, so any file timestamp is accepted.
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio555039_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        // don't care how old the playlist is
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Otherwise a running or pending loader is marked
		// cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null &&
				(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);

            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// When the extra is missing, the default limit is one day: 1000 * 60 * 60 * 24 =
            	// 86,400,000 ms.
            	final long maxAgeMilliSecs = intent.getLongExtra(
            			EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
            	// A null or empty filename is reported as ERROR_LOADING without creating a loader.
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}

    			final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

    			/*
    			 * Has the user clicked cancel, but we've completed loading before
    			 * we could cancel anything?
    			 */
    			if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
                    return;
                }
            	// A null result leaves whatever status loadPlaylist set (STALE, NOT_FOUND or
            	// ERROR_LOADING), or LOADING if the loader was cancelled or failed. That status is
            	// sent in EXTRA_STATUS.
            	if (playlist != null) {
					if (playlist != null) {
						final Intent doneIntent = new Intent();
						doneIntent.setAction(ACTION_PLAYLIST_LOADED);
						doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast, so receivers that call
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						doneIntent.putExtra(EXTRA_FILENAME, filename);
						doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(doneIntent);
					}
            	} else {
            		final Intent doneIntent = new Intent();
					doneIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		doneIntent.putExtra(EXTRA_STATUS, status.name());
					doneIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(doneIntent);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
				// Expanding needs a currentPlaylist from an earlier load or from
				// setCurrentPlaylist. Without one, it reports ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);

				// The playlist is copied to a local so that a concurrent setCurrentPlaylist cannot
				// change it partway through expanding.
				final Playlist playlistToExpand = currentPlaylist;

				Playlist playlist = null;
				String playlistId = null;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				String playlistFilename;
				final Resources resources;
				boolean save = false;

				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Only a non-empty filename enables saving. A null filename passes this test,
					// and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(playlistFilename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
					}

					/*
	    			 * Has the user clicked cancel, but we've completed expanding before
	    			 * we could cancel anything?
	    			 */
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else {
						if (playlistToExpand != null) {
							resources = getResources();
							if (resources != null) {
								// The expander starts from the current playlist's id and title,
								// and the remaining metadata is copied onto it before expanding.
								expander = new Playlist.PlaylistExpander(
										playlistToExpand.id,
										playlistToExpand.title);
								if (expander != null) {
									// A resource id of 0 from a missing extra makes getStringArray
									// throw Resources.NotFoundException, which is not caught here.
									final String[] files =
											resources.getStringArray(filesResId);
									final String[] titles =
											resources.getStringArray(
													titlesResId);
									final String[] descriptions =
											resources.getStringArray(
													descriptionsResId);
									final String []trackTypes =
											resources.getStringArray(
													trackTypesResId);
									expander.name = playlistToExpand.title;
									expander.author = playlistToExpand.author;
									expander.description = playlistToExpand.description;
									expander.artwork = playlistToExpand.artwork;
									playlist = expander.expand(files,
											titles, descriptions,
											trackTypes).build();
								}
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				/*
    			 * Has the user clicked cancel, but we've completed expanding before
    			 * we could cancel anything?
    			 */
                if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the pre-expansion playlist object, while
					// currentPlaylist is set to the expanded one below.
					AudioService.onPlaylistExpanded(playlistToExpand);

					if (playlist != null) {
						final Intent doneIntent = new Intent();
						doneIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(doneIntent);
					}

					// The save uses the expanded playlist and the filename from the expand intent.
					// The status then moves to SAVING and ends as SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(playlist, playlistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever currentPlaylist holds at this moment. A null playlist yields
				// ERROR_SAVING.
				final Playlist playlistToSave = currentPlaylist;
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is still busy. The cancel intent still goes to super and later
		// reaches the empty branch in onHandleIntent.
		if (intent != null &&
				ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service triggers onDestroy, which cancels any running loader or
				// expander again.
				stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null in every failure case, having first recorded the reason through setStatus.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
        	return null;
        }
        try {
        	// start with when I opened the playlist loader
        	final long startTime = System.currentTimeMillis();
        	// open the playlist for reading
        	loader.open(this, filename);

        	// if it wasn't cancelled and didn't fail
        	if (!loader.isCancelled() && !loader.hasFailed()) {
            	// how old is this playlist?
        		final long ageMilliSecs = startTime - loader.timestamp;
        		// should I retrieve an existing playlist?
            	if (maxAgeMillisecs > 0 &&
            			// if the age is negative, the file time is
            			// outside the plausible range
            			(ageMilliSecs < 0 ||
            			// or the playlist is too old, don't retrieve it
            			ageMilliSecs > maxAgeMillisecs)) {
                	setStatus(PlaylistStatus.STALE);
            		return null;
            	}

	        	// try and read in the disk version
        		final Playlist playlist = loader.readPlaylist(this);

    	    	// FRESH is set even if a cancel arrived during the read. In that case
    	    	// onPlaylistLoaded is skipped, and the caller reports CANCELLED_LOADING.
    	    	setStatus(PlaylistStatus.FRESH);
    			if (!cancelled && !loader.isCancelled()) {
    				AudioService.onPlaylistLoaded(playlist);
    			}
    			return playlist;
			} else {
				return null;
			}
        } catch (FileNotFoundException e) {
        	// This catch comes first because FileNotFoundException is a subclass of IOException.
        	setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_LOADING);
		}

        return null;
	}
    
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	setStatus(PlaylistStatus.SAVING);
    	// Replaces the loader field, so onDestroy and cancel act on this saving loader. onDestroy
    	// leaves it alone while the status is SAVING.
    	loader = new Playlist.PlaylistLoader(playlist);
    	if (loader == null) {
    		return;
    	}
    	try {
			loader.save(this, filename);
	    	setStatus(PlaylistStatus.SAVED);

			final Intent doneIntent = new Intent();
			doneIntent.setAction(ACTION_PLAYLIST_SAVED);
			doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
			doneIntent.putExtra(EXTRA_FILENAME, filename);

			broadcastManager.sendBroadcast(doneIntent);
		} catch (IOException e) {
			e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		}
    }
    
    /**
     * Updates both the instance field and the persisted value. commit blocks the worker thread
     * until the write completes.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;

    	final SharedPreferences prefs = getSharedPreferences(
    			PLAYLIST_MANAGER_PREFS,	Context.MODE_PRIVATE);
    	if (prefs != null) {
	    	final SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
		    	editor.commit();
	    	}
    	}
    }

    /**
     * Sends the current status name, so every caller sets the status before calling this. The
     * filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ERROR_ACTION);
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

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf only ever sees names written by
     * setStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
        		PLAYLIST_MANAGER_PREFS,	Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(STATUS_KEY)) {
    		status = PlaylistStatus.valueOf(prefs.getString(
					STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    	}

    	return status;
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
