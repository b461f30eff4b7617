/*
 * Runs SetRingtoneService's work on track 1 of the Audio555010 playlist and checks both its local
 * broadcast and its result. The default ringtone must point at content with as many bytes as the
 * track's asset and the track's title. A receiver records every action it hears for the set and
 * error actions, and the main looper is idled so the broadcasts arrive before they are counted.
 */
package com.mivorio.dev712412.app997895;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Set as ringtone, as a screen starts it: the track, its folder and the sound type. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	@Test
	public void setsTheTrackAsDefaultRingtone() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		List<String> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.mivorio.dev712412.app997895.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent.getAction());
			}
		}, filter);
		// Builds the playlist from the same four arrays a screen uses, so the item and folder
		// match what a screen would send.
		Playlist playlist = new Playlist.PlaylistExpander("Audio555010", "Audio555010/playlist_997895_712412_555010")
				.fromResources(app, R.array.Audio555010_track_files, R.array.Audio555010_track_titles,
						R.array.Audio555010_track_descriptions, R.array.Audio555010_track_types).build();
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_ITEM", playlist.getItem(1));
		intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// onHandleIntent runs on the test thread, so the work and the broadcast are queued before
		// the looper idles.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();

		// A single RINGTONE_SET broadcast also means no ERROR was sent.
		assertEquals(1, received.size());
		assertEquals("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET", received.get(0));
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		// Compares the byte count of the asset high_tone.wav with that of the content behind the
		// new ringtone URI.
		assertEquals(size(app.getAssets().open(playlist.folder + "/high_tone.wav")), size(app.getContentResolver().openInputStream(ringtone)));
		Cursor cursor = app.getContentResolver().query(ringtone, new String[]{MediaStore.MediaColumns.TITLE}, null, null, null);
		cursor.moveToFirst();
		assertEquals("High tone", cursor.getString(0));
		cursor.close();
	}

	/**
	 * Counts bytes by reading one at a time until -1, then closes the stream; an empty stream
	 * gives 0.
	 */
	static long size(InputStream in) throws Exception {
		long size = 0;
		while (in.read() != -1) {
			size++;
		}
		in.close();
		return size;
	}
}
