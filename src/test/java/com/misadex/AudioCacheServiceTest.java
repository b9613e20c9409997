/*
 * Runs AudioCacheService against a real HTTP server on the loopback address. setUp starts the
 * server, binds the service to the shared cache file and registers a receiver that turns each
 * cache broadcast into a short string in heard. runStarted drives every service the code under
 * test starts, so a download finishes inside the test. The two latches let the server thread and
 * the test meet halfway through long.mp3. tearDown releases that thread, stops the server and
 * clears the shared cache map, so the next test starts with none.
 */
package com.misadex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioCacheService bound and called as a screen does, with the services it starts run to their
 * end. The remote track of screen 492795 is served on 127.0.0.1:8089, where its resource array
 * points; /audio/long.mp3 (6 MiB) pauses halfway until the test lets it go on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private static final String TRACK = "http://localhost:8089/audio/Audio492795.mp3";
	/**
	 * Also the handler's marker: it compares arrays by reference, so only the generated long.mp3
	 * body pauses halfway.
	 */
	private static final byte[] BODY = "remote track".getBytes();

	private final Application context = RuntimeEnvironment.getApplication();
	private final List<String> heard = new ArrayList<>();
	/**
	 * Counted down by the server's thread once the first half of long.mp3 is flushed; the test
	 * waits on it before it cancels.
	 */
	private final CountDownLatch halfSent = new CountDownLatch(1);
	/**
	 * Holds the server's thread until the test or tearDown releases the second half, so no handler
	 * stays blocked after a test.
	 */
	private final CountDownLatch resume = new CountDownLatch(1);
	private HttpServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp () throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// 6 << 20 is 6,291,456 zero bytes; any other path gets a null body and a 404.
			byte[] body = path.equals("/audio/Audio492795.mp3") ? BODY : path.equals("/audio/long.mp3") ? new byte[6 << 20] : null;
			if (body == null)
			{
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// The full length is announced up front, so the client sees the whole Content-Length
			// even while the second half waits.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				// For the 12-byte BODY this writes 6 bytes, then the other 6 at once.
				out.write(body, 0, body.length / 2);
				out.flush();
				if (body != BODY)
				{
					halfSent.countDown();
					resume.await();
				}
				// Writing the length minus the half also covers odd lengths: 13 bytes would go as
				// 6, then 7.
				out.write(body, body.length / 2, body.length - body.length / 2);
			}
			catch (IOException | InterruptedException e)
			{
				// The client stopped reading.
			}
		});
		server.start();
		bind();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ERROR", "SAVED", "LOADED", "DELETED" })
		{
			// Each action becomes com.misadex.AudioCache.broadcast.<NAME>, the prefix the receiver
			// later strips.
			filter.addAction("com.misadex.AudioCache.broadcast." + action);
		}
		// A filter matches only if it lists every category of the intent, so this keeps broadcasts
		// that carry the default category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
	}

	/** Records the service's broadcasts, a status change with its state and an error with its text. */
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive (Context c, Intent intent)
		{
			// The greedy match strips everything through the last dot, so
			// com.misadex.AudioCache.broadcast.SAVED becomes SAVED.
			String text = intent.getAction().replaceFirst(".*\\.", "");
			String extra = intent.getStringExtra(text.equals("STATUS_CHANGE") ? "com.misadex.extra.STATUS" : "com.misadex.extra.FILE");
			// Only status changes and errors keep their extra, giving entries such as
			// STATUS_CHANGE QUEUED or ERROR HTTP 404 Not Found; every other action is recorded by
			// name alone.
			heard.add(text.equals("STATUS_CHANGE") || text.equals("ERROR") ? text + " " + extra : text);
		}
	};

	@After
	public void tearDown ()
	{
		// The LocalBroadcastManager outlives the test, so nothing may stay registered with it.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		controller.destroy();
		// resume is released after the service is destroyed, so a handler still waiting on it can
		// finish before the server stops with no delay.
		resume.countDown();
		server.stop(0);
		AudioCacheService.putCacheMap("audio_cache.dat", null);
	}

	/** Creates the service, binds it and selects the shared cache file, as a screen's onStart does. */
	private void bind ()
	{
		controller = Robolectric.buildService(AudioCacheService.class).create();
		// The binder carries a reference to the service, so the test calls the service directly
		// instead of through a connection.
		service = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(
				new Intent("com.misadex.AudioCache.action.START", null, context, AudioCacheService.class))).serviceRef.get();
		service.switchTo("audio_cache.dat");
		// Runs whatever switchTo started; in the first test's second bind, this is what ends in
		// the LOADED broadcast.
		runStarted();
	}

	/** Runs each service started so far, and those they start, to its end. */
	@SuppressWarnings("unchecked")
	private void runStarted ()
	{
		// Idling first lets queued main-thread work issue its start requests before they are
		// drained.
		shadowOf(Looper.getMainLooper()).idle();
		// Each started intent is taken off Robolectric's queue once; services started in the
		// meantime are queued too, so the loop ends only when none remain.
		for (Intent intent; (intent = shadowOf(context).getNextStartedService()) != null; )
		{
			try
			{
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				AudioServiceTest.finish(Robolectric.buildService(type, intent).create().startCommand(0, 1));
			}
			catch (ClassNotFoundException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	@Test
	public void downloadsATrackAndANewServiceLoadsTheSavedCacheBack () throws Exception
	{
		assertTrue(service.downloadQuietly(TRACK));
		runStarted();
		CacheItem item = service.getCacheItem(TRACK);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.available);
		assertArrayEquals(BODY, Files.readAllBytes(new File(item.fileName).toPath()));
		// The exact order of all eight broadcasts is fixed, ending with SAVED after DOWNLOADED.
		assertEquals("[STATUS_CHANGE QUEUED, STATUS_CHANGE QUEUED, STATUS_CHANGE DOWNLOADING, DOWNLOADING,"
				+ " STATUS_CHANGE DOWNLOADING, STATUS_CHANGE DOWNLOADED, DOWNLOADED, SAVED]", heard.toString());
		assertTrue(shadowOf(service).isForegroundStopped());

		// A new process: the service starts again with no map in memory.
		controller.destroy();
		// Now only the saved file can supply the entry that getCacheItem finds after the bind.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		bind();
		assertEquals("LOADED", heard.get(heard.size() - 1));
		CacheItem loaded = service.getCacheItem(TRACK);
		// The three values are compared as one string, so a failure shows all of them.
		assertEquals(CacheItem.CacheState.DOWNLOADED + " true " + item.fileName, loaded.state + " " + loaded.available + " " + loaded.fileName);
		// The cached track is only reported again, with no download to keep the service in the foreground.
		assertTrue(service.downloadQuietly(TRACK));
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void aMissingTrackEndsInErrorAndACancelledDownloadStops () throws Exception
	{
		String missing = "http://localhost:8089/audio/missing.mp3";
		service.downloadQuietly(missing);
		runStarted();
		// The handler's 404 leaves the item in ERROR and puts the status text in the broadcast.
		assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(missing).state);
		assertTrue(heard.contains("ERROR HTTP 404 Not Found"));

		String slow = "http://localhost:8089/audio/long.mp3";
		service.downloadQuietly(slow);
		// The downloader is built by hand rather than through runStarted, so the test can cancel
		// between the two halves.
		ServiceController<FileDownloader> downloader =
				Robolectric.buildService(FileDownloader.class, shadowOf(context).getNextStartedService()).create().startCommand(0, 1);
		// Waits at most 10 s for the server to flush the first 3 MiB.
		assertTrue(halfSent.await(10, TimeUnit.SECONDS));
		service.cancelDownload(slow);
		// The cancel request reaches the same downloader instance as startId 2.
		downloader.withIntent(shadowOf(context).getNextStartedService()).startCommand(0, 2);
		resume.countDown();
		AudioServiceTest.finish(downloader);
		runStarted();
		assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(slow).state);
		// The cancelled status is the second-to-last broadcast, not the last one.
		assertEquals("STATUS_CHANGE CANCELLED", heard.get(heard.size() - 2));
		String path = service.getFilePath(slow);
		// Neither the finished file nor its .part file is left behind.
		assertFalse(new File(path).exists() || new File(path + ".part").exists());

		// A cancel with no extras, which stops whatever runs, is taken too.
		Robolectric.buildService(FileDownloader.class,
				new Intent("com.misadex.FileDownloader.action.CANCEL", null, context, FileDownloader.class)).create().startCommand(0, 1);
	}

	@Test
	public void theAudioServicePlaysTheCachedFileUntilItIsDeleted () throws Exception
	{
		service.downloadQuietly(TRACK);
		runStarted();
		String path = service.getFilePath(TRACK);
		// The shadow player needs media info for the cached path, here 3000 ms long, before it can
		// play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(3000, 0));
		// When the player binds AudioCacheService, it now gets this service's binder, so it can
		// find the cached file.
		shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, AudioCacheService.class),
				controller.get().onBind(null));
		AudioService player = Robolectric.buildService(AudioService.class).create().get();
		player.setPlaylist(AudioServiceTest.screenPlaylist(context, "Audio492795"));
		Intent play = new Intent(player.getPlayAction(), null, context, AudioService.class).putExtra("com.misadex.extra.TRACK_INDEX", 2);
		player.onStartCommand(play, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// Item 2 plays from the cached file, so isStreaming is false.
		assertEquals(AudioService.PlaybackState.Playing + " false", player.getState() + " " + player.isStreaming());

		// AsyncTasks now run on the calling thread, so work started by the delete is done before
		// the idle below.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		heard.clear();
		assertTrue(service.deleteCachedFile(TRACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(path).exists());
		// Deleting moves the item from DOWNLOADED to READY before DELETED is broadcast.
		assertEquals("[STATUS_CHANGE DOWNLOADED, STATUS_CHANGE READY, DELETED]", heard.toString());
		// With the file gone, the same track needs media info under its remote URL.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK), new MediaInfo(3000, 0));
		player.onStartCommand(new Intent(player.getStopAction()), 0, 2);
		player.onStartCommand(play, 0, 3);
		shadowOf(Looper.getMainLooper()).idle();
		// Played again after the stop, the track now streams.
		assertEquals(AudioService.PlaybackState.Playing + " true", player.getState() + " " + player.isStreaming());
	}
}
