/*
 * Runs playlist loading, expansion and saving as queued background work, one intent at a time, and
 * reports each outcome to the rest of the app through local broadcasts. The current playlist sits
 * in a static field, so every instance of the service and any caller of the static accessors see
 * the same object. Each step records a status both in an instance field and in SharedPreferences,
 * and the static helpers read it from there without a running instance. A cancel intent is caught
 * in onStartCommand before it is queued, and it stops the active loader or expander. A successful
 * load and a successful expansion also call AudioService directly.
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

public class Audio555040_PlaylistManager extends IntentService {

   private static final String BROADCAST_PACKAGE_PREFIX = "com.mivorio.dev712412.app997895.Audio555040.PlaylistManager.";
   private static final String EXTRA_PACKAGE_PREFIX = "com.mivorio.dev712412.app997895.PlaylistManager.";
   /**
    * Only the action and broadcast prefix is exposed; extra keys are built from
    * EXTRA_PACKAGE_PREFIX, which is a different string.
    */
   public static String getPackagePrefix() { return BROADCAST_PACKAGE_PREFIX; };

   // shared between instances of the service
   private static Playlist sharedPlaylist = null;

   // Status
   private static final String PREFS_NAME = "com.mivorio.dev712412.app997895.Audio555040.PlaylistManager";
   private static final String PREF_STATUS = "STATUS";
   /**
    * In-memory copy of the last status this instance set; broadcastError and the not-loaded
    * broadcast send its name, and onDestroy checks it for SAVING.
    */
   volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Returns UNKNOWN when no status was ever stored. A stored string that is not a PlaylistStatus
    * constant name makes valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus readStatus(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains(PREF_STATUS))
      {
         String playlistStatus = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
         status = PlaylistStatus.valueOf(playlistStatus);
      }
      return status;
   }

   // Actions
   static final String ACTION_LOAD_PLAYLIST = BROADCAST_PACKAGE_PREFIX + "action.LOAD";
   static final String ACTION_EXPAND_PLAYLIST = BROADCAST_PACKAGE_PREFIX + "action.EXPAND";
   static final String ACTION_SAVE_PLAYLIST = BROADCAST_PACKAGE_PREFIX + "action.SAVE";
   static final String ACTION_CANCEL = BROADCAST_PACKAGE_PREFIX + "action.CANCEL";

   // Broadcasts
   static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
   static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
   static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
   static final String BROADCAST_ERROR = BROADCAST_PACKAGE_PREFIX + "broadcast.ERROR";

   // Extras
   static final String EXTRA_FILENAME = EXTRA_PACKAGE_PREFIX + "extra.FILENAME";
   static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE_PREFIX + "extra.MAX_AGE_MILLISECS";
   static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE_PREFIX + "extra.FILES_RES_ID";
   static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE_PREFIX + "extra.TITLES_RES_ID";
   static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE_PREFIX + "extra.DESCRIPTIONS_RES_ID";
   static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE_PREFIX + "extra.TRACK_TYPES_RES_ID";
   static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE_PREFIX + "extra.SAVE_AFTER_EXPANDING";
   static final String EXTRA_STATUS = EXTRA_PACKAGE_PREFIX + "extra.STATUS";
   static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE_PREFIX + "extra.PLAYLIST_ID";

   private static final String TAG = "Audio555040_PlaylistManager";

   /**
    * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
    * It is only ever set to true, so it stays set for the rest of this instance's life.
    */
   private volatile boolean cancelled = false;
   private LocalBroadcastManager broadcastManager;
   /**
    * The loader and the expander are created on the worker thread but cancelled from
    * onStartCommand and onDestroy on the main thread, so both fields are volatile.
    */
   volatile private Playlist.PlaylistLoader loader;
   volatile private Playlist.PlaylistExpander builder;

   static Playlist getSharedPlaylist() {
      return sharedPlaylist;
   }

   /**
    * These checks read the persisted status, so they work from any component, even when no service
    * instance exists.
    */
   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = readStatus(contextWrapper);
      return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
   }

   static boolean isExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = readStatus(contextWrapper);
      return ((status == PlaylistStatus.EXPANDING));
   }

   static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = readStatus(contextWrapper);
      return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
   }

   /**
    * A max age of 0 turns off the staleness test in loadPlaylist, so a file of any age is read.
    * Without this extra, onHandleIntent falls back to one day.
    */
   static Intent createLoadIntent(Context context, String fileName)
   {
      Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio555040_PlaylistManager.class);
      loadIntent.putExtra(EXTRA_FILENAME, fileName);
      loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
      return loadIntent;
   }

   static void setSharedPlaylist(Playlist playlist)
   {
      sharedPlaylist = playlist;
   }

   public Audio555040_PlaylistManager() {
      super(TAG);
   }

   @Override
   public void onCreate() {
      super.onCreate();

      // LocalBroadcastManager keeps the broadcasts inside this app
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {

      // IntentService hands onHandleIntent one intent at a time, so a cancel queued there would
      // run only after the current work. Handling it here stops that work at once. The intent
      // still goes to super and is queued, and onHandleIntent then ignores it.
      if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
         cancelled = true;
         if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         if (builder != null) builder.cancel();
         stopSelf();
      }
      int superResult = super.onStartCommand(intent, flags, startId);
      return superResult;
   }

   @Override
   public void onDestroy() {
      // A load is stopped even mid-read, but a save is left to finish so the file is not cut off
      // part way.
      if ((status != PlaylistStatus.SAVING)
           && (loader != null)
           && (loader.isRunning() || loader.isPending())) {
         // abort even loading, even reading from disk
         // BUT DON'T ABORT SAVE !!!
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (builder != null && (builder.isRunning() || builder.isPending())) builder.cancel();
      super.onDestroy();
   }

   private Playlist loadPlaylist(String fileName, long effectiveMaxAgeMillis)
   {
      Playlist playlist = null;
      // Stored in the field rather than a local so onStartCommand and onDestroy can cancel it
      // while open or read runs.
      loader = new Playlist.PlaylistLoader();
      if (loader != null)
      {
         try
         {
            long timeNow = System.currentTimeMillis();
            loader.open(this, fileName);
            // Status is left at LOADING here, so the not-loaded broadcast reports LOADING.
            if (loader.isCancelled() || loader.hasFailed())
            {
               // nothing to read, playlist stays null
            }
            else
            {
               // Example: with a max age of 86,400,000 ms and a file written 90,000,000 ms ago,
               // the age is over the limit, so the status is STALE and null is returned. A
               // timestamp in the future gives a negative age, which also counts as stale.
               long playlistAge = timeNow - loader.timestamp;
               if ((effectiveMaxAgeMillis > 0) && ((playlistAge < 0) || (playlistAge > effectiveMaxAgeMillis)))
               {
                  setStatus(PlaylistStatus.STALE);
               } else {
                  playlist = loader.readPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);

                  // AudioService is not notified of a load that was cancelled.
                  if (!cancelled && !loader.isCancelled()) {
                     AudioService.onPlaylistLoaded(playlist);
                  }
               }
            }
         } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * The parameter hides the static field of the same name. A null playlist, or a null or empty
    * file name, gives ERROR_SAVING and an error broadcast, and nothing is written.
    */
   private void savePlaylist(Playlist sharedPlaylist, String fileName)
   {
      if ((sharedPlaylist == null) || (fileName == null) || ("".equals(fileName))) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(fileName, null);
      } else {
         setStatus(PlaylistStatus.SAVING);
         // Replacing the loader field while status is SAVING keeps onDestroy from cancelling this
         // save.
         loader = new Playlist.PlaylistLoader(sharedPlaylist);
         if (loader != null)
         {
            try {
               loader.save(this, fileName);
               setStatus(PlaylistStatus.SAVED);
               Intent broadcastIntent = new Intent();
               broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
               broadcastManager.sendBroadcast(broadcastIntent);

            } catch (IOException ioe) {
               ioe.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(fileName, null);
            }
         }
      }
   }

   /**
    * commit writes synchronously, so a readStatus call made right after this returns sees the new
    * value.
    */
   private void setStatus(PlaylistStatus newStatus)
   {
      status = newStatus;
      SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(PREF_STATUS, newStatus.name());
            editor.commit();
         }
      }
   }

   /**
    * The broadcast carries the current status field, so callers must call setStatus before this
    * method.
    */
   private void broadcastError(String fileName, String playlistId)
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      if (fileName != null)
      {
         broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
      }
      if (playlistId != null)
      {
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(broadcastIntent);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null) {

         final String action = intent.getAction();
         Resources resources = null;
         if (ACTION_LOAD_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // default to 1 day
            long effectiveMaxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
            if (fileName == null || "".equals(fileName)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(fileName, null);
            } else {
               Playlist playlist = loadPlaylist(fileName, effectiveMaxAgeMillis);
               // Any cancellation seen after the load replaces the status that loadPlaylist set
               // with CANCELLED_LOADING, even if a playlist was read.
               if ((!cancelled)
                     && ((loader == null) || (!loader.isCancelled()))
                     && ((builder == null) || (!builder.isCancelled())))
               {
                  if (playlist != null) {
                     if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast goes out, so
                        // receivers calling getSharedPlaylist get the new one.
                        sharedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                     }
                  } else {
                     // Here the status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                     // the open was cancelled or failed.
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                     broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }
               } else {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(fileName, null);
               }
            }
         } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // A local snapshot is taken so the expansion works on one playlist even if the static
            // field is replaced meanwhile.
            final Playlist playlist = sharedPlaylist;
            if (playlist != null)
            {
               String playlistId = playlist.id;
               // All four resource ids are needed: each one goes to getStringArray, and a missing
               // extra gives 0.
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String fileName = intent.getStringExtra(EXTRA_FILENAME);
               // Example: with the flag set and a null file name, the empty-string test passes, so
               // savePlaylist runs and ends in ERROR_SAVING. Only an empty name skips the save.
               final boolean saveAfterExpanding = !"".equals(fileName)
                     && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               Playlist newPlaylist = null;
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  return;
               } else if ((resources = getResources()) != null) {
                  // Built with the current playlist's id and title, plus its author, description
                  // and artwork, so the expanded playlist keeps them.
                  builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                  if (builder != null) {
                     String[] filenames = resources.getStringArray(filesResId);
                     String[] titles = resources.getStringArray(titlesResId);
                     String[] descriptions = resources.getStringArray(descriptionsResId);
                     String[] trackTypes = resources.getStringArray(trackTypesResId);
                     builder.name = playlist.title;
                     builder.author = playlist.author;
                     builder.description = playlist.description;
                     builder.artwork = playlist.artwork;
                     newPlaylist = builder.expand(filenames, titles, descriptions, trackTypes).build();
                  }
               }
               // The builder's cancel check comes first, so a cancel during expansion reports
               // CANCELLED_EXPANDING even if a playlist was built.
               if ((builder != null) && (builder.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               } else if (newPlaylist != null) {
                  // The status becomes EXPANDED before any save. When saving follows, it moves on
                  // to SAVING and then SAVED or ERROR_SAVING.
                  setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(playlist);
                  if (newPlaylist != null) {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     sharedPlaylist = newPlaylist;
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }
                  if (saveAfterExpanding) {
                     savePlaylist(newPlaylist, fileName);
                  }
               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            } else {
               // There is no shared playlist to expand, so the error broadcast carries neither a
               // file name nor a playlist id.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } else if (ACTION_SAVE_PLAYLIST.equals(action))
         {
            // SAVING is set again inside savePlaylist. If the file name is missing or there is no
            // shared playlist, the status ends as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist sharedPlaylist = getSharedPlaylist();
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(sharedPlaylist, fileName);
         } else if (ACTION_CANCEL.equals(action))
         {
            // already handled in onStartCommand()
         }
      }
   }

}
