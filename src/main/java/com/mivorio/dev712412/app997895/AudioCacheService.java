/*
 * Keeps one in-memory audio cache map for the current cache file, starts audio downloads into it,
 * and has separate loader, saver, updater and downloader services read and write the stored
 * copies. Work starts from intents in onStartCommand or from the PendingWork methods a bound
 * client calls. Results come back as local broadcasts, which the four inner receivers registered
 * in onCreate handle: they update map entries, adjust the active download count and the pending
 * set, and re-broadcast AudioCache events to the rest of the app. A static registry keyed by cache
 * filename lets the other services reach the same AudioCacheMap instance this service passes to
 * them by name. lastChangeTime and lastSaveTime decide whether saveIfChanged writes anything, and
 * the foreground notification stays up while any download is counted as active.
 */
package com.mivorio.dev712412.app997895;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PendingWork{

    /**
     * Static, so it is shared by every component in the process and outlives any one service
     * instance. It stays null until the first registerCache call with a non-empty name.
     * ConcurrentHashMap rejects null keys and values, which is why names and maps are checked
     * before they are put in.
     */
    private static Map<String,AudioCacheMap> cacheRegistry = null;

    /**
     * Publishes a map under a cache filename so the loader and saver can fetch it with only the
     * name carried in their intent. A null cache removes the name instead of storing it. A null or
     * empty name is ignored, so nothing is ever registered under an empty key.
     */
    public static void registerCache(String filename, AudioCacheMap cache){
        if(filename==null || filename.length()==0){
            return;
        }
        if(cacheRegistry==null){
            cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            if(cacheRegistry==null){
                return;
            }
        }
        if(cache!=null){
            cacheRegistry.put(filename,cache);
        }else{
            cacheRegistry.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when the name is not
     * registered. switchFile treats null as "not loaded yet", creates a fresh map and starts a
     * load.
     */
    public static AudioCacheMap getCacheMap(String filename){
        if(filename==null || filename.length()==0 || cacheRegistry==null){
            return null;
        }
        return cacheRegistry.get(filename);
    }

    /**
     * This is the only save path that checks for changes first. It runs when the active download
     * count falls to zero and in onDestroy. It saves under currentFilename, so nothing is written
     * while no file is current.
     */
    private void saveIfChanged(){
        if(hasChanges()) {
            System.currentTimeMillis();
            startSaver(currentFilename, cacheMap);
        }
    }

    // the cache changed since it was last saved
    private boolean hasChanges(){
        // Example: a status change at 1000 ms and a confirmed save at 900 ms give true. A SAVED
        // reply at 1200 ms gives false until the next change. Both fields start at 0, so a new
        // instance reports no changes until a status change or a load stamps lastChangeTime.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Records in the private "AudioCacheService" preferences that the named cache file was found
     * missing or was merged away. mergeCacheFile reads the same "notfound_" key and then skips
     * asking the loader for that file again. apply() writes the value to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename){
        if(filename==null || filename.length()==0){
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",MODE_PRIVATE);
        if(prefs==null){
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if(editor==null){
            return;
        }
        editor.putBoolean("notfound_"+filename,true);
        editor.apply();
    }

    /**
     * The name of the cache file that cacheMap belongs to. It is empty until setCurrentFile or
     * switchFile sets it. startDownload and cancelDownload tag their intents with it, and the
     * receivers compare replies against it.
     */
    private String currentFilename = "";
    /**
     * loadingFilename and savingFilename hold the file the loader or saver is working on. They
     * block a second request for the same name and filter out replies for other names. The
     * receivers reset them to an empty string when the job ends.
     */
    private String loadingFilename;
    private String savingFilename;
    /**
     * A name whose load is started after the running save ends, whether it succeeded, was
     * cancelled or failed. It is cleared as soon as that load starts.
     */
    private String queuedFilename = "";
    /**
     * A second save of a file that is still being saved is dropped until the saver's reply clears
     * savingFilename. The map is registered before the intent is sent so the saver can look it up
     * by name. Because the saver is started with startForegroundService, on Android 8 and later it
     * has to call startForeground soon after it starts.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap){
        if(filename==null || filename.length()==0 || cacheMap==null){
            return;
        }
        if(filename.equals(savingFilename)){
            return;
        }
        Intent intent = new Intent(this,AudioCacheSaver.class);
        registerCache(filename,cacheMap);
        intent.putExtra("com.mivorio.dev712412.app997895.extra.FILENAME",filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this,intent);
    }
    /**
     * Unlike saveIfChanged, this saves whether or not anything changed. Apart from a save already
     * running for that name, it always starts the saver for the current map.
     */
    private void saveCache(String filename){
        startSaver(filename,cacheMap);
    }

    /**
     * When nothing is registered for the name, a fresh map with this service's callbacks is
     * registered as a placeholder and the loader is started. The old map is dropped without
     * merging. When a map is already registered, it is reused and its callbacks are re-attached.
     * With transfer set, the entries of the map in use are merged into it. After a load, LOADED
     * calls this again with transfer set, so anything recorded in the placeholder is merged into
     * any different map the loader registered under the same name.
     */
    private void switchFile(String filename, boolean transfer){
        AudioCacheMap newMap = getCacheMap(filename);
        if(newMap==null){
            cacheMap = new AudioCacheMap(mapDeleteCallback);
            cacheMap.statusListener = cacheStatusCallback;
            registerCache(filename,cacheMap);
            loadFile(filename);
        }else{
            newMap.deleteCallback = mapDeleteCallback;
            newMap.statusListener = cacheStatusCallback;
            if(transfer){
                if(cacheMap!=null && newMap!=cacheMap){
                    newMap.mergeFrom(cacheMap);
                }
            }
            cacheMap = newMap;
        }
        // Set in both branches, so a later LOADED reply for this name passes the currentFilename
        // check in the loader receiver.
        currentFilename = filename;
    }
    /**
     * Requests for the file already being loaded are ignored. Unlike the saver, the loader is
     * started with plain startService. If the queued name is the one being started, the queue is
     * cleared so the saver receiver does not start it a second time.
     */
    final void loadFile(String filename){
        if(filename==null || filename.length()==0){
            return;
        }
        if(filename.equals(loadingFilename)){
            return;
        }
        Intent intent = new Intent(this,AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev712412.app997895.extra.FILENAME",filename);
        loadingFilename = filename;
        startService(intent);
        if(filename.equals(queuedFilename)){
            queuedFilename = "";
        }
    }

    /**
     * All AudioCache events go through LocalBroadcastManager, so only receivers in this process
     * get them. Each uses CATEGORY_DEFAULT to match the category the filters in onCreate require.
     */
    final void broadcastLoaded(String filename){
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev712412.app997895.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev712412.app997895.extra.FILENAME",filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE. Listeners can tell it apart from
     * broadcastErrorMessage, which fills in both.
     */
    final void broadcastError(){
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev712412.app997895.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev712412.app997895.extra.FILE","");
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename){
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev712412.app997895.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev712412.app997895.extra.FILENAME",filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The map calls this after it deletes the file behind an entry. A success becomes a DELETED
     * broadcast. A failure becomes an ERROR broadcast with the localized message that names the
     * path.
     */
    private AudioCacheMap.DeleteCallback mapDeleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(String key, String path, boolean deleteSuccess) {
            if(deleteSuccess){
                broadcastDeleted(key,path);
            }else{
                broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,path));
            }
        }
    };
    /**
     * Created at construction. onCreate replaces it only when it is null or the shared EMPTY map,
     * and onDestroy sets it to null, so the binder methods check it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteCallback);
    /**
     * An optional second receiver of every status change. cacheStatusCallback forwards to it when
     * it is not null.
     */
    private PendingWork.StatusListener statusListener;
    private long lastChangeTime;
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private long lastSaveTime;
    /**
     * The number of downloads holding the foreground notification. startDownload raises it before
     * calling startForeground. Every terminal event lowers it and clamps it at 0. On reaching 0
     * the service saves if anything changed and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * URIs whose downloads were started or seen starting and have not finished. It is set back to
     * null whenever it empties. isPending on this set lets startDownload skip duplicates and
     * decides whether a reply lowers activeDownloads.
     */
    private Set<String> pendingDownloads;
    /**
     * Every status change stamps lastChangeTime, which is what makes hasChanges true and lets
     * later saves write the map. It also sends STATUS_CHANGE with the state's enum name and the
     * entry key.
     */
    private PendingWork.StatusListener cacheStatusCallback = new PendingWork.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev712412.app997895.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev712412.app997895.extra.STATUS",status.name());
            intent.putExtra("com.mivorio.dev712412.app997895.extra.FILE",key);
            localBroadcastManager.sendBroadcast(intent);
            if(statusListener!=null){
                statusListener.onStatusChanged(key,status);
            }
        }
    };

    //region Downloader Receivers
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.AUDIO_CACHE_FILENAME");
            // Example: with "a.cache" current, a reply tagged "b.cache" gives false, and the entry
            // is updated only when cacheMap has that URI. A null name also gives false.
            boolean processEntry = filename!=null && filename.equals(currentFilename);
            if ("com.mivorio.dev712412.app997895.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.FROM_URI");
                // Marks the entry DOWNLOADING and adds it to the pending set. A later
                // startDownload for the same URI then returns at once, and completion replies are
                // matched to it.
                if(fromUri!=null && fromUri.length()>0 && (processEntry || cacheMap.hasEntry(fromUri))) {
                    String cacheFile = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.TO_PATH");
                    cacheMap.setStatus(fromUri,CacheItem.CacheState.DOWNLOADING);
                    addPending(fromUri);
                    broadcastDownloading(fromUri,cacheFile);
                }
            }
            if ("com.mivorio.dev712412.app997895.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.FROM_URI");
                if(fromUri!=null && fromUri.length()>0) {
                    if(processEntry || cacheMap.hasEntry(fromUri)) {
                        String cacheFile = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.TO_PATH");
                        // The entry is marked as stored before the DOWNLOADED status is published.
                        cacheMap.setDownloaded(fromUri,true);
                        cacheMap.setStatus(fromUri,CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", false);
                        // Fires the PendingIntent passed through from startDownload so playback
                        // can start. If the sender has already cancelled it, the CanceledException
                        // is swallowed.
                        if(autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // This has to be computed before the URI leaves the pending set, because
                        // isPending returns false after the removal.
                        boolean removeFromDownloading = processEntry || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri,cacheFile);
                        // Example: with two downloads active, the first completion takes the count
                        // from 2 to 1 and the notification stays. The second takes it to 0, which
                        // saves any changes and removes the notification through
                        // stopForeground(true).
                        if(removeFromDownloading) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs even if the current map also held the URI, so both the live map
                    // and the other file's stored copy get updated.
                    if(!processEntry) {
                        // the download belongs to another cache file, so that file gets updated instead
                        String doneWithAudioCacheFile = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.TO_PATH");
                        if (filename != null && filename.length() > 0) {
                            if (fromUri != null && fromUri.length() > 0) {
                                if (doneWithAudioCacheFile != null && doneWithAudioCacheFile.length() > 0) {
                                    // Copies every extra from the downloader's intent, including
                                    // autoplay data, then adds the cache filename, key and path.
                                    // AudioCacheUpdater is started as a foreground service and
                                    // answers through AudioCacheUpdaterReceiver.
                                    Intent doneWithAudioCacheIntent = new Intent("com.mivorio.dev712412.app997895.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        doneWithAudioCacheIntent.putExtras(intent.getExtras());
                                    }
                                    doneWithAudioCacheIntent.putExtra("com.mivorio.dev712412.app997895.extra.AUDIO_CACHE_FILENAME", filename);
                                    doneWithAudioCacheIntent.putExtra("com.mivorio.dev712412.app997895.extra.KEY", fromUri);
                                    doneWithAudioCacheIntent.putExtra("com.mivorio.dev712412.app997895.extra.PATH", doneWithAudioCacheFile);
                                    ContextCompat.startForegroundService(AudioCacheService.this, doneWithAudioCacheIntent);
                                }
                            }
                        }
                    }
                }
            }
            // Updates the shared download notification in place under the same id as
            // startForeground. The text is the file part of the target path.
            if ("com.mivorio.dev712412.app997895.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.FROM_URI");
                if(fromUri!=null && fromUri.length()>0 && (processEntry || cacheMap.hasEntry(fromUri))) {
                    long progress = intent.getLongExtra("com.mivorio.dev712412.app997895.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.mivorio.dev712412.app997895.extra.TOTAL_BYTES", 0L);
                    String cacheFile = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.TO_PATH");
                    String filetitle = "";
                    if(cacheFile!=null) {
                        // The title is whatever follows the last '/', or the last '\' if there is
                        // no '/'. Example: "/data/cache/track.mp3" gives "track.mp3". A path with
                        // neither separator is used whole, and a null path leaves the title empty.
                        int ix = cacheFile.lastIndexOf('/');
                        if (ix < 0) {
                            ix = cacheFile.lastIndexOf('\\');
                        }
                        filetitle = ix >= 0 ? cacheFile.substring(ix + 1) : cacheFile;
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(filetitle)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Sets the entry to CANCELLED. The download slot is released only for downloads tied
            // to the current file or still pending here.
            if ("com.mivorio.dev712412.app997895.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.FROM_URI");
                if(fromUri!=null && fromUri.length()>0 && (processEntry || cacheMap.hasEntry(fromUri))) {
                    cacheMap.setStatus(fromUri,CacheItem.CacheState.CANCELLED);
                    if (processEntry || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // If the downloader supplied a message, it is re-broadcast in the FILE extra. Without
            // one, broadcastError sends an empty FILE. The slot is then released under the same
            // rule as for a cancellation.
            if ("com.mivorio.dev712412.app997895.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.FROM_URI");
                if(fromUri!=null && fromUri.length()>0 && (processEntry || cacheMap.hasEntry(fromUri))) {
                    cacheMap.setStatus(fromUri,CacheItem.CacheState.ERROR);
                    String error = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.ERROR_MESSAGE");
                    if(error!=null && error.length()>0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev712412.app997895.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev712412.app997895.extra.FILE",error);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }else {
                        broadcastError();
                    }
                    if (processEntry || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the ArraySet on first use, because the receivers set the field back to null whenever
     * it empties.
     */
    private void addPending(String uriString) {
        if(pendingDownloads==null){
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uriString);
    }

    /**
     * Safe to call with a null URI or while no set exists, in which case it returns false.
     */
    final boolean isPending(String uriString){
        return pendingDownloads!=null && uriString!=null && pendingDownloads.contains(uriString);
    }

    final void broadcastDownloading(String uriString, String path){
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev712412.app997895.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI",uriString);
        intent.putExtra("com.mivorio.dev712412.app997895.extra.TO_PATH",path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uriString, String path){
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev712412.app997895.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI",uriString);
        intent.putExtra("com.mivorio.dev712412.app997895.extra.TO_PATH",path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileUri, String message){
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev712412.app997895.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev712412.app997895.extra.ERROR_MESSAGE",message);
        intent.putExtra("com.mivorio.dev712412.app997895.extra.FILE",fileUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uriString, String path){
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev712412.app997895.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI",uriString);
        intent.putExtra("com.mivorio.dev712412.app997895.extra.TO_PATH",path);
        localBroadcastManager.sendBroadcast(intent);
    }
    //endregion Downloader Receiver

    //region Updater Receivers
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app997895.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String cacheFile = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.PATH");
                    // Autoplay is carried over from the downloader's extras, which were copied
                    // into the updater intent, so playback can start here once the other file's
                    // copy is saved.
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", false);
                    if(autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A pending URI is removed, announced as DOWNLOADED and releases its download
                    // slot. Any other URI is only announced.
                    if(isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, cacheFile);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }else{
                        broadcastDownloaded(fromUri,cacheFile);
                    }
                }
            }
            if("com.mivorio.dev712412.app997895.AudioCacheUpdater.broadcast.CANCELLED".equals(action)){
                String fromUri = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.KEY");
                if(fromUri!=null && fromUri.length()>0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if("com.mivorio.dev712412.app997895.AudioCacheUpdater.broadcast.ERROR".equals(action)){
                String fromUri = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.KEY");
                if(fromUri!=null && fromUri.length()>0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    //endregion Updater Receivers

    //region Saver Receiver
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev712412.app997895.AudioCacheSaver.broadcast.SAVED".equals(action)){
                String filename = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.FILENAME");
                if(null != filename && filename.equals(savingFilename)) {
                    // Stamps the time the reply arrives. Example: a change at 1000 ms and SAVED at
                    // 1200 ms make hasChanges false until the next status change.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev712412.app997895.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev712412.app997895.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            if("com.mivorio.dev712412.app997895.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
                String filename = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.FILENAME");
                if(null != filename && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            if("com.mivorio.dev712412.app997895.AudioCacheSaver.broadcast.ERROR".equals(action)){
                String filename = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.FILENAME");
                if(null != filename && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;
    //endregion Saver Receivers

    //region Loader Receiver
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev712412.app997895.AudioCacheLoader.broadcast.LOADED".equals(action)){
                String filename = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev712412.app997895.extra.MERGE_AND_DELETE",false);
                // Merge path: the loader registered the other file's map. The current map's
                // entries are merged into it, and it becomes the live map under currentFilename.
                // The other file is then deleted from app storage, marked not found and
                // unregistered. If the loader registered nothing under that name, nothing changes
                // and no LOADED is sent. A reply naming the current file is ignored.
                if(mergeAndDelete){
                    if (null != filename && filename.length()>0) {
                        if (filename.length()>0 && !filename.equals(currentFilename)) {
                            boolean changed = false;
                            AudioCacheMap newMap = getCacheMap(filename);
                            if (newMap != null) {
                                if (newMap != null) {
                                    newMap.deleteCallback = mapDeleteCallback;
                                    newMap.statusListener = cacheStatusCallback;
                                    if(newMap != cacheMap && cacheMap!=null){
                                        newMap.mergeFrom(cacheMap);
                                    }
                                    cacheMap = newMap;
                                    registerCache(currentFilename,cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the stored cache file is expected to be.
                                File cacheFile = getFileStreamPath(filename);
                                String cachePath = cacheFile.getAbsolutePath();
                                if(cacheFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onDeleteFinished(boolean delete) {
                                            // the merged file is only removed, the result is not needed
                                        }
                                    });
                                    task.execute(cachePath);
                                }
                                // Recording the merged file as not found stops mergeCacheFile from
                                // asking the loader for it again after it has been deleted.
                                markNotFound(AudioCacheService.this, filename);
                                if(filename.length()>0 && null != cacheRegistry) {
                                    cacheRegistry.remove(filename);
                                }
                                changed = true;
                            }
                            if(changed){
                                // Stamping the change makes hasChanges true, so the next
                                // saveIfChanged writes the merged map under the current name.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                }else if(null != filename && filename.length()>0 && filename.equals(currentFilename)) {
                    switchFile(filename,true);
                    if (filename.equals(queuedFilename)) {
                        queuedFilename = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFilename = "";
                }
            }
            // Cancellations are matched against loadingFilename, so a stale reply does not clear a
            // newer load.
            if("com.mivorio.dev712412.app997895.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
                String filename = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.FILENAME");
                if(null != filename && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            // For a merge request the missing file is only remembered, so no error is shown. For
            // the file currently being loaded, a generic error goes out and the load is cleared.
            if("com.mivorio.dev712412.app997895.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)){
                String filename = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev712412.app997895.extra.MERGE_AND_DELETE",false);
                if(mergeAndDelete) {
                    if (null != filename) {
                        markNotFound(AudioCacheService.this, filename);
                    }
                }else if(null != filename && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            // Errors on merge requests are dropped without any broadcast. Only an ordinary load of
            // the file being loaded reports an error.
            if("com.mivorio.dev712412.app997895.AudioCacheLoader.broadcast.ERROR".equals(action)){
                String filename = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev712412.app997895.extra.MERGE_AND_DELETE",false);
                if(!mergeAndDelete) {
                    if (null != filename && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;
    //endregion Loader Receiver

    //region Service Start, Stop and Bind
    @Override
    public IBinder onBind(Intent intent) {
        // Clients get a ServiceBinder that wraps this instance, so they call the PendingWork
        // methods on it directly.
        ServiceBinder<PendingWork> binder = new ServiceBinder<>(this);
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched first because the receivers registered below and every broadcast helper use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android 8 and later. The "audio_cache" channel has
        // to exist before startForeground posts a notification built with that id. It is created
        // with low importance, is hidden on the lock screen, and has no badge, lights or
        // vibration.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            String CHANNEL_ID = "audio_cache";
            String CHANNEL_NAME = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Swaps out the shared EMPTY sentinel so entries are never written into an instance other
        // code may also hold.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY){
            cacheMap = new AudioCacheMap(mapDeleteCallback);
        }
        cacheMap.statusListener = cacheStatusCallback;
        // Each receiver is created and registered only when its field is null. A second onCreate
        // on the same instance therefore does not register it twice.
        if(downloaderReceiver==null) {
            IntentFilter downloadIntentFilter = new IntentFilter("com.mivorio.dev712412.app997895.FileDownloader.broadcast.DOWNLOADED");
            downloadIntentFilter.addAction("com.mivorio.dev712412.app997895.FileDownloader.broadcast.DOWNLOADING");
            downloadIntentFilter.addAction("com.mivorio.dev712412.app997895.FileDownloader.broadcast.PROGRESS");
            downloadIntentFilter.addAction("com.mivorio.dev712412.app997895.FileDownloader.broadcast.CANCELLED");
            downloadIntentFilter.addAction("com.mivorio.dev712412.app997895.FileDownloader.broadcast.ERROR");
            downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver!=null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloadIntentFilter);
            }
        }
        if(saverReceiver==null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.mivorio.dev712412.app997895.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.mivorio.dev712412.app997895.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.mivorio.dev712412.app997895.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver!=null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // Resetting the name on registration means no earlier save blocks the first
                // startSaver call.
                savingFilename = "";
            }
        }
        if(loaderReceiver==null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.mivorio.dev712412.app997895.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.mivorio.dev712412.app997895.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.mivorio.dev712412.app997895.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.mivorio.dev712412.app997895.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver!=null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                loadingFilename = "";
            }
        }
        if(updaterReceiver==null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.mivorio.dev712412.app997895.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.mivorio.dev712412.app997895.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.mivorio.dev712412.app997895.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver!=null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no reply can run against the map after it is set to
        // null below.
        if(downloaderReceiver!=null){
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver!=null){
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(loaderReceiver!=null){
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver!=null){
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This runs while cacheMap is still set, because startSaver registers the map by name for
        // the saver to read.
        saveIfChanged();
        // The map can stay reachable through the static registry. Detaching the callbacks stops it
        // from calling into this destroyed service.
        if(cacheMap!=null){
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startid) {
            // Dispatches on the action. START and SET_ITEM only start or keep the service running.
            // With START_NOT_STICKY the system does not recreate a killed service unless start
            // intents are still pending, so each call here comes from a startService call.
            String action = intent.getAction();
            if(action.equals("com.mivorio.dev712412.app997895.AudioCache.action.START")){
            }else
            if(action.equals("com.mivorio.dev712412.app997895.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.FILENAME");
                // A missing or empty filename falls back to the current file.
                if((filename==null || filename.length()==0) && currentFilename!=null && currentFilename.length()>0){
                    filename = currentFilename;
                }
                boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev712412.app997895.extra.ONLY_IF_CHANGED",false);
                // Example: ONLY_IF_CHANGED true with no change since the last confirmed save skips
                // the save. With the flag false, the save always starts.
                if (!onlyIfChanged || hasChanges()) {
                    saveCache(filename);
                }
            }else
            if(action.equals("com.mivorio.dev712412.app997895.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.FILENAME");
                if((filename==null || filename.length()==0) && currentFilename!=null && currentFilename.length()>0){
                    filename = currentFilename;
                }
                loadFile(filename);
            }else
            if(action.equals("com.mivorio.dev712412.app997895.AudioCache.action.SET_ITEM")) {
            }else
            if(action.equals("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD")) {
                // The autoplay PendingIntent may be null. startDownload then simply leaves it out
                // of the downloader intent.
                String fileUri = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.mivorio.dev712412.app997895.extra.OVERWRITE",false);
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY",false);
                PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY_INTENT");
                startDownload(fileUri,overwrite,autoplay,pendingIntent);
            }else
            if(action.equals("com.mivorio.dev712412.app997895.AudioCache.action.DELETE")){
                String fileUri = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.FROM_URI");
                deleteCachedFile(fileUri);
            }

        return Service.START_NOT_STICKY;
    }
    //endregion Service Start, Stop, Bind

    //region Service Overrides
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    //endregion Service Overrides

    //region Downloader
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Built once and reused, so progress updates replace the same notification. setOnlyAlertOnce
     * keeps repeated updates from alerting again. It uses the "audio_cache" channel id created in
     * onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder(){
        if(notificationBuilder==null){
            Context context = getApplicationContext();
            String CHANNEL_ID = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder(context,CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, its cached file still exists, or a download
     * was started. Returns false when there is no map, the URI is empty, or the network is
     * unavailable. The pending check comes before the count goes up, so duplicates are not
     * counted. Every early exit after the increment calls releaseDownloadSlot to keep the count
     * balanced.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (isPending(uri)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                // An entry that is marked cached but whose file is gone is downloaded again. A
                // file that still exists is reported as ALREADY_IN_CACHE and set to READY without
                // a download.
                if (!overwrite && cacheMap.isCached(uri)) {
                    String path = cacheMap.getPath(uri);
                    File test = new File(path);
                    if (test.exists()) {
                        cacheMap.setStatus(uri,CacheItem.CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.mivorio.dev712412.app997895.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", uri);
                        intent.putExtra("com.mivorio.dev712412.app997895.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(intent);
                        releaseDownloadSlot();
                        return true;
                    }
                }
                if(NetworkState.isAvailable()) {
                    cacheMap.setStatus(uri,CacheItem.CacheState.QUEUED);
                    // Creates the cache directory if needed before the downloader writes into it.
                    // The mkdirs result is not checked.
                    File file = new File(cacheMap.getDirectory());
                    file.mkdirs();
                    // The path is stored in the map before the intent is built, so the intent
                    // carries the same path the entry records.
                    String path = cacheMap.createPath(uri);
                    cacheMap.setPath(uri, path);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", uri);
                    intent.putExtra("com.mivorio.dev712412.app997895.extra.TO_PATH", cacheMap.getPath(uri));
                    intent.putExtra("com.mivorio.dev712412.app997895.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", autoplay);
                    // Tagging the download with the current file is what lets
                    // FileDownloaderReceiver set processEntry. A reply for another file is routed
                    // to AudioCacheUpdater instead.
                    intent.putExtra("com.mivorio.dev712412.app997895.extra.AUDIO_CACHE_FILENAME",currentFilename);
                    intent.putExtra("com.mivorio.dev712412.app997895.extra.TIMESTAMP", System.currentTimeMillis());
                    if(pendingIntent!=null) {
                        intent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY_INTENT", pendingIntent);
                    }
                    intent.putExtra("com.mivorio.dev712412.app997895.extra.OVERWRITE",false);
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev712412.app997895.extra.UNACCEPTABLE_MIME_TYPES",unacceptable);
                    startService(intent);
                    // The URI is added after startService. The downloader's replies arrive as
                    // later local broadcasts, so they still find it pending.
                    addPending(uri);
                    return true;
                }
            }
        }
        releaseDownloadSlot();
        return false;
    }

    /**
     * The same release step the receivers use: lower the count and clamp it at 0. At zero, save if
     * anything changed and drop the foreground notification.
     */
    private void releaseDownloadSlot(){
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }
    //endregion Downloader

    //region Updater
    private AudioCacheUpdaterReceiver updaterReceiver;
    //endregion Updater

    //region Binder
    @Override
    public final boolean download(String key){
        // key is an item in cache, this returns true if downloading or already downloaded
        return startDownload(key, false, false, null);
    }
    @Override
    public final void cancelDownload(String key){
        if(cacheMap!=null) {
            if (key != null) {
                if (key.length() > 0) {
                    CacheItem.CacheState status = cacheMap.getStatus(key);
                    if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                        Intent intent = new Intent("com.mivorio.dev712412.app997895.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                        intent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", key);
                        intent.putExtra("com.mivorio.dev712412.app997895.extra.TIMESTAMP", System.currentTimeMillis());
                        intent.putExtra("com.mivorio.dev712412.app997895.extra.AUDIO_CACHE_FILENAME",currentFilename);
                        startService(intent);
                    }
                }
            }
        }
    }

    @Override
    public final void mergeCacheFile(String filename){
        if(filename.length()>0){
            boolean notfound = false;
            if(filename.length()>0){
                SharedPreferences prefs = getSharedPreferences("AudioCacheService",MODE_PRIVATE);
                if(prefs!=null){
                    notfound = prefs.getBoolean("notfound_"+filename,false);
                }
            }
            if(!notfound) {
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev712412.app997895.extra.FILENAME", filename);
                    intent.putExtra("com.mivorio.dev712412.app997895.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    @Override
    public final void setCurrentFile(String filename) {
        if(filename.length()>0){
            // cacheMap can be null
            if(cacheMap!=null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchFile(filename,true);
                    return;
                }
                registerCache(currentFilename,cacheMap);
                saveCache(currentFilename);
            }
            switchFile(filename,false);
        }
    }

    /**
     * Returns true once a cached entry is handled, even though the file deletion finishes
     * asynchronously and its result arrives as a DELETED or ERROR broadcast. If the file is
     * already gone, the entry is reset right away. Returns false with no map, an empty URI, no
     * network, or an uncached entry.
     */
    public final boolean deleteCachedFile(String uriString){
        if(cacheMap!=null){
            if (uriString != null && uriString.length() > 0) {
                if(NetworkState.isAvailable()) {
                    if (cacheMap.isCached(uriString)) {
                        String path = cacheMap.getPath(uriString);
                        if (path != null && path.length() > 0) {
                            File test = new File(path);
                            if (test.exists()) {
                                // Capturing the map means the callback updates the map that owned
                                // the file, even if cacheMap is switched before the deletion
                                // finishes.
                                final AudioCacheMap map = cacheMap;
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public final void onDeleteFinished(boolean delete) {
                                        if (delete) {
                                            map.setDownloaded(uriString, false);
                                            map.setStatus(uriString, CacheItem.CacheState.READY);
                                            broadcastDeleted(uriString, path);
                                        } else {
                                            broadcastErrorMessage(uriString, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                task.execute(path);
                                return true;
                            }
                            cacheMap.setDownloaded(uriString, false);
                            cacheMap.setStatus(uriString, CacheItem.CacheState.READY);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        // With no map this returns CacheItem.empty() rather than null.
        if(cacheMap!=null) {
            return cacheMap.getItem(key);
        }else{
            return CacheItem.empty();
        }
    }
    @Override
    public final boolean hasEntry(String key){
        // hasEntry and isCached report false while no map exists.
        if(cacheMap!=null){
            return cacheMap.hasEntry(key);
        }
        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if(cacheMap!=null){
            return cacheMap.isCached(key);
        }
        return false;
    }

    @Override
    public final String getCachePath(String key){
        // Returns an empty string instead of null when no map exists.
        if(cacheMap!=null){
            return cacheMap.getPath(key);
        }
        return "";
    }

    @Override
    public final void setDownloaded(String key, boolean downloaded){
        // setDownloaded, updateStatus and updateProgress do nothing while the map is null, for
        // example after onDestroy.
        if(cacheMap!=null){
            cacheMap.setDownloaded(key,downloaded);
        }
    }
    @Override
    public final void updateStatus(String key, CacheItem.CacheState status){
        if(cacheMap!=null){
            cacheMap.setStatus(key,status);
        }
    }
    @Override
    public final void updateProgress(String key, int pos){
        if(cacheMap!=null){
            cacheMap.setProgress(key, pos);
        }
    }
    //endregion Binder

}
