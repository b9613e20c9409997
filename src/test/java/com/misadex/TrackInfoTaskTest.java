/*
 * Tests three background tasks: UrlMetadataTask, which reads a stream server's status page, and
 * AssetInfoTask and StreamInfoTask, which read a file's tags. Status pages come from a local
 * HttpServer on a free port, and tags from Robolectric's shadow MediaMetadataRetriever. Every
 * listener and callback appends one line to calls, so a single comparison checks both the content
 * and the order of the calls. finish() idles the main looper until a task has ended, and hold lets
 * a test stall the server in the middle of a request.
 */
package com.misadex;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
	private HttpServer server;
	private String stream;
	/**
	 * The page body served for every request; the tests set it before each fetch.
	 */
	private volatile String page;
	/**
	 * The HTTP status the server sends; volatile because the server's thread reads it.
	 */
	private volatile int status = 200;
	/**
	 * Records "<path> <User-Agent>" of the last request; cancelledTaskCallsNothing also polls it
	 * to know that the request has arrived.
	 */
	private volatile String request;
	/**
	 * A latch of zero lets the handler answer at once; a latch of one holds it until the test
	 * counts down.
	 */
	private volatile CountDownLatch hold = new CountDownLatch(0);
	/** What the listeners were called with, in order. */
	private final List<String> calls = new ArrayList<>();

	private final UrlMetadataTask.ResultListener streamListener = new UrlMetadataTask.ResultListener()
	{
		@Override
		public void onResult (StreamInfo info)
		{
			// The fields are listed so that a parsed page reads back in the page's own order:
			// current, online, peak, max, unique, bitrate, song.
			calls.add(info == null ? "result null" : "result " + info.currentListeners + "," + info.online + ","
					+ info.peakListeners + "," + info.maxListeners + "," + info.uniqueListeners + ","
					+ info.bitrate + "," + info.getSongTitle());
		}

		@Override
		public void onError (String html, int code)
		{
			calls.add("error " + code + " " + html);
		}
	};

	private final TrackInfoCallback tagCallback = new TrackInfoCallback()
	{
		@Override
		public void onTrackInfo (TrackInfo info)
		{
			calls.add(info == null ? "null" : info.title + "|" + info.artist + "|" + info.album + "|" + info.year);
		}
	};

	@Before
	public void startServer () throws Exception
	{
		// Port 0 has the system pick a free port, which the stream URL then uses.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			request = exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("User-Agent");
			try
			{
				hold.await();
			} catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			// The body is encoded as ISO-8859-1, and its byte count is sent as the content length.
			byte[] body = page.getBytes("ISO-8859-1");
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The stream's path ends in ";stream.mp3", yet the request recorded is /7.html, so the
		// task asks for the status page on the same host and port.
		stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	@After
	public void stopServer ()
	{
		server.stop(0);
	}

	/** Runs the main looper until the task has delivered its result (or, cancelled, has ended). */
	private static void finish (AsyncTask<?, ?, ?> task) throws InterruptedException
	{
		// 1000 rounds of idle and a 10 ms sleep give about 10 s; the closing assert fails if the
		// task has still not ended.
		for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
	}

	private List<String> fetch () throws InterruptedException
	{
		// Clearing first makes each fetch return only its own calls; the list returned is calls
		// itself, not a copy.
		calls.clear();
		UrlMetadataTask task = new UrlMetadataTask(streamListener);
		task.execute(stream);
		finish(task);
		return calls;
	}

	@Test
	public void streamTaskReadsTheServers7HtmlStatus () throws Exception
	{
		// Seven comma-separated fields inside the body: the entity is decoded, the comma inside
		// the song title stays, and the trailing space is dropped.
		page = "<html><head><title>7</title></head><BODY class=\"s\">12,1,40,100,9,128,Artist &amp; Co - Song, Pt. 2"
				+ " </body></html>";
		assertEquals("[result 12,1,40,100,9,128,Artist & Co - Song, Pt. 2]", fetch().toString());
		assertEquals("/7.html Mozilla/5.0", request);
	}

	@Test
	public void streamTaskReportsEachFailureThenANullResult () throws Exception
	{
		// Each failure calls onError first and then onResult with null: a page with no figures
		// gives -1, fewer than seven fields or a non-numeric field gives -3, and an HTTP 404 gives
		// 404 with "Not Found".
		page = "<html><body><h1>Icecast Status</h1></body></html>";
		assertEquals("[error -1 " + page + ", result null]", fetch().toString());
		page = "<html><body>12,1,40</body></html>";
		assertEquals("[error -3 " + page + ", result null]", fetch().toString());
		page = "<body>12,1,x,100,9,128,Song</body>";
		assertEquals("[error -3 " + page + ", result null]", fetch().toString());
		status = 404;
		assertEquals("[error 404 Not Found, result null]", fetch().toString());
	}

	@Test
	public void cancelledTaskCallsNothing () throws Exception
	{
		page = "<body>12,1,40,100,9,128,Song</body>";
		// The handler blocks after recording the request, so the cancel lands while the task is
		// still waiting for the response.
		hold = new CountDownLatch(1);
		UrlMetadataTask task = new UrlMetadataTask(streamListener);
		task.execute(stream);
		for (int i = 0; i < 1000 && request == null; i++)
		{
			Thread.sleep(10);
		}
		task.cancel(true);
		hold.countDown();
		finish(task);
		assertTrue(calls.isEmpty());
	}

	@Test
	public void tagTasksGiveTheRetrieversTagsOrNullWhenTheFileCannotBeRead () throws Exception
	{
		// Tags are keyed by the asset's descriptor, offset and length; the spaces around the
		// artist are trimmed in the result.
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
				.openFd("Audio492795/playlist_926935_700909_492795/track1.mp3");
		DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_TITLE, "Tune");
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, " Artist ");
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2001");
		// The remote file has no artist and no year: the album artist and the date's year stand in.
		String remote = "http://localhost:8089/audio/Audio492795.mp3";
		// The remote file is keyed by its URL and an empty header map.
		DataSource remoteSource = DataSource.toDataSource(remote, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(remoteSource, METADATA_KEY_TITLE, "Remote");
		ShadowMediaMetadataRetriever.addMetadata(remoteSource, METADATA_KEY_ALBUMARTIST, "Band");
		// The year comes out as 2008, the first four characters of this date.
		ShadowMediaMetadataRetriever.addMetadata(remoteSource, METADATA_KEY_DATE, "20080111T000000.000Z");
		String broken = "http://localhost:8089/audio/missing.mp3";
		// Opening this URL throws, which gives a null result.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());

		AssetInfoTask assetTask = new AssetInfoTask(tagCallback);
		assetTask.execute(afd);
		finish(assetTask);
		for (String url : new String[] { remote, broken, "http://localhost:8089/audio/untagged.mp3" })
		{
			StreamInfoTask remoteTask = new StreamInfoTask(tagCallback);
			remoteTask.execute(url);
			finish(remoteTask);
		}
		// A file that opens but holds no tags gives empty tags, not null.
		assertEquals("[Tune|Artist|Album|2001, Remote|Band||2008, null, |||]", calls.toString());
	}
}
