package com.mivorio.dev712412.app997895;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Runs one request at a time on a worker thread from an intent queue. The status is kept in a
 * volatile field and also written to shared preferences, so other components can read it with
 * getStatus without binding. Cancellation arrives through onStartCommand on the main thread while
 * work runs on the worker thread, which is why these fields are volatile.
 */
public class Audio555012_PlaylistManager extends IntentService {

  private static final String ACTION_PREFIX = "com.mivorio.dev712412.app997895.Audio555012.PlaylistManager.";
  private static final String EXT_PREFIX = "com.mivorio.dev712412.app997895.PlaylistManager.";
  private static final String ACTION_LOAD = "com.mivorio.dev712412.app997895.Audio555012.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.mivorio.dev712412.app997895.Audio555012.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.mivorio.dev712412.app997895.Audio555012.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.mivorio.dev712412.app997895.Audio555012.PlaylistManager.action.CANCEL";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String BROADCAST_SUFFIX = "broadcast.";
  /**
   * Broadcast actions start with ACTION_PREFIX. Extras use EXT_PREFIX, which lacks the Audio555012
   * segment, so receivers must use these exact keys.
   */
  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + BROADCAST_SUFFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + BROADCAST_SUFFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + BROADCAST_SUFFIX + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + BROADCAST_SUFFIX + "PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = ACTION_PREFIX + BROADCAST_SUFFIX + "ERROR";
  private static final String EXTRA_STATUS = EXT_PREFIX + "extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = EXT_PREFIX + "extra.PLAYLIST_ID";
  private static final String DATA_FILENAME = "com.mivorio.dev712412.app997895.Audio555012.PlaylistManager";
  private static final String DATA_KEY_STATUS = "STATUS";
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


  /**
   * Creates an intent to load the given playlist file, with no maximum age.
   *
   * @param context      Application context.
   * @param fileName     Playlist file name
   * @return Intent
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio555012_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    // A maximum age of 0 turns the staleness check in loadPlaylist off, because that check needs
    // maxAgeMillis > 0.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
    return intent;
  }

  /**
   * Returns the status stored in the application's preferences.
   *
   * @param context      Application context.
   * @return Status
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    // A missing key gives UNKNOWN. A stored string that names no PlaylistStatus constant makes
    // valueOf throw IllegalArgumentException, so renaming a constant breaks values already stored.
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(DATA_FILENAME, Context
            .MODE_PRIVATE);
    if(prefs != null && prefs.contains(DATA_KEY_STATUS))
    {
      String status = prefs.getString(DATA_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
      result = PlaylistStatus.valueOf(status);
    }
    return result;
  }

  /**
   * Returns true if the application is currently expanding a playlist.
   *
   * @param context      Application context.
   * @return Status
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns true if the application is currently loading or expanding a playlist.
   *
   * @param context      Application context.
   * @return Status
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns true if the application is currently saving or expanding a playlist.
   *
   * @param context      Application context.
   * @return Status
   */
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns the base for all playlist manager service actions.
   *
   * @return Action prefix.
   */
  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  /**
   * The current playlist.
   */
  private static Playlist currentPlaylist;

