/*
 * IntentService that loads one cache map file for each request on its worker thread and reports
 * the outcome by local broadcast. cancelableTask holds the signal of the load in progress so that
 * onDestroy can cancel it, and it is set back to null on every path after a load has started. The
 * map reaches AudioCacheService only after a full load that was not cancelled.
 */
package com.mivorio.dev712412.app997895;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map file into a new map and registers it with AudioCacheService under the file's
 * name, then sends a local broadcast LOADED, FILE_NOT_FOUND, CANCELLED or ERROR. Each broadcast
 * carries the filename and the MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * Set in onCreate, before any intent is handled.
	 */
	private LocalBroadcastManager broadcastManager;
	private CancelableTask cancelableTask = null;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			// A null intent returns without sending any broadcast.
			return;
		}
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
		if (filename == null || filename.length() == 0) {
			// A missing or empty name still sends ERROR, and the broadcast carries that null or
			// empty name.
			broadcast(BROADCAST_ERROR, filename, mergeAndDelete);
			return;
		}
		// A new map for each request, so a failed or cancelled load never changes a map that is
		// already registered.
		AudioCacheMap audioCacheMap = new AudioCacheMap();
		CancelableTask task = new DownloadCancelSignal();
		cancelableTask = task;
		try {
			audioCacheMap.load(this, filename, task);
		} catch (FileNotFoundException e) {
			cancelableTask = null;
			// A missing file is reported as FILE_NOT_FOUND rather than ERROR, so receivers can
			// tell the two cases apart.
			broadcast(BROADCAST_FILE_NOT_FOUND, filename, mergeAndDelete);
			return;
		} catch (IOException e) {
			e.printStackTrace();
			cancelableTask = null;
			broadcast(BROADCAST_ERROR, filename, mergeAndDelete);
			return;
		}
		// load stops reading between entries once cancelled and then returns normally, so
		// cancellation can only be seen here; the partly read map is dropped.
		if (task.isCancelled()) {
			cancelableTask = null;
			broadcast(BROADCAST_CANCELLED, filename, mergeAndDelete);
			return;
		}
		cancelableTask = null;
		// Registered before LOADED is sent, because the receivers take the map from the registry.
		AudioCacheService.registerCache(filename, audioCacheMap);
		broadcast(BROADCAST_LOADED, filename, mergeAndDelete);
	}

	private void broadcast(String action, String filename, boolean mergeAndDelete) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		// This can run while onHandleIntent is still loading, and cancel makes the load stop
		// before its next entry.
		if (cancelableTask != null) {
			cancelableTask.cancel();
			cancelableTask = null;
		}
		super.onDestroy();
	}

	/**
	 * Same value as AudioCacheSaver.EXTRA_FILENAME, so both services read the filename from the
	 * same extra.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev712412.app997895.extra.FILENAME";
	public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev712412.app997895.extra.MERGE_AND_DELETE";

	public static final String BROADCAST_LOADED = "com.mivorio.dev712412.app997895.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev712412.app997895.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev712412.app997895.AudioCacheLoader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev712412.app997895.AudioCacheLoader.broadcast.ERROR";
}
