/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader, rejects it when older than the allowed age, and keeps it in the static
 * currentPlaylist. An expand builds a fuller playlist from that stored one plus string-array
 * resources and may then save it, so it needs a playlist already stored by a load or
 * setCurrentPlaylist. Each step records a PlaylistStatus in a field and in shared preferences, so
 * the static getStatus helpers can report progress to other components. Cancel intents act in
 * onStartCommand on the calling thread, flagging the running loader or expander so the worker
 * stops reporting success.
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

public class Audio555067_PlaylistManager extends IntentService {
  /**
   * All action and broadcast names share this prefix; it is exposed through getActionPrefix, while
   * the full names stay private.
   */
  private static final String ACTION_PREFIX = "com.mivorio.dev712412.app997895.Audio555067.PlaylistManager.";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  /**
   * Static so the playlist survives between intents and can be read or replaced by other classes
   * in the package; load and expand overwrite it on success.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Extra keys used both on incoming intents and on outgoing broadcasts.
   */
  private static final String PLAYLIST_FILENAME = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME";
  private static final String PLAYLIST_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.PLAYLIST_ID";
  private static final String PLAYLIST_FILES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID";
  private static final String PLAYLIST_TITLES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID";
  private static final String PLAYLIST_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String PLAYLIST_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String STATUS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS";
  /**
   * Mirrors the value persisted by setStatus; volatile because the worker thread writes it while
   * onDestroy reads it on another thread.
   */
  private volatile PlaylistStatus status;
  /**
   * Set by onStartCommand on the calling thread and read by the worker in onHandleIntent and
   * loadPlaylist, hence volatile.
   */
  private volatile boolean cancelled;
  /**
   * Holds whichever loader ran last, for a load or a save, so cancel and onDestroy can reach it.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  public Audio555067_PlaylistManager()
  {
    super("Audio555067_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Reads the persisted status rather than the field, so callers without an instance of the
   * service still see the last recorded state; UNKNOWN is returned when nothing has been stored
   * yet.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev712412.app997895.Audio555067.PlaylistManager", 0);
    if ((prefs != null) && (prefs.contains("STATUS"))) playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  static boolean isLoading(ContextWrapper wrapper) {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    // An expand counts as loading as well as saving, since it can end with a save.
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper wrapper) {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper wrapper) {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * A max age of 0 disables the age check in loadPlaylist, so a file of any age is accepted.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio555067_PlaylistManager.class);
    intent.putExtra(PLAYLIST_FILENAME, filename);
    intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    long maxAge;
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(PLAYLIST_FILENAME);
        // When the extra is absent the limit is 86400000 ms, one day: a file whose timestamp is 25
        // hours old gives fileAge 90000000, which exceeds the limit, so the load ends STALE.
        maxAge = intent.getLongExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        Playlist playlist;
        if ((filename != null) && (!"".equals(filename))) {
          playlist = loadPlaylist(filename, maxAge);
          // Cancellation is checked after loading returns, so a playlist read before the cancel
          // landed is discarded and only an error broadcast is sent.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null) {
            if (playlist != null) {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              loadedIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = playlist;
              loadedIntent.putExtra(PLAYLIST_FILENAME, filename);
              loadedIntent.putExtra(PLAYLIST_ID, playlist.id);
              this.broadcastManager.sendBroadcast(loadedIntent);
            }
          }
          else {
            // Reached when loadPlaylist returned null; the STATUS extra tells receivers why, for
            // example NOT_FOUND or STALE, and stays LOADING if the loader failed without throwing.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra(STATUS, this.status.name());
            notLoadedIntent.putExtra(PLAYLIST_FILENAME, filename);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
          }
        }
        else {
          // A null or empty filename is rejected before any file access.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        Playlist playlist;
        setStatus(PlaylistStatus.EXPANDING);
        playlist = currentPlaylist;
        int titlesResId;
        int filesResId;
        int descriptionsResId;
        int trackTypesResId;
        String filename;
        String playlistId;
        Playlist expandedPlaylist = null;
        boolean save;
        if (playlist != null) {
          playlistId = playlist.id;
          // Each extra names a string-array resource; the four arrays are handed together to the
          // expander.
          filesResId = intent.getIntExtra(PLAYLIST_FILES_RES_ID, 0);
          titlesResId = intent.getIntExtra(PLAYLIST_TITLES_RES_ID, 0);
          descriptionsResId = intent.getIntExtra(PLAYLIST_DESCRIPTIONS_RES_ID, 0);
          trackTypesResId = intent.getIntExtra(PLAYLIST_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(PLAYLIST_FILENAME);
          save = false;
          // A null filename passes this test, so the flag is still read; savePlaylist then rejects
          // the null name with ERROR_SAVING.
          if (!"".equals(filename)) {
            save = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false) ? true : false;
          }

          // Task canceled?
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // Stored in the field before expand runs so onStartCommand and onDestroy can cancel
              // it mid-expansion.
              this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (this.expander != null) {
                String[] tracks = resources.getStringArray(filesResId);
                String[] trackTitles = resources.getStringArray(titlesResId);
                String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.expander.description = playlist.description;
                this.expander.artist = playlist.artist;
                this.expander.author = playlist.author;
                this.expander.artwork = playlist.artwork;
                expandedPlaylist = this.expander.expand(tracks, trackTitles, trackDescriptions, trackTypes).build();
              }
            }
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        // playlistId is only unassigned on the null-playlist path, which has already returned, so
        // it is always set here.
        if ((this.expander != null) && (this.expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (expandedPlaylist != null) {
          // Status becomes EXPANDED before any save, and savePlaylist then moves it on to SAVING
          // and SAVED or ERROR_SAVING.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(playlist);
          if (expandedPlaylist != null) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            // The expanded playlist replaces the stored one before the broadcast, so receivers
            // that call getCurrentPlaylist see it.
            currentPlaylist = expandedPlaylist;
            expandedIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
          }
          if (save) {
            savePlaylist(expandedPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // savePlaylist checks both the stored playlist and the filename and reports ERROR_SAVING
        // if either is missing.
        savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLIST_FILENAME));
      } else {
        // Cancel intents are queued here by super.onStartCommand after onStartCommand has already
        // acted on them, so nothing more is done on the worker.
        ACTION_CANCEL.equals(action);
      }
    }
  }

  /**
   * Returns null, with the reason left in status, when the file is missing, unreadable, too old,
   * or when the loader is cancelled or fails after opening.
   */
  private Playlist loadPlaylist(String filename, long MAX_FILE_AGE_MILLISECONDS)
  {
	  Playlist playlist = null;
	this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try {
        // The current time is taken before open so the age compares against the moment loading
        // began.
        long now = System.currentTimeMillis();
        this.loader.open(this, filename);
        if (!this.loader.isCancelled() && !this.loader.hasFailed())
        {
          long fileAge = now - this.loader.timestamp;
          // A non-positive limit accepts any age; otherwise a timestamp in the future gives a
          // negative fileAge and is treated as stale.
          if ((MAX_FILE_AGE_MILLISECONDS <= 0L) || ((fileAge >= 0L) && (fileAge <= MAX_FILE_AGE_MILLISECONDS)))
          {
        	playlist = this.loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is only told about the playlist when no cancel arrived during the read.
            if (!this.cancelled && !this.loader.isCancelled())
            {
              AudioService.onPlaylistLoaded(playlist);
            }
          } else
          {
            setStatus(PlaylistStatus.STALE);
            playlist = null;
          }
        }
        
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the field with a saving loader, which is why onDestroy leaves the loader alone
      // while status is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra(PLAYLIST_FILENAME, filename);
        this.broadcastManager.sendBroadcast(savedIntent);
        // Returning here skips the error path below, which is reached both by invalid arguments
        // and by a failed write.
        return;
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
	  // Handled before the intent is queued because the worker may be busy with a long load or
	  // expand; setting the flags here lets that running job see the cancel.
	  if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
	      this.cancelled = true;
	      if (this.loader != null) {
	        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	      }
	      if (this.expander != null) {
	        this.expander.cancel();
	      }
	      // stopSelf lets the service be destroyed once the queue drains, and onDestroy cancels
	      // anything still pending or running.
	      stopSelf();
	    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy()
  {
    // A loader that is saving is not cancelled, so a write in progress is allowed to finish.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    // Uses the same preferences file and key that getStatus reads; commit writes synchronously on
    // the worker thread before the next step runs.
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev712412.app997895.Audio555067.PlaylistManager", 0);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra carries the current status, so callers must call setStatus before this to
   * report the right reason.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtra(STATUS, this.status.name());
    if (filename != null) errorIntent.putExtra(PLAYLIST_FILENAME, filename);
    if (playlistId != null) errorIntent.putExtra(PLAYLIST_ID, playlistId);
    this.broadcastManager.sendBroadcast(errorIntent);
  }
}