  /**
   * Gets the current playlist.
   *
   * @return Playlist.
   */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Sets the current playlist.
   *
   * @param playlist  Playlist.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Default constructor.
   */
  public Audio555012_PlaylistManager() {
    super("Audio555012_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Get local broadcast manager.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Cancel loading or expanding the playlist.
    if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if(expander != null && (expander.isPending() || expander.isRunning()))
      expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent != null) {
      final String action = intent.getAction();
      // onStartCommand has already handled CANCEL before it queues the intent, so that action does
      // nothing here. Unknown actions and null intents are ignored.
      if (ACTION_LOAD.equals(action))
      {
        StartLoadPlaylist(intent);
      }
      else if (ACTION_EXPAND.equals(action))
      {
        StartExpandPlaylist(intent);
      }
      else if (ACTION_SAVE.equals(action))
      {
        StartSavePlaylist(intent);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  private void StartLoadPlaylist(Intent intent)
  {
    // Update status.
    setStatus(PlaylistStatus.LOADING);
    // Get arguments.
    String fileName = intent.getStringExtra(EXTRA_FILENAME);
    // 86400000 ms is 24 hours. It applies only when the extra is absent; createLoadIntent always
    // passes 0.
    long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
    // Check arguments.
    if (fileName == null || "".equals(fileName))
    {
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(fileName, null);
      return;
    }
    // Load playlist.
    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
    // If cancel requested, abort.
    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
    {
      setStatus(PlaylistStatus.CANCELLED_LOADING);
      broadcastError(fileName, null);
      return;
    }
    // Next, broadcast status and note if loaded and non-null.
    if (playlist != null)
    {
      if (playlist != null)
      {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static current playlist is set before broadcasting, so receivers calling
        // getCurrentPlaylist already see it.
        setCurrentPlaylist(playlist);
        loadedIntent.putExtra(EXTRA_FILENAME, fileName);
        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(loadedIntent);
      }
    }
    else
    {
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status says why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING. It stays
      // LOADING when the loader reported cancelled or failed.
      notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
      notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
      broadcastManager.sendBroadcast(notLoadedIntent);

    }
  }

  /**
   * Loads the given playlist file.
   *
   * @param fileName     Playlist file name
   * @return Playlist
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if(loader != null)
    {
      try
      {
        // The time is taken before loading, so age is measured from when the request started.
        long now = System.currentTimeMillis();
        // Load the playlist.
        loader.open(this, fileName);
        // Returns null without changing the status.
        if(loader.isCancelled() || loader.hasFailed())
          return playlist;
        // Check if stale.
        long age = now - loader.timestamp;
        // A file modified in the future (negative age) also counts as stale. Example: maxAgeMillis
        // 86400000 and a file last modified 25 hours earlier gives age 90000000, which is STALE.
        if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = loader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is notified only for a fresh load, not for a stale one.
        if(!cancelled && !loader.isCancelled())
          AudioService.onPlaylistLoaded(playlist);
      }
      catch (java.io.FileNotFoundException ex)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (java.io.IOException ex)
      {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void StartExpandPlaylist(Intent intent)
  {
    // Update status.
    setStatus(PlaylistStatus.EXPANDING);
    // Get current playlist.
    Playlist playlist = getCurrentPlaylist();
    if (playlist == null)
    {
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    // The unexpanded playlist goes to AudioService.onPlaylistExpanded. Its id is kept because
    // playlist may be set to null below.
    Playlist original = playlist;
    String playlistId = playlist.id;
    // Get arguments.
    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    String fileName = intent.getStringExtra(EXTRA_FILENAME);
    // A null file name passes this test. savePlaylist then reports ERROR_SAVING.
    boolean saveAfterExpanding = !"".equals(fileName)
      && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    // Expand.
    if (cancelled)
    {
      // Returning here keeps the branches below from running.
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null, playlist.id);
      return;
    }
    else
      playlist = expandPlaylist(playlist, filesId, titlesId, descriptionsId, trackTypesId);
    // If cancel requested, abort.
    if ((expander != null && expander.isCancelled()))
    {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null, playlistId);
      return;
    }
    // Next, broadcast status and note if expanded and non-null.
    if (playlist != null)
    {
      setStatus(PlaylistStatus.EXPANDED);
      AudioService.onPlaylistExpanded(original);
      if (playlist != null)
      {
        Intent expandedIntent = new Intent();
        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist becomes current before the broadcast. The original was passed to
        // AudioService above.
        setCurrentPlaylist(playlist);
        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(expandedIntent);
      }
      // The save runs on the same worker thread after the expanded broadcast. It moves the status
      // on to SAVING, then SAVED or ERROR_SAVING.
      if (saveAfterExpanding)
        savePlaylist(playlist, fileName);
    }
    else
    {
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, playlistId);
    }
  }

  /**
   * Expands the given playlist, adding the tracks provided.
   *
   * @param playlist     Playlist
   * @param filesId      Resource data array containing files
   * @param titlesId      Resource data array containing titles
   * @param descriptionsId      Resource data array containing descriptions
   * @param trackTypesId      Resource data array containing track types
  * @return Playlist
   */
  private Playlist expandPlaylist(Playlist playlist, int filesId, int titlesId, int descriptionsId, int trackTypesId)
  {
    // Do nothing for null playlists.
    if(playlist == null) return null;
    Resources resources = getResources();
    if(resources == null) return null;
    // Stored in the field before the work starts, so onStartCommand and onDestroy can cancel it.
    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
    if(expander == null) return null;
    String[] files = resources.getStringArray(filesId);
    String[] titles = resources.getStringArray(titlesId);
    String[] descriptions = resources.getStringArray(descriptionsId);
    String[] trackTypes = resources.getStringArray(trackTypesId);
    // Copies the metadata so the expanded playlist keeps the original's title, author, description
    // and artwork.
    expander.name = playlist.title;
    expander.author = playlist.author;
    expander.description = playlist.description;
    expander.artwork = playlist.artwork;
    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
    return playlist;
  }

  /**
   * Saves whatever playlist is current. If there is none, savePlaylist reports ERROR_SAVING.
   */
  private void StartSavePlaylist(Intent intent)
  {
    // Update status.
    setStatus(PlaylistStatus.SAVING);
    // Get current playlist.
    Playlist playlist = getCurrentPlaylist();
    // Get arguments.
    String fileName = intent.getStringExtra(EXTRA_FILENAME);
    // Save.
    savePlaylist(playlist, fileName);
    return;
  }

  /**
   * Saves the given playlist.
   *
   * @param playlist     Playlist
   * @param fileName     Playlist file name
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    // Check arguments.
    if (playlist == null || fileName == null || "".equals(fileName))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    // Set again because the expand path reaches here with status EXPANDED, and onDestroy relies on
    // SAVING to leave the loader alone.
    setStatus(PlaylistStatus.SAVING);
    // Save playlist.
    loader = new Playlist.PlaylistLoader(playlist);
    if(loader == null) return;
    try
    {
      loader.save(this, fileName);
      setStatus(PlaylistStatus.SAVED);
      // Broadcast saved status.
      Intent savedIntent = new Intent();
      savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      savedIntent.putExtra(EXTRA_FILENAME, fileName);
      broadcastManager.sendBroadcast(savedIntent);
    }
    catch (java.io.IOException ex)
    {
      ex.printStackTrace();
      // Broadcast error status.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        // Cancel loading or expanding the playlist.
        cancelled = true;
        if(loader != null)
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null)
          expander.cancel();
        // stopSelf leads to onDestroy, which cancels a pending or running loader or expander.
        stopSelf();
      }
    }
    // The CANCEL intent is queued here too and reaches onHandleIntent, which ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Sets the status and stores it in the application's preferences.
   *
   * @param newStatus      Playlist status.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    // commit writes synchronously, so the stored status is visible to getStatus once this returns.
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences(DATA_FILENAME, Context.MODE_PRIVATE);
    if(prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null)
      {
        editor.putString(DATA_KEY_STATUS, newStatus.name());
        editor.commit();
      }
    }
  }


  /**
   * Broadcasts the given error.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the current status, so callers must call setStatus before broadcastError.
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null)
      errorIntent.putExtra(EXTRA_FILENAME, fileName);
    if (playlistId != null)
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(errorIntent);
  }
}
