/*
 * Exercises the playback service through its start intents, the way a screen does. setUp makes
 * every media source report a 5000 ms duration and records each state-change or error broadcast,
 * in order, as one string. It also binds the service so tests can call its methods directly. send
 * delivers an action and a track index to onStartCommand, then idles the main looper so callbacks
 * and broadcasts finish before a check. The playlist is built from the Audio555010 resource
 * arrays, whose first two titles the tests expect to be "Low tone" and "High tone".
 */
package com.mivorio.dev712412.app997895;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The player as a screen drives it: bound, handed the playlist, started with its actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	final Application app = RuntimeEnvironment.getApplication();
	final List<String> states = new ArrayList<>();
	ServiceController<AudioService> controller;
	AudioService audioService;

	@Before
	public void setUp() {
		// MediaInfo(5000, 0) gives each source a 5000 ms duration and no preparation delay, so
		// prepare completes as soon as the looper runs.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED");
		filter.addAction("com.mivorio.dev712412.app997895.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// An error broadcast carries no STATE extra, so its message is recorded instead,
				// and states and errors share one ordered list.
				states.add(intent.hasExtra("com.mivorio.dev712412.app997895.extra.STATE")
						? intent.getStringExtra("com.mivorio.dev712412.app997895.extra.STATE")
						: intent.getStringExtra("com.mivorio.dev712412.app997895.extra.ERROR_MESSAGE"));
			}
		}, filter);
		controller = Robolectric.buildService(AudioService.class).create();
		Intent start = new Intent("com.mivorio.dev712412.app997895.audio.action.START", null, app, AudioService.class);
		audioService = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	void send(String action, int index) {
		Intent intent = new Intent(action, null, app, audioService.getClass());
		// Actions that are not about a particular track are sent with -1.
		intent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", index);
		controller.get().onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	Playlist playlist() {
		return new Playlist.PlaylistExpander("Audio555010", "Audio555010/playlist_997895_712412_555010")
				.fromResources(app, R.array.Audio555010_track_files, R.array.Audio555010_track_titles,
						R.array.Audio555010_track_descriptions, R.array.Audio555010_track_types).build();
	}

	@Test
	public void playPauseNext() {
		Playlist playlist = playlist();
		audioService.setPlaylist(playlist);
		audioService.retryCount = 0;
		// Set before any action is sent, so only the actions below move playback.
		audioService.setAutoStart(false);

		send(audioService.getPlayAction(), 0);
		assertEquals("Low tone", audioService.getNowPlayingText());
		assertEquals(5000, audioService.getDuration());
		send(audioService.getPauseAction(), -1);
		assertEquals(AudioService.PlaybackState.Paused, audioService.getState());
		send(audioService.getNextAction(), -1);
		// Next passes through Preparing again before Playing, while pause adds a single Paused.
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Preparing", "Playing"), states);
		assertEquals("High tone", audioService.getCurrentItem().title);
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void aTrackThatFailsIsTriedAgainThenReported() {
		Playlist playlist = playlist();
		// Setting track 2's uri as a data source throws, so the expected list shows three
		// Preparing attempts, then Stopped, then the error message.
		ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItem(2).uri), new IOException("refused"));
		audioService.setPlaylist(playlist);
		send(audioService.getPlayAction(), 2);
		assertEquals(Arrays.asList("Preparing", "Preparing", "Preparing", "Stopped", "Unable to play Test stream"), states);
	}

	@Test
	public void playAfterDownloadLoadsThePlaylistThenPlays() throws Exception {
		// The saved file is what the load intent reads later.
		new Playlist.PlaylistLoader(playlist()).save(app, "Audio555010_playlist.json");
		Intent play = new Intent("com.mivorio.dev712412.app997895.audio.action.PLAY", null, app, AudioService.class);
		play.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", 1);
		play.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_ID", "Audio555010");
		// The PLAY intent carries a PendingIntent that loads the playlist; the service starts that
		// load and stays Stopped until the playlist arrives.
		play.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
				Audio555010_PlaylistManager.createLoadIntent(app, "Audio555010_playlist.json"), 0));
		// Sending through a PendingIntent only records the start in the shadow, so the test passes
		// it to onStartCommand itself.
		PendingIntent.getService(app, 2, play, 0).send();
		Intent started = shadowOf(app).getNextStartedService();
		controller.get().onStartCommand(started, 0, 1);
		assertEquals(AudioService.PlaybackState.Stopped, audioService.getState());

		// The next recorded start is the load intent that the service forwarded.
		Intent load = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(Audio555010_PlaylistManager.class, load).create().get().onHandleIntent(load);
		// Once the manager has loaded the playlist and the looper runs, the service plays the
		// requested index 1.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
		assertEquals("High tone", audioService.getCurrentItem().title);
	}
}
