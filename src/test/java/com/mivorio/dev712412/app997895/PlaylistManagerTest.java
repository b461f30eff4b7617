/*
 * Checks each playlist manager declared in the manifest, using the intents and local broadcasts a
 * screen uses. Action and broadcast names are built from the package, a screen id taken as the
 * first eleven characters of the class name, and a fixed suffix. Managers run on the test thread
 * by calling the protected onHandleIntent reflectively. Their static playlist getter and setter
 * are found by signature, not name, so one test body covers every manager. A shared receiver
 * collects the broadcasts, which are read back by their last name part after the main looper is
 * idled.
 */
package com.mivorio.dev712412.app997895;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String PACKAGE = "com.mivorio.dev712412.app997895.";
	private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
	private static final String FILE = "Audio555010_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by every receiver that listen registers; broadcasts() empties it after each read.
	 */
	private final List<Intent> received = new ArrayList<Intent>();

	@Test
	public void expandSavesAndLoadReadsTheTracksBack() throws Exception {
		expandAndSave(Audio555010_PlaylistManager.class);
		assertTracks(Audio555010_PlaylistManager.getCurrentPlaylist());
		// Clearing the playlist before the load shows that the tracks are read back from the saved
		// file.
		Audio555010_PlaylistManager.setCurrentPlaylist(null);
		run(Audio555010_PlaylistManager.class, Audio555010_PlaylistManager.createLoadIntent(app, FILE));
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts());
		assertTracks(Audio555010_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void aFileOlderThanTheMaxAgeIsStale() throws Exception {
		expandAndSave(Audio555010_PlaylistManager.class);
		// The 5 ms pause makes the just-saved file older than the 1 ms max age, so the load
		// reports STALE.
		Thread.sleep(5);
		run(Audio555010_PlaylistManager.class, action("Audio555010", "LOAD")
				.putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertNotLoaded(PlaylistStatus.STALE);
	}

	@Test
	public void aMissingFileIsNotFound() throws Exception {
		listen("Audio555010");
		run(Audio555010_PlaylistManager.class, Audio555010_PlaylistManager.createLoadIntent(app, "none.json"));
		assertNotLoaded(PlaylistStatus.NOT_FOUND);
	}

	/**
	 * A cancel that comes before the expansion ends it with one report, on every manager.
	 */
	@Test
	public void cancelEndsTheExpansion() throws Exception {
		for (Class<? extends IntentService> manager : managers()) {
			String name = manager.getSimpleName();
			// For example, "Audio555010_PlaylistManager" gives the id "Audio555010".
			String id = name.substring(0, "Audio5550NN".length());
			listen(id);
			Playlist playlist = screenPlaylist();
			staticMethod(manager, void.class).invoke(null, playlist);
			Intent expand = expandIntent(id).setClass(app, manager);
			IntentService service = Robolectric.buildIntentService(manager, expand).create().get();
			// CANCEL goes through onStartCommand before EXPAND is handled directly, so the cancel
			// is already recorded when expansion begins.
			service.onStartCommand(action(id, "CANCEL"), 0, 1);
			handle(service, expand);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(name, 1, received.size());
			assertEquals(name, PlaylistStatus.CANCELLED_EXPANDING.name(), received.get(0).getStringExtra(EXTRA + "STATUS"));
			assertEquals(name, Arrays.asList("ERROR"), broadcasts());
			// The playlist set before the expansion is still the same object afterwards.
			assertSame(name, playlist, staticMethod(manager, Playlist.class).invoke(null));
		}
	}

	@Test
	public void saveWithoutFileNameIsAnError() throws Exception {
		listen("Audio555010");
		Audio555010_PlaylistManager.setCurrentPlaylist(screenPlaylist());
		// SAVE is sent with no FILENAME extra, which must report ERROR_SAVING both in the
		// broadcast and in the status readStatus returns.
		run(Audio555010_PlaylistManager.class, action("Audio555010", "SAVE"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PlaylistStatus.ERROR_SAVING.name(), received.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(Arrays.asList("ERROR"), broadcasts());
		assertEquals(PlaylistStatus.ERROR_SAVING, Audio555010_PlaylistManager.readStatus(app));
	}

	/**
	 * Each manager is its own variant of the code: every one expands, saves and loads back.
	 */
	@Test
	public void everyManagerExpandsAndLoads() throws Exception {
		// Counted so the test fails if the manifest declares any number of managers other than 66.
		int managers = 0;
		for (Class<? extends IntentService> manager : managers()) {
			String name = manager.getSimpleName();
			expandAndSave(manager);
			assertTracks((Playlist) staticMethod(manager, Playlist.class).invoke(null));
			String id = name.substring(0, "Audio5550NN".length());
			// A max age of 86400000 ms is one day, far above the file's age, so the load succeeds.
			run(manager, action(id, "LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
			assertEquals(name, Arrays.asList("PLAYLIST_LOADED"), broadcasts());
			assertTracks((Playlist) staticMethod(manager, Playlist.class).invoke(null));
			managers++;
		}
		assertEquals(66, managers);
	}

	/** The playlist managers that the manifest declares. */
	@SuppressWarnings("unchecked")
	private List<Class<? extends IntentService>> managers() throws Exception {
		List<Class<? extends IntentService>> managers = new ArrayList<Class<? extends IntentService>>();
		// GET_SERVICES lists the manifest's services, and the name suffix picks out the managers.
		for (ServiceInfo service : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
			if (service.name.endsWith("_PlaylistManager")) {
				managers.add((Class<? extends IntentService>) Class.forName(service.name));
			}
		}
		return managers;
	}

	private void expandAndSave(Class<? extends IntentService> manager) throws Exception {
		String id = manager.getSimpleName().substring(0, "Audio5550NN".length());
		listen(id);
		staticMethod(manager, void.class).invoke(null, screenPlaylist());
		// SAVE_AFTER_EXPANDING makes the manager save after expanding, so EXPANDED must come
		// before SAVED.
		run(manager, expandIntent(id).putExtra(EXTRA + "FILENAME", FILE));
		assertEquals(manager.getSimpleName(), Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
	}

	/**
	 * The empty playlist a screen hands to its manager before it sends the expand intent.
	 */
	private Playlist screenPlaylist() {
		// An empty playlist whose name is later expected back as the playlist folder.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.name = "Audio555010/playlist_997895_712412_555010";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		return expander.build();
	}

	private Intent expandIntent(String id) {
		// Every manager receives Audio555010's resource arrays, so assertTracks holds for all of
		// them.
		return action(id, "EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio555010_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio555010_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio555010_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio555010_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private Intent action(String id, String action) {
		// For example, action("Audio555010", "LOAD") gives
		// "com.mivorio.dev712412.app997895.Audio555010.PlaylistManager.action.LOAD".
		return new Intent(PACKAGE + id + ".PlaylistManager.action." + action);
	}

	private void run(Class<? extends IntentService> manager, Intent intent) throws Exception {
		intent.setClass(app, manager);
		handle(Robolectric.buildIntentService(manager, intent).create().get(), intent);
	}

	private static void handle(IntentService service, Intent intent) throws Exception {
		// onHandleIntent is protected on IntentService; the method found there dispatches to each
		// subclass's override once it is made accessible.
		Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(service, intent);
	}

	/**
	 * The manager's static playlist setter (returns void) or getter (returns Playlist).
	 */
	private static Method staticMethod(Class<?> manager, Class<?> returns) {
		for (Method method : manager.getDeclaredMethods()) {
			// A setter takes exactly one Playlist and returns void; a getter takes no parameters
			// and returns Playlist.
			boolean setter = returns == void.class && Arrays.equals(method.getParameterTypes(), new Class<?>[] {Playlist.class});
			boolean getter = returns == Playlist.class && method.getParameterTypes().length == 0;
			if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns && (setter || getter)) {
				method.setAccessible(true);
				return method;
			}
		}
		// Names the manager, so a missing accessor fails with a readable message.
		throw new AssertionError(manager + " has no static playlist " + (returns == void.class ? "setter" : "getter"));
	}

	private void listen(String id) {
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PACKAGE + id + ".PlaylistManager.broadcast." + broadcast);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	/**
	 * The broadcasts received since the last call, by their last name part.
	 */
	private List<String> broadcasts() {
		// The idle comes first, so pending local broadcasts reach the receiver before the list is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<String>();
		for (Intent intent : received) {
			// For example, "...broadcast.PLAYLIST_LOADED" becomes "PLAYLIST_LOADED".
			names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		received.clear();
		return names;
	}

	private void assertNotLoaded(PlaylistStatus status) {
		shadowOf(Looper.getMainLooper()).idle();
		// Only the last broadcast is checked, and the status it carries must also be what
		// readStatus returns.
		Intent last = received.get(received.size() - 1);
		assertTrue(last.getAction().endsWith("PLAYLIST_NOT_LOADED"));
		assertEquals(status.name(), last.getStringExtra(EXTRA + "STATUS"));
		assertEquals(status, Audio555010_PlaylistManager.readStatus(app));
	}

	private void assertTracks(Playlist playlist) {
		String[] files = app.getResources().getStringArray(R.array.Audio555010_track_files);
		String[] titles = app.getResources().getStringArray(R.array.Audio555010_track_titles);
		assertEquals(files.length, playlist.size());
		for (int i = 0; i < files.length; i++) {
			assertEquals(files[i], playlist.getItem(i).uri);
			assertEquals(titles[i], playlist.getItem(i).title);
		}
		// Item 0 is an asset and item 2 a live stream; the folder equals the name given in
		// screenPlaylist.
		assertTrue(playlist.getItem(0).isAsset());
		assertTrue(playlist.getItem(2).type.isLiveStream());
		assertEquals("Audio555010/playlist_997895_712412_555010", playlist.folder);
	}
}
