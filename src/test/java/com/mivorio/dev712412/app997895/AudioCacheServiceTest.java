/*
 * Drives the cache service the way a screen does, against a local HTTP server that serves a
 * 3000-byte track and a missing one. setUp binds the service, clears the static registry and runs
 * the loader it starts, so each test begins from a freshly loaded map. Service intents that the
 * code under test starts are pulled from the application shadow and run by hand. The main looper
 * is then idled so posted results land before the assertions. A track request with a query string
 * pauses after its first 1000 bytes until the release latch is counted down, which lets a test
 * cancel mid-transfer.
 */
package com.mivorio.dev712412.app997895;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** The cache service as a screen drives it: bound, asked to download, cancel and delete. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Only its length matters: the downloaded file's size is compared against it.
	 */
	static final byte[] AUDIO = new byte[3000];
	HttpServer server;
	String base;
	/**
	 * Counted down by the server once a paused request has sent its first chunk, so the test knows
	 * the transfer is under way before it cancels.
	 */
	final CountDownLatch requested = new CountDownLatch(1);
	/**
	 * Holds a paused response until the test lets it finish; tearDown also counts it down so no
	 * handler thread stays blocked after a test.
	 */
	final CountDownLatch release = new CountDownLatch(1);
	Application app;
	ServiceController<AudioCacheService> controller;
	AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, which base reads back after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Headers announce the full 3000 bytes before any body is written, so the client expects
		// the whole length even while the body is held back.
		server.createContext("/track.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, AUDIO.length);
			OutputStream out = exchange.getResponseBody();
			out.write(AUDIO, 0, 1000);
			out.flush();
			// Only requests with a query, such as "?slow", wait here; plain requests stream
			// straight through.
			if (exchange.getRequestURI().getQuery() != null) {
				requested.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
				}
			}
			out.write(AUDIO, 1000, AUDIO.length - 1000);
			out.close();
		});
		server.createContext("/missing.mp3", exchange -> {
			// A length of -1 sends the 404 with no body, for the error path.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// External storage is reported mounted before the service is created below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		controller = Robolectric.buildService(AudioCacheService.class).create();
		// The binder holds a reference to the service, so the test calls its methods directly
		// instead of through a connection.
		cache = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent(app, AudioCacheService.class))).serviceRef.get();
		// The registry is static and outlives a test; each test starts with no map loaded.
		AudioCacheService.registerCache("audio_cache.dat", null);
		cache.setCurrentFile("audio_cache.dat");
		// The loader intent queued during setup is run at once, so the map is loaded before any
		// test reads it.
		run(started(AudioCacheLoader.class), AudioCacheLoader.class);
	}

	@After
	public void tearDown() {
		// The service is destroyed first, then any held response is released and the server is
		// stopped.
		controller.destroy();
		release.countDown();
		server.stop(0);
	}

	/** The next intent the code started for the given service. */
	Intent started(Class<?> type) {
		Intent intent;
		// Skips intents started for other services; when none is left, getNextStartedService
		// returns null and this loop fails with a NullPointerException.
		do {
			intent = shadowOf(app).getNextStartedService();
		} while (!intent.getComponent().getClassName().equals(type.getName()));
		return intent;
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls at most 500 times at 10 ms, about five seconds, idling the main looper each round;
		// it returns even if the condition never holds, leaving the caller's assertion to fail.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// A final idle drains whatever the last round posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void download(String uri) {
		assertTrue(cache.download(uri));
		Intent intent = started(FileDownloader.class);
		// Calling onHandleIntent directly runs the whole download on the test thread; the idle
		// that follows delivers its results to the cache.
		Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void downloadsIntoTheCacheThenDeletes() throws Exception {
		String uri = base + "/track.mp3";
		download(uri);
		CacheItem item = cache.getCacheItem(uri);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.downloaded);
		File file = new File(cache.getCachePath(item.fileName));
		assertEquals(AUDIO.length, file.length());
		// A download asked for again finds the file cached and leaves the foreground at once.
		assertTrue(cache.download(uri));
		assertTrue(shadowOf(cache).isForegroundStopped());

		assertTrue(cache.deleteCachedFile(uri));
		// Deletion finishes asynchronously, so the test waits until the cache no longer reports
		// the uri as cached.
		await(() -> !cache.isCached(uri));
		assertFalse(file.exists());
		// The item is kept after deletion and returns to READY.
		assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(uri).state);
	}

	@Test
	public void cancelledDownloadLeavesNoFile() throws Exception {
		String uri = base + "/track.mp3?slow";
		assertTrue(cache.download(uri));
		Intent intent = started(FileDownloader.class);
		// Started as a service rather than through onHandleIntent, so its own worker thread
		// downloads while the test thread stays free to cancel.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, intent).create();
		// A one-element array lets the anonymous receiver count broadcasts.
		int[] cancelled = new int[1];
		IntentFilter cancelledFilter = new IntentFilter("com.mivorio.dev712412.app997895.FileDownloader.broadcast.CANCELLED");
		cancelledFilter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				cancelled[0]++;
			}
		}, cancelledFilter);
		downloader.get().onStartCommand(intent, 0, 1);
		// Blocks until the server has sent the first 1000 bytes.
		requested.await();
		cache.cancelDownload(uri);
		// The cancel starts a second downloader intent, which is delivered while the first
		// download is still held mid-body.
		downloader.get().onStartCommand(started(FileDownloader.class), 0, 2);
		// The system answers the downloader's stopSelf by destroying it.
		downloader.destroy();
		// Released only after the cancel, so the held body completes on a download that is already
		// cancelled.
		release.countDown();
		// The cancel is reported once, by the cancel itself; the worker, stopped at the end of the
		// body, reports nothing more.
		Looper worker = ReflectionHelpers.getField(downloader.get(), "mServiceLooper");
		// mServiceLooper is IntentService's worker looper; joining its thread for up to 5 s waits
		// for the cancelled download to end before checking.
		worker.getThread().join(5000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, cancelled[0]);
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(uri).state);
		assertFalse(cache.isCached(uri));
		assertFalse(new File(cache.getCachePath(uri)).exists());
	}

	void run(Intent intent, Class<? extends android.app.IntentService> type) {
		android.app.IntentService service = Robolectric.buildIntentService(type, intent).create().get();
		// Any type other than the loader is cast to the saver.
		if (service instanceof AudioCacheLoader) {
			((AudioCacheLoader) service).onHandleIntent(intent);
			} else {
			((AudioCacheSaver) service).onHandleIntent(intent);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void mergesTheScreenFileAndSaves() throws Exception {
		AudioCacheMap screenMap = new AudioCacheMap();
		screenMap.setStatus("queued", CacheItem.CacheState.QUEUED);
		// A screen's own cache file is written first, so the merge has something to read.
		screenMap.save(app, "Audio555010_cache.dat", new DownloadCancelSignal());
		cache.mergeCacheFile("Audio555010_cache.dat");
		// The merge starts a loader intent, which is run here.
		run(started(AudioCacheLoader.class), AudioCacheLoader.class);
		assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem("queued").state);
		// The screen file is deleted after merging, asynchronously.
		await(() -> !app.getFileStreamPath("Audio555010_cache.dat").exists());
		assertFalse(app.getFileStreamPath("Audio555010_cache.dat").exists());

		// SAVE_CACHE makes the service start a saver; reading the saved file back shows the merged
		// QUEUED state was persisted.
		cache.onStartCommand(new Intent("com.mivorio.dev712412.app997895.AudioCache.action.SAVE_CACHE"), 0, 1);
		run(started(AudioCacheSaver.class), AudioCacheSaver.class);
		AudioCacheMap saved = new AudioCacheMap();
		saved.load(app, "audio_cache.dat", new DownloadCancelSignal());
		assertEquals(CacheItem.CacheState.QUEUED, saved.getStatus("queued"));
	}

	@Test
	public void notFoundEndsInError() throws Exception {
		String uri = base + "/missing.mp3";
		// A 404 response leaves the item in ERROR with nothing cached.
		download(uri);
		assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
		assertFalse(cache.isCached(uri));
	}
}
