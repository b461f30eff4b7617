/*
 * Runs the two info tasks against controlled sources: a local HTTP server on a free port answers
 * the stream's status page with whatever statusPage holds, and Robolectric's metadata retriever is
 * given tags for an asset. Each listener adds what it hears to heard. Each test waits for its task
 * with get and then idles the main looper, so the listener's call lands before the list is
 * checked.
 */
package com.mivorio.dev712412.app997895;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	private HttpServer server;
	private String streamUrl;
	/**
	 * volatile because the server's handler thread reads the page that the test thread sets.
	 */
	private volatile String statusPage;
	private final List<Object> heard = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into streamUrl.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			// Encodes as UTF-8 so the declared length is the byte count.
			byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// Only /7.html is served, so the figures arrive only if the task asks for that page on the
		// stream's host and port.
		streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void fetchStatus(String page) throws Exception {
		statusPage = page;
		StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResultListener() {
			@Override
			public void onResult(StreamMetadata metadata) {
				heard.add(metadata);
			}

			@Override
			public void onError(String url, int code) {
				// An error adds the URL and then the code, so heard keeps them in that order,
				// ahead of any result.
				heard.add(url);
				heard.add(code);
			}
		});
		task.execute(streamUrl);
		// get waits for the background step; the result is posted to the main looper and runs at
		// the idle below.
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void streamStatusPageGivesItsFigures() throws Exception {
		// The fields map in order: 3 current, status 1, 10 peak, 100 max, 2 unique, bitrate 128,
		// and the rest as the song title, its comma included.
		fetchStatus("<html><body>3,1,10,100,2,128,Artist - Song, live</body></html>");
		assertEquals(1, heard.size());
		StreamMetadata metadata = (StreamMetadata) heard.get(0);
		assertEquals(Arrays.asList(3, 1, 10, 100, 2, 128, "Artist - Song, live"),
				Arrays.asList(metadata.currentListeners, metadata.status, metadata.peakListeners,
						metadata.maxListeners, metadata.uniqueListeners, metadata.bitrate, metadata.getSongTitle()));
	}

	@Test
	public void pageThatIsNoStatusPageIsReportedWithTheStreamUrl() throws Exception {
		fetchStatus("<html><body>Welcome</body></html>");
		// A page with no figures must give the error with NOT_A_STATUS_PAGE and then a result
		// equal to StreamMetadata.empty().
		assertEquals(Arrays.asList(streamUrl, StreamInfoTask.NOT_A_STATUS_PAGE, StreamMetadata.empty()), heard);
	}

	@Test
	public void assetTagsAreRead() throws Exception {
		AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets()
				.openFd("Audio555010/playlist_997895_712412_555010/low_tone.wav");
		// Robolectric parses no media: its retriever gives the tags registered for the descriptor.
		DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Low tone");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sine");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		// With heard::add as the listener, the first entry is the TrackMetadata read from the
		// registered tags.
		AssetInfoTask task = new AssetInfoTask(heard::add);
		task.execute(descriptor);
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
		TrackMetadata metadata = (TrackMetadata) heard.get(0);
		assertEquals(Arrays.asList("Low tone", "Sine", "Tones", "2024"),
				Arrays.asList(metadata.title, metadata.artist, metadata.album, metadata.year));
	}
}
