/*
 * Handles each intent on IntentService's worker thread. onHandleIntent reads the item, asset
 * folder and sound type, and openTrack picks the stream to read from. On Android 10 and later
 * addToMediaStore writes the copy; before that copyToStorage does. Either way the MediaStore
 * address that comes back is made the default sound for the type, and the outcome goes out through
 * broadcast. getFileName, getDirectory and getValues are shared by both copy paths, so the file
 * name, folder and flags are worked out the same way on either.
 */
package com.mivorio.dev712412.app997895;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the external storage folder for its sound type, adds the copy to MediaStore
 * and makes it the default ringtone, notification sound or alarm sound. Then sends a local
 * broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Set in onCreate, which runs before any onHandleIntent, so broadcast can use it.
	 */
	private LocalBroadcastManager broadcastManager;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// No broadcast is sent for a null intent.
		if (intent == null) {
			return;
		}
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type falls back to TYPE_RINGTONE. Any value other than notification or alarm
		// also lands in the ringtones folder through getDirectory.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Without an item or its uri there is nothing to copy, so the error goes out at once.
		if (item == null || item.uri == null) {
			broadcast(BROADCAST_ERROR);
			return;
		}
		try {
			Uri uri;
			InputStream in = openTrack(item, folder);
			// The input is closed in the finally whether or not the copy succeeds, and before the
			// default sound is set.
			try {
				uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? addToMediaStore(in, item, type) : copyToStorage(in, item, type);
			} finally {
				in.close();
			}
			// Null means MediaStore gave back no entry for the copy.
			if (uri == null) {
				broadcast(BROADCAST_ERROR);
				return;
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			broadcast(BROADCAST_RINGTONE_SET);
		} catch (IOException e) {
			e.printStackTrace();
			broadcast(BROADCAST_ERROR);
		}
	}

	/**
	 * Assets are read through the folder, a downloaded track from the cache, and any other track
	 * from its path or address.
	 */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		// The cache map may be null. A cached entry is used only while its file still exists, so a
		// deleted cache file falls through to the remote or local path.
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
		if (item.isAsset()) {
			// For an asset, item.uri is a path inside folder; folder "sounds" and uri "a.mp3" open
			// "sounds/a.mp3".
			return getAssets().open(folder + "/" + item.uri);
		} else if (cacheMap != null && cacheMap.isCached(item.uri) && new File(cacheMap.getPath(item.uri)).exists()) {
			return new FileInputStream(cacheMap.getPath(item.uri));
		} else if (item.isRemote()) {
			return new URL(item.uri).openStream();
		}
		// An item that is not an asset, cached or remote is read as a file path on the device.
		return new FileInputStream(item.uri);
	}

	private static String getFileName(AudioItem item) {
		// A remote track's name is guessed from its address alone, with no content disposition or
		// MIME type. A local track uses the last segment of its path.
		return item.isRemote() ? URLUtil.guessFileName(item.uri, null, null) : new File(item.uri).getName();
	}

	private static String getDirectory(int type) {
		// Notification and alarm each get their own folder. Every other type, TYPE_RINGTONE
		// included, uses the ringtones folder.
		return type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
	}

	private static ContentValues getValues(String fileName, AudioItem item, int type) {
		ContentValues values = new ContentValues();
		// The title falls back to the file name when the item has none.
		values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : fileName);
		// Without a known type MediaStore takes it from the file name.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName));
		if (mimeType != null) {
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		}
		// At most one IS_ flag is true, the one matching type, and an unknown type sets none.
		// IS_MUSIC is false so the copy is not listed as music.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		return values;
	}

	/**
	 * From Android 10 MediaStore owns the shared folders: it makes the entry, and the copy is
	 * written through it while the entry is pending.
	 */
	private Uri addToMediaStore(InputStream in, AudioItem item, int type) throws IOException {
		String fileName = getFileName(item);
		ContentValues values = getValues(fileName, item, type);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectory(type) + "/");
		// A pending entry stays hidden from other apps until IS_PENDING is set back to 0 after the
		// copy.
		values.put(MediaStore.MediaColumns.IS_PENDING, 1);
		ContentResolver resolver = getContentResolver();
		Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			return null;
		}
		// If the copy or the close throws, copied stays false and the finally deletes the
		// half-written entry. The exception still reaches onHandleIntent.
		boolean copied = false;
		try {
			OutputStream out = resolver.openOutputStream(uri);
			try {
				copy(in, out);
			} finally {
				out.close();
			}
			copied = true;
		} finally {
			if (!copied) {
				resolver.delete(uri, null, null);
			}
		}
		// The same values object is reused, so it is cleared first and the update changes only
		// IS_PENDING.
		values.clear();
		values.put(MediaStore.MediaColumns.IS_PENDING, 0);
		resolver.update(uri, values, null, null);
		return uri;
	}

	/**
	 * Before Android 10 the copy goes to the shared folder for the sound type, and an older entry
	 * for the same file is removed first, so the file is listed once.
	 */
	private Uri copyToStorage(InputStream in, AudioItem item, int type) throws IOException {
		File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
		// The result of mkdirs is not checked. If the folder can't be made, FileOutputStream
		// throws FileNotFoundException, which is an IOException.
		dir.mkdirs();
		// A file of the same name already in the folder is overwritten.
		File file = new File(dir, getFileName(item));
		OutputStream out = new FileOutputStream(file);
		try {
			copy(in, out);
		} finally {
			out.close();
		}
		String path = file.getAbsolutePath();
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
		ContentValues values = getValues(file.getName(), item, type);
		values.put(MediaStore.MediaColumns.DATA, path);
		// SIZE is read after out is closed, so it counts every copied byte.
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		return getContentResolver().insert(contentUri, values);
	}

	/**
	 * Copies in 8192-byte blocks until read returns -1. Neither stream is closed here; the callers
	 * close them.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

	private void broadcast(String action) {
		Intent intent = new Intent();
		intent.setAction(action);
		// Because the intent carries CATEGORY_DEFAULT, a receiver's IntentFilter must list that
		// category as well as the action to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * These are read by onHandleIntent: the AudioItem parcelable, the asset folder and a
	 * RingtoneManager TYPE_ constant.
	 */
	public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_TYPE";

	public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET";
	public static final String BROADCAST_ERROR = "com.mivorio.dev712412.app997895.SetRingtoneService.ERROR";
}
