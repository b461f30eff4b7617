/*
 * IntentService that writes a registered cache map to its private file on the worker thread. From
 * API 26 it creates a low-importance notification channel and enters the foreground for each
 * started intent, then leaves it when the request ends. cancelableTask holds the signal of the
 * current save so that onDestroy can stop it. A cancelled save deletes its temporary file, and
 * CANCELLED is sent.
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

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a filename to that file, then sends a
 * local broadcast SAVED, CANCELLED or ERROR carrying the filename.
 */
public class AudioCacheSaver extends IntentService {
	private LocalBroadcastManager broadcastManager;
	private CancelableTask cancelableTask = null;

	/**
	 * One id for every save, so each new save replaces the earlier notification rather than adding
	 * another.
	 */
	private static int notificationId = R.id.audio_cache_save_notification;

	private static String channelId = "audio_cache";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26; on older versions NotificationCompat
		// ignores the channel id.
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
	public int onStartCommand(Intent intent, int flags, int startId) {
		// AudioCacheService starts this service with startForegroundService, so it must enter the
		// foreground from API 26.
		if( intent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			Notification notification = new NotificationCompat.Builder( getApplicationContext(), channelId )
					.setContentTitle(getString(R.string.audio_notification_saving))
					.setContentText("")
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(R.drawable.ic_save_white_24dp)
					.setShowWhen(false)
					.build();

			startForeground(notificationId, notification);
		}
		// The superclass queues the intent for onHandleIntent, so it must still be called after
		// startForeground.
		return super.onStartCommand(intent,flags,startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Only a map registered under the same filename can be saved; when there is none,
			// ERROR is sent and nothing is written.
			AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(filename);
			if (audioCacheMap == null) {
				broadcast(BROADCAST_ERROR, filename);
			} else {
				CancelableTask task = new DownloadCancelSignal();
				cancelableTask = task;
				try {
					audioCacheMap.save(this, filename, task);
					// save returns normally when it is cancelled, so CANCELLED or SAVED is chosen
					// from the task and not from the call.
					broadcast(task.isCancelled() ? BROADCAST_CANCELLED : BROADCAST_SAVED, filename);
				} catch (IOException e) {
					e.printStackTrace();
					broadcast(BROADCAST_ERROR, filename);
				}
				cancelableTask = null;
			}
		}
		// Called after every request, including a null intent or a missing map, so the
		// notification is removed each time.
		stopForeground(true);
	}

	private void broadcast(String action, String filename) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		// Cancels a save still in flight when the service is torn down.
		if (cancelableTask != null) {
			// save checks the signal between entries and again before it renames the file. A
			// cancel therefore deletes the temporary file, and the saved file stays as it was.
			cancelableTask.cancel();
			cancelableTask = null;
		}
		super.onDestroy();
	}

	/**
	 * Same value as AudioCacheLoader.EXTRA_FILENAME.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev712412.app997895.extra.FILENAME";

	public static final String BROADCAST_SAVED = "com.mivorio.dev712412.app997895.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev712412.app997895.AudioCacheSaver.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev712412.app997895.AudioCacheSaver.broadcast.ERROR";
}
