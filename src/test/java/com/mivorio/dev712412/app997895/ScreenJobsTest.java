/*
 * Drives each listed screen through a Robolectric host: setUp creates the two long-lived services
 * and registers their binders so that a screen's binds reach those instances, open launches the
 * root screen, clicks the screen's tile and builds the activity it started, and settle idles the
 * main looper and feeds each queued service start to a service until none is left. Helpers such as
 * list, row, contextMenu and array read the screen's views and its per-screen string arrays, whose
 * names are built from the screen name. Each test loops over the screens, so the fields controller
 * and screen hold the screen opened last. Tests that start the local HTTP server rely on tearDown
 * to free a held download and stop the server.
 */
package com.mivorio.dev712412.app997895;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The screens' jobs, driven as a user drives them, on every screen joined so far. The test plays
 * the host: it hands the services that a screen starts or binds to real service instances.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
	/**
	 * Names as they appear in the root screen's activity_000_classes array; open finds each tile
	 * by this name, and array builds resource names such as Audio555010_track_titles from it.
	 */
	static final String[] SCREENS = {
			"Audio555010", "Audio555012", "Audio555013", "Audio555015", "Audio555017", "Audio555018",
			"Audio555022", "Audio555023", "Audio555026", "Audio555027", "Audio555030", "Audio555035",
			"Audio555036", "Audio555041", "Audio555042", "Audio555044", "Audio555047", "Audio555048",
			"Audio555049", "Audio555050", "Audio555057", "Audio555058", "Audio555067",
			"Audio555072", "Audio555073", "Audio555076", "Audio555077", "Audio555078",
	};

	/** The screens whose track info, asked for with no item, says so. */
	static final String[] NO_ITEM_SCREENS = {"Audio555010", "Audio555017", "Audio555018", "Audio555026", "Audio555058"};

	/**
	 * The one Robolectric application that the screens, the services and the content queries in
	 * this test share.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Service controllers keyed by service class; settle hands starts to these instances and
	 * tearDown destroys each one, while the download test adds and removes a FileDownloader entry
	 * per screen.
	 */
	final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
	/**
	 * The controller and activity of the screen opened last; after a recreate, screen must be read
	 * again from controller.get() because recreate makes a new instance.
	 */
	ActivityController<? extends Activity> controller;
	Activity screen;

	@Before
	public void setUp() {
		// Every media source opens as a 5000 ms track with no preparation delay, which is where
		// the 0:05 total time comes from.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Runs AsyncTask background work inline on the calling thread, so only the posted result
		// is left for the looper idles in settle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Only these two services are created up front; settle builds a fresh instance for each
		// start of any IntentService that is not in the map.
		for (Class<? extends android.app.Service> type : java.util.Arrays.asList(AudioService.class, AudioCacheService.class)) {
			services.put(type, Robolectric.buildService(type).create());
		}
		// Binds to AudioService by component name get the binder of the instance created above, so
		// the screen and the test see the same player.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), services.get(AudioService.class).get().onBind(new Intent()));
		// AudioCacheService is matched by the full intent as well as the component, and the bind
		// returns the created instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class), new ComponentName(app, AudioCacheService.class), services.get(AudioCacheService.class).get().onBind(new Intent()));
	}

	@After
	public void tearDown() {
		// server is set only by serve; one release frees a file handler that may still be blocked
		// on release before the server stops.
		if (server != null) {
			release.release();
			server.stop(0);
		}
		// Destroys every service still in the map, including a FileDownloader entry that was never
		// removed.
		for (ServiceController<?> service : services.values()) {
			service.destroy();
		}
	}

	/** Runs the main looper and hands every service start to its service, until all is done. */
	void settle() throws Exception {
		// Idles first so that clicks and lifecycle steps queued on the main looper run and can
		// start services.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		// Each pass takes one queued start, and handling it can queue more, so the loop ends only
		// when the queue is empty after an idle.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			Class<?> type = Class.forName(started.getComponent().getClassName());
			// An IntentService that is not in the map gets a new instance per start, and its
			// protected onHandleIntent is called by reflection on this thread, so its work is
			// finished before the loop goes on.
			if (IntentService.class.isAssignableFrom(type) && !services.containsKey(type)) {
				IntentService service = (IntentService) Robolectric.buildIntentService(type.asSubclass(IntentService.class), started).create().get();
				Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, started);
			} else if (started.getAction() != null || type == FileDownloader.class) {
				// Robolectric lists a bind among the starts too; the cache service's bind has no action.
				services.get(type).get().onStartCommand(started, 0, 1);
			}
			// Idles again so that broadcasts and results posted by this start run before the next
			// start is taken.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Opens the screen through its tile on the root screen. */
	Activity open(String name) throws Exception {
		// Goes through the launcher and the tile click as a user would, so the screen gets exactly
		// the intent, with its extras, that the root screen built.
		Activity home = Start.launch();
		String[] classes = home.getResources().getStringArray(R.array.activity_000_classes);
		// The tile position equals the screen's index in activity_000_classes; a name missing from
		// it gives -1, and the holder lookup below then fails.
		int tile = java.util.Arrays.asList(classes).indexOf(name);
		RecyclerView grid = Start.grid(home);
		grid.findViewHolderForAdapterPosition(tile).itemView.performClick();
		// The click only records the start; the test builds the activity from that recorded intent
		// itself.
		Intent intent = shadowOf(home).getNextStartedActivity();
		// setup runs create, start, post-create, resume and visible, so the screen has asked for
		// its binds before settle runs.
		controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		screen = controller.get();
		// Lets the service binds and any playlist loading finish before the caller inspects the
		// screen.
		settle();
		return screen;
	}

	RecyclerView list() {
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Measuring and laying out at 1080 by 1920 makes the recycler create view holders; without
		// it findViewHolderForAdapterPosition returns null.
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		return list;
	}

	View row(int index) {
		// Only rows that fit inside the 1920-pixel layout have holders, so a far row gives null
		// here.
		return list().findViewHolderForAdapterPosition(index).itemView;
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	String[] array(String name, String part) {
		// Reads the array named name_track_part, for example Audio555010_track_titles for
		// Audio555010 and titles; an unknown name gives id 0, and getStringArray then throws.
		return screen.getResources().getStringArray(screen.getResources().getIdentifier(name + "_track_" + part, "array", screen.getPackageName()));
	}

	AudioService audioService() {
		// The same AudioService instance whose binder setUp hands to the screen.
		return (AudioService) services.get(AudioService.class).get();
	}

	void tap(int id) throws Exception {
		// Settling after the click lets any service start it caused be handled before the caller
		// asserts.
		screen.findViewById(id).performClick();
		settle();
	}

	/** Long-presses the row and picks the context-menu entry of the given group. */
	void contextMenu(int index, int group) throws Exception {
		// A fresh ContextMenuBuilder collects the row's context-menu entries as a long press
		// would.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(index).createContextMenu(menu);
		MenuItem chosen = null;
		// Entries are matched by group id rather than item id; if several share the group the last
		// one wins, and if none does the assertion fails.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				chosen = menu.getItem(i);
			}
		}
		assertNotNull(chosen);
		screen.onContextItemSelected(chosen);
		settle();
	}

	@Test
	public void eachScreenOpensFromItsTileAndListsItsTracks() throws Exception {
		// Each pass launches a new root screen and a new screen, replacing the previous
		// controller.
		for (String name : SCREENS) {
			open(name);
			String[] titles = array(name, "titles");
			// The list must hold one row per entry of the screen's titles array and begin with its
			// first title.
			assertEquals(name, titles.length, list().getAdapter().getItemCount());
			assertEquals(name, titles[0], ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
		}
	}

	@Test
	public void aTappedTrackPlaysAndTheControlsFollow() throws Exception {
		for (String name : SCREENS) {
			open(name);
			// The click reaches AudioService through the shared binder, and settle delivers any
			// start it queued.
			row(0).performClick();
			settle();
			assertEquals(name, AudioService.PlaybackState.Playing, audioService().getState());
			assertEquals(name, array(name, "titles")[0], audioService().getCurrentItem().title);
			assertEquals(name, audioService().getNowPlayingText(), text(R.id.track_title));
			assertEquals(name, View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
			assertEquals(name, View.GONE, screen.findViewById(R.id.play).getVisibility());
			// 5000 ms from setUp is 5 seconds, shown in minutes and seconds as 0:05.
			assertEquals(name, "0:05", text(R.id.time_total));

			// Next then prev must come back to title 0, so each screen needs at least two tracks.
			tap(R.id.next);
			assertEquals(name, array(name, "titles")[1], audioService().getCurrentItem().title);
			tap(R.id.prev);
			assertEquals(name, array(name, "titles")[0], audioService().getCurrentItem().title);
			tap(R.id.pause);
			assertEquals(name, AudioService.PlaybackState.Paused, audioService().getState());
			assertEquals(name, View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
			// The screen is torn down and the shared AudioService is asked to stop before the next
			// screen opens.
			controller.pause().stop().destroy();
			audioService().stopSelf();
		}
	}

	int tint(int id) {
		// The cast fails if the indicator carries no PorterDuffColorFilter.
		return ((PorterDuffColorFilter) ((ImageView) screen.findViewById(id)).getColorFilter()).getColor();
	}

	@Test
	public void shuffleAndRepeatFromTheMenuAreShownAndKept() throws Exception {
		for (String name : SCREENS) {
			open(name);
			// off is the shuffle indicator's colour before either mode is set; once both are on,
			// shuffle must change colour and repeat must match it.
			int off = tint(R.id.indicator_shuffle);
			shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
			shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
			settle();
			int on = tint(R.id.indicator_shuffle);
			assertNotEquals(name, off, on);
			assertEquals(name, on, tint(R.id.indicator_repeat));
			// Recreating checks that both modes outlive a configuration change.
			controller.recreate();
			screen = controller.get();
			settle();
			assertEquals(name, on, tint(R.id.indicator_shuffle));
			assertEquals(name, on, tint(R.id.indicator_repeat));
			// Repeat is switched off as well, but only the shuffle colour is checked against off.
			shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
			shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
			settle();
			assertEquals(name, off, tint(R.id.indicator_shuffle));
		}
	}

	/** Checks that the default ringtone is the screen's given track, then clears it. */
	void assertRingtoneIsTrack(String name, int index) {
		// Queries the title column of the content behind the default ringtone URI; moveToFirst
		// fails the test if no row is found.
		android.database.Cursor ringtone = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE),
				new String[]{android.provider.MediaStore.MediaColumns.TITLE}, null, null, null);
		assertTrue(name, ringtone.moveToFirst());
		assertEquals(name, array(name, "titles")[index], ringtone.getString(0));
		ringtone.close();
		// Clearing the default keeps one screen's ringtone from satisfying the next screen's
		// check.
		RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, null);
	}

	@Test
	public void theContextMenuSetsARingtoneAndSharesATrack() throws Exception {
		// The permission is granted once for all screens, so group 1 sets the ringtone at once;
		// the next test denies it to see the request instead.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		for (String name : SCREENS) {
			open(name);
			// Group 1 on row 1 sets that track as ringtone.
			contextMenu(1, 1);
			assertRingtoneIsTrack(name, 1);

			// Group 4 on the same row shares it, and the share text must contain track 1's title.
			contextMenu(1, 4);
			Intent share = shadowOf(screen).getNextStartedActivity();
			assertEquals(name, Intent.ACTION_SEND, share.getAction());
			assertTrue(name, share.getStringExtra(Intent.EXTRA_TEXT).contains(array(name, "titles")[1]));
		}
	}

	@Test
	public void aRingtoneAskedForBeforeTheScreenTurnsIsSetOnceAllowed() throws Exception {
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		for (String name : SCREENS) {
			// Denied again on each pass because the previous pass granted it, so group 1 must
			// request the permission with request code 1.
			shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			open(name);
			contextMenu(1, 1);
			assertEquals(name, 1, shadowOf(screen).getLastRequestedPermission().requestCode);
			// The screen is recreated between the request and the answer; the new instance must
			// still set row 1's track once the grant arrives.
			controller.recreate();
			screen = controller.get();
			settle();
			shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// Hands the grant with request code 1 to the new instance directly, as the system
			// would after the turn.
			screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
			settle();
			assertRingtoneIsTrack(name, 1);
		}
	}

	@Test
	public void trackInfoAskedForJustBeforeTheScreenTurnsIsShownAfterwards() throws Exception {
		for (String name : SCREENS) {
			open(name);
			ContextMenuBuilder menu = new ContextMenuBuilder(screen);
			row(0).createContextMenu(menu);
			// Group 6 asks for row 0's track info; the screen is recreated before the info dialog
			// is read.
			screen.onContextItemSelected(menu.getItem(menu.findGroupIndex(6)));
			controller.recreate();
			screen = controller.get();
			// The system shows the progress dialog again before the playlist is loaded anew.
			screen.showDialog(3);
			// After settle the latest dialog must be showing and carry row 0's title.
			settle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(name, dialog.isShowing());
			assertEquals(name, array(name, "titles")[0], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		}
	}

	@Test
	public void aScreenStoppedBeforeItsServicesAnswerLetsThemGoAndBindsAgain() throws Exception {
		for (String name : SCREENS) {
			open(name);
			// Counts the connections bound by the open screen before a second instance of the same
			// screen is created and started.
			int bound = shadowOf(app).getBoundServiceConnections().size();
			ActivityController<? extends Activity> again = Robolectric.buildActivity(screen.getClass(), screen.getIntent()).create().start();
			// Stopping before any settle means the binds are not yet answered; the count must be
			// unchanged, so the stop lets go of what the start bound.
			again.stop();
			assertEquals(name, bound, shadowOf(app).getBoundServiceConnections().size());
			again.start();
			settle();
			// Two more connections, one per service, are the second instance's binds, added to
			// those of the first screen, which is still open.
			assertEquals(name, bound + 2, shadowOf(app).getBoundServiceConnections().size());
		}
	}

	@Test
	public void trackInfoShowsTheTracksTitleAndDescriptionAndAStreamsStatus() throws Exception {
		// Serves the status page whose figures the stream's info dialog shows.
		serve();
		for (String name : SCREENS) {
			open(name);
			// Row 0's info dialog must show the title and description from the screen's arrays.
			contextMenu(0, 6);
			settle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertNotNull(name, dialog);
			assertTrue(name, dialog.isShowing());
			assertEquals(name, array(name, "titles")[0], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
			assertEquals(name, array(name, "descriptions")[0], ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
			dialog.dismiss();
			// Robolectric prepares a managed dialog only when it creates it, so the next one is made anew.
			screen.removeDialog(2);

			// The stream row is found by its entry in the types array; its dialog takes the song
			// title and figures from STATUS_PAGE.
			contextMenu(indexOf(name, "stream"), 6);
			dialog = ShadowDialog.getLatestDialog();
			assertTrue(name, dialog.isShowing());
			assertTrue(name, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString().contains("Artist - Song"));
			String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
			// STATUS_PAGE gives 10 peak listeners and a bitrate of 128, read in the order that the
			// stream task's own test checks, so both formatted strings must appear.
			assertTrue(name + ": " + status, status.contains(screen.getString(R.string.metadata_peak_listeners, 10))
					&& status.contains(screen.getString(R.string.metadata_bitrate, 128)));
			dialog.dismiss();
		}
	}

	/** A status page that a screen's live stream points to. */
	static final String STATUS_PAGE = "<html><body>3,1,10,100,2,128,Artist - Song</body></html>";

	/**
	 * Set only by serve, so it stays null in tests that serve nothing.
	 */
	HttpServer server;
	/**
	 * When set, the next file request pauses after its first 1000 bytes; getAndSet clears it, so
	 * only that one request pauses.
	 */
	final AtomicBoolean hold = new AtomicBoolean();
	/**
	 * requested gets a permit once a held request has sent its first half, and release lets that
	 * request send the rest; both start with no permits.
	 */
	final Semaphore requested = new Semaphore(0), release = new Semaphore(0);

	/**
	 * Serves every screen's remote track and its live stream's status page on 127.0.0.1:8765. A
	 * track asked for while hold is set waits halfway until it is released.
	 */
	void serve() throws Exception {
		// Creating the server fails if port 8765 is already taken.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		// The server picks the longest matching prefix, so /7.html wins over the catch-all; the
		// page is ASCII, so its string length equals its byte count.
		server.createContext("/7.html", exchange -> {
			exchange.sendResponseHeaders(200, STATUS_PAGE.length());
			exchange.getResponseBody().write(STATUS_PAGE.getBytes());
			exchange.close();
		});
		server.createContext("/", exchange -> {
			// Declares 2000 bytes and sends them in two 1000-byte halves, which is why a finished
			// download is 2000 bytes long.
			exchange.sendResponseHeaders(200, 2000);
			exchange.getResponseBody().write(new byte[1000]);
			// Flushing puts the first half on the wire before the handler waits, so the client can
			// receive it while the download is held.
			exchange.getResponseBody().flush();
			if (hold.getAndSet(false)) {
				requested.release();
				release.acquireUninterruptibly();
			}
			exchange.getResponseBody().write(new byte[1000]);
			exchange.close();
		});
		server.start();
	}

	int indexOf(String name, String type) {
		// Position of the first row of that type in the screen's types array, or -1 if there is
		// none.
		return java.util.Arrays.asList(array(name, "types")).indexOf(type);
	}

	@Test
	public void theContextMenuDownloadsDeletesAndCancelsARemoteTrack() throws Exception {
		serve();
		for (String name : SCREENS) {
			open(name);
			AudioCacheService cache = (AudioCacheService) services.get(AudioCacheService.class).get();
			// The first row of type file is the remote track fetched from the local server.
			int remote = indexOf(name, "file");
			String uri = array(name, "files")[remote];
			// Group 12 downloads; while no FileDownloader is in the map, settle runs it through
			// onHandleIntent on this thread, so it is finished, DOWNLOADED and 2000 bytes long
			// here.
			contextMenu(remote, 12);
			assertEquals(name, CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
			assertTrue(name, cache.isCached(uri));
			File file = new File(cache.getCachePath(uri));
			assertEquals(name, 2000, file.length());
			// Group 19 deletes the cached file.
			contextMenu(remote, 19);
			assertFalse(name, file.exists());
			if (name.equals("Audio555022")) {
				// Its own group 13 downloads; it has no cancel.
				continue;
			}

			// This download runs on the downloader's own worker, so that the cancel reaches it midway.
			services.put(FileDownloader.class, Robolectric.buildService(FileDownloader.class).create());
			// Holding makes the server stop halfway, so the cancel below lands while the download
			// is running.
			hold.set(true);
			contextMenu(remote, 12);
			// Waits until the server has sent the first 1000 bytes.
			requested.acquire();
			File part = new File(file.getPath() + ".part");
			// Polls up to 500 times 10 ms, about five seconds, for the downloader to create the
			// .part file.
			for (int i = 0; i < 500 && !part.exists(); i++) Thread.sleep(10);
			// Group 13 cancels the running download.
			contextMenu(remote, 13);
			// The system answers the downloader's stopSelf by destroying it.
			services.remove(FileDownloader.class).destroy();
			// Lets the server send the second half; the downloader must then drop the partial
			// file.
			release.release();
			// Waits up to about five seconds for the .part file to go before the state is checked.
			for (int i = 0; i < 500 && part.exists(); i++) Thread.sleep(10);
			assertEquals(name, CacheItem.CacheState.CANCELLED, cache.getCacheItem(uri).state);
			assertFalse(name, file.exists() || part.exists());
		}
	}

	@Test
	public void theContextMenuPlaysPausesStopsAndRewindsAndPlaysATrackOnceItIsDownloaded() throws Exception {
		serve();
		for (String name : SCREENS) {
			open(name);
			int remote = indexOf(name, "file");
			// Group 11 plays the remote track; the foreground notification's text must be the
			// screen's own title string.
			contextMenu(remote, 11);
			assertEquals(name, AudioService.PlaybackState.Playing, audioService().getState());
			assertEquals(name, array(name, "titles")[remote], audioService().getCurrentItem().title);
			// Looks up name_activity_title, for example Audio555010_activity_title.
			int title = screen.getResources().getIdentifier(name + "_activity_title", "string", screen.getPackageName());
			assertEquals(name, screen.getString(title),
					shadowOf(audioService()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));

			// Groups 14 and 15 play rows 1 and 0 from their own context menus.
			contextMenu(1, 14);
			assertEquals(name, array(name, "titles")[1], audioService().getCurrentItem().title);
			contextMenu(0, 15);
			assertEquals(name, array(name, "titles")[0], audioService().getCurrentItem().title);
			assertEquals(name, AudioService.PlaybackState.Playing, audioService().getState());
			// Advancing the looper two seconds moves the shadow player's position above 0.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			assertTrue(name, audioService().getCurrentPosition() > 0);
			// Group 18 rewinds, which must bring the position under 1000 ms.
			contextMenu(0, 18);
			assertTrue(name, audioService().getCurrentPosition() < 1000);
			// Pause and stop are offered only on the current track's row.
			ContextMenuBuilder other = new ContextMenuBuilder(screen);
			row(1).createContextMenu(other);
			assertEquals(name, -1, other.findGroupIndex(16));
			assertEquals(name, -1, other.findGroupIndex(17));
			// Group 16 pauses and group 17 stops the current track from row 0's menu.
			contextMenu(0, 16);
			assertEquals(name, AudioService.PlaybackState.Paused, audioService().getState());
			contextMenu(0, 17);
			assertEquals(name, AudioService.PlaybackState.Stopped, audioService().getState());
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void refreshReloadsTheExpandableListThroughItsManager() throws Exception {
		for (String name : SCREENS) {
			open(name);
			// The saved playlist is deleted first, so its presence afterwards shows that Refresh
			// wrote it anew.
			File saved = app.getFileStreamPath(name + "_playlist.json");
			saved.delete();
			// The menu offers Refresh only for an expandable playlist.
			MenuBuilder menu = new MenuBuilder(screen);
			// Calling both create and prepare gives the menu as the screen would show it.
			screen.onCreateOptionsMenu(menu);
			screen.onPrepareOptionsMenu(menu);
			assertNotNull(name, menu.findItem(R.id.refresh));
			screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
			settle();
			assertTrue(name, saved.exists());
			// The reloaded list must again hold one row per title.
			assertEquals(name, array(name, "titles").length, list().getAdapter().getItemCount());
		}
	}

	@Test
	public void trackInfoWithNoItemSaysItIsUnableToGetIt() throws Exception {
		// Only these screens are checked for the unable-to-get-track-info toast.
		for (String name : NO_ITEM_SCREENS) {
			open(name);
			// Dialog 3 is asked for with no context-menu pick before it, so no item is set.
			screen.showDialog(3);
			settle();
			assertEquals(name, screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void aTrackThatFailsToOpenShowsTheError() throws Exception {
		// With no media info for any source the shadow player cannot open a track; this replaces
		// the 5000 ms info from setUp for this test only.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> null);
		for (String name : SCREENS) {
			open(name);
			row(1).performClick();
			settle();
			assertEquals(name, AudioService.PlaybackState.Stopped, audioService().getState());
			// The title view must show unable_to_play_track formatted with row 1's title, and the
			// state must be Stopped.
			assertEquals(name, screen.getString(R.string.unable_to_play_track, array(name, "titles")[1]), text(R.id.track_title));
		}
	}
}
