/*
 * Marks one audio cache entry as downloaded on the IntentService worker thread and reports the
 * result through local broadcasts. It loads the cache map from the named file, sets the entry's
 * path, downloaded flag and DOWNLOADED status, and saves the map back to the same file. It then
 * broadcasts saved, cancelled or error, copying the request's extras. On Android O and later, each
 * non-null start intent puts the service in the foreground with a low-importance notification, and
 * that state is dropped after handling, on cancel, or on destroy. A cancel intent is acted on in
 * onStartCommand on the main thread, which signals whichever load or save task is stored in the
 * shared volatile cancelableTask field.
 */
package com.mivorio.dev712412.app997895;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
	@SuppressWarnings("DeprecatedIsStillUsed")
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by the worker thread before each load or save and read on the main thread by
	 * onStartCommand and onDestroy, which is why it is volatile; it is null while no task is
	 * running.
	 */
	@SuppressWarnings("RedundantFieldInitialization")
	private volatile CancelableTask cancelableTask = null;

	private static int notificationId = R.id.audio_cache_save_notification;

	@SuppressWarnings("FieldCanBeLocal")
	private static String channelId = "audio_cache";
	@SuppressWarnings("IfCanBeSwitch")
	@Override
	protected void onHandleIntent(Intent intent) {
		// The labelled block lets each outcome send exactly one broadcast and leave early, while
		// still reaching the foreground cleanup at the end of the method.
		handling:
		if (intent != null){
			final String action = intent.getAction();

			if (ACTION_SET_DOWNLOADED.equals(action)) {
				final String cacheFile = intent.getStringExtra( EXTRA_AUDIO_CACHE_FILENAME );
				// The file name, key and path extras must all be non-null and non-empty; if any is
				// missing, control falls through to the error broadcast below.
				if( cacheFile != null && cacheFile.length() > 0 ){
					final String key = intent.getStringExtra( EXTRA_KEY );
					if( key != null && key.length() > 0 ){
						final String path = intent.getStringExtra( EXTRA_PATH );
						if( path != null && path.length() > 0 ) {
							AudioCacheMap audioCacheMap = new AudioCacheMap();
							final CancelableTask loadTask = new DownloadCancelSignal();
							// Published before the load starts so that a cancel arriving during it
							// reaches this task.
							cancelableTask = loadTask;
							try {
								audioCacheMap.load(this, cacheFile, loadTask);
								// A cancelled load skips the update entirely, so a partly read map
								// is never written back.
								if (loadTask.isCancelled()) {
									sendCancelledBroadcast(intent);
									cancelableTask = null;
									break handling;
								}
								cancelableTask = null;
							} catch (FileNotFoundException e) {
								// A missing cache file is not an error; continue with an empty map
							} catch (IOException e) {
								// Any read failure other than a missing file is reported as an
								// error, and the map is not modified or saved.
								e.printStackTrace();
								sendErrorBroadcast(intent);
								cancelableTask = null;
								break handling;
							}
							// The entry is updated only in memory here; nothing is persisted until
							// save succeeds.
							audioCacheMap.setPath(key, path);
							audioCacheMap.setDownloaded(key, true);
							audioCacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED );

							if (cacheFile != null && cacheFile.length() > 0) {
								final CancelableTask saveTask = new DownloadCancelSignal();
								cancelableTask = saveTask;
								try {
									audioCacheMap.save(this, cacheFile, saveTask);
									// A save cut short by cancel reports cancelled rather than
									// saved.
									if (saveTask.isCancelled()) {
										sendCancelledBroadcast(intent);
										break handling;
									}
									cancelableTask = null;
									// The saved broadcast carries the request's extras so
									// receivers can tell which key and path were stored.
									Intent saveIntent = new Intent();
									saveIntent.setAction(BROADCAST_SAVED);
									saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
									if (intent != null)
										saveIntent.putExtras(intent.getExtras());
									broadcastManager.sendBroadcast(saveIntent);
									break handling;
								} catch (IOException e) {
									// A save failure does not break out of the block, so it ends
									// at the error broadcast below.
									e.printStackTrace();
								}
							}
						}
					}
				}

				// Reached when any extra is missing or when save throws an IOException.
				sendErrorBroadcast(intent);
			} else if(ACTION_CANCEL.equals(action)) {

			}
		}

		// Leaves the foreground after every handled intent, because each new start intent on
		// Android O and later promotes the service again.
		if( foreground ){
			stopForeground(true);
			foreground = false;
		}
	}

	private void sendCancelledBroadcast(Intent intent) {
		Intent saveIntent = new Intent();
		saveIntent.setAction(BROADCAST_CANCELLED);
		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			saveIntent.putExtras(intent.getExtras());
		broadcastManager.sendBroadcast(saveIntent);
	}

	private void sendErrorBroadcast(Intent intent) {
		Intent saveIntent = new Intent();
		saveIntent.setAction(BROADCAST_ERROR);
		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Extras are copied only when the request has them, so an error can be reported even for a
		// bare intent.
		if (intent != null && intent.getExtras() != null)
			saveIntent.putExtras(intent.getExtras());
		broadcastManager.sendBroadcast(saveIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. This channel is silent, has no badge or
		// lights, and is hidden on the lock screen.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
			NotificationChannel notificationChannel = new NotificationChannel(channelId, getString( R.string.audio_manager_notification_channel ), NotificationManager.IMPORTANCE_LOW );

			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

			notificationManager.createNotificationChannel(notificationChannel);
		}
	}

	@Override
	public void onDestroy(){
		// Cancelling here lets a load or save still running on the worker thread stop early when
		// the service is torn down.
		if (cancelableTask != null) {
			cancelableTask.cancel();
			cancelableTask = null;
		}

		if( foreground ){
			stopForeground(true);
			foreground = false;
		}
		super.onDestroy();
	}

	private boolean foreground;
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if( intent != null ) {
			// The notification is built per start intent because startForeground must be called
			// for each start on Android O and later.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
				Notification notification = new NotificationCompat.Builder( getApplicationContext(), channelId )
						.setContentTitle(getString(R.string.audio_notification_saving))
						.setContentText("")
						.setCategory(NotificationCompat.CATEGORY_SERVICE)
						.setSmallIcon(R.drawable.ic_save_white_24dp)
						.setShowWhen(false)
						.build();

				foreground = true;
				startForeground(notificationId, notification);
			}

			String action = intent.getAction();
			// Cancel is handled here on the main thread because IntentService runs queued intents
			// one at a time, so the running load or save could not be interrupted from
			// onHandleIntent.
			if (action != null && action.equals(ACTION_CANCEL)) {
				if (cancelableTask != null) {
					cancelableTask.cancel();
				}
				stopForeground(true);
				foreground = false;
				stopSelf();
			}
		}
		// The superclass queues the intent for onHandleIntent, including cancel intents.
		return super.onStartCommand(intent,flags,startId);
	}

	public AudioCacheUpdater() {
		// IntentService uses this name for its worker thread.
		super("AudioCacheUpdater");
	}

	/**
	 * Request actions and extras; SET_DOWNLOADED needs all three extras.
	 */
	public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev712412.app997895.AudioCacheUpdater.action.SET_DOWNLOADED";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev712412.app997895.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_KEY = "com.mivorio.dev712412.app997895.extra.KEY";
	public static final String EXTRA_PATH = "com.mivorio.dev712412.app997895.extra.PATH";
	public static final String ACTION_CANCEL = "com.mivorio.dev712412.app997895.AudioCacheUpdater.action.CANCEL";

	/**
	 * Local broadcast actions for the three outcomes, each carrying the extras of the request that
	 * caused it.
	 */
	public static final String BROADCAST_SAVED = "com.mivorio.dev712412.app997895.AudioCacheUpdater.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev712412.app997895.AudioCacheUpdater.broadcast.CANCELLED";

	public static final String BROADCAST_ERROR = "com.mivorio.dev712412.app997895.AudioCacheUpdater.broadcast.ERROR";
}
