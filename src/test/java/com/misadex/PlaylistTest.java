/*
 * Checks the Playlist model without any service: building from a screen's resource arrays, moving
 * the current index under each repeat mode, shuffling, identity and order comparisons, saving and
 * loading through PlaylistLoader, expanding feeds and M3U or PLS lists fetched from a local HTTP
 * server, and parcelling an AudioItem. screenPlaylist builds a list from a screen's four arrays,
 * and reload round-trips one through a file so a copy can be compared with its source.
 */
package com.misadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import com.misadex.AudioItem.TrackType;
import com.misadex.Playlist.PlaylistLoader;
import com.misadex.Playlist.RepeatMode;
import com.sun.net.httpserver.HttpServer;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	/** A screen's list built from its own resource arrays, as the screens build it. */
	private Playlist screenPlaylist (String screen)
	{
		Playlist.Builder builder = new Playlist.Builder(context);
		// For Audio492798 this gives Audio492798/playlist_926935_700909_492798, which the first
		// test reads back as the folder.
		builder.name = screen + "/playlist_926935_700909_" + screen.substring(5);
		String prefix = screen + "_track_";
		builder = builder.addTracks(context, array(prefix + "files"), array(prefix + "titles"),
				array(prefix + "descriptions"), array(prefix + "types"));
		builder.id = "com.misadex." + screen;
		return builder.build();
	}

	private int array (String name)
	{
		// Returns 0 when no array has that name.
		return context.getResources().getIdentifier(name, "array", context.getPackageName());
	}

	private static List<String> urls (Playlist playlist)
	{
		List<String> urls = new ArrayList<>();
		for (int i = 0; i < playlist.size(); i++)
		{
			// One line per item, type then url then title, for example ASSET track1.mp3 Track 1.
			urls.add(playlist.getItem(i).type + " " + playlist.getItem(i).url + " " + playlist.getItem(i).title);
		}
		return urls;
	}

	/**
	 * Every call overwrites test_playlist.json, and a fresh loader reads it back, so the result is
	 * a separate Playlist built from the file.
	 */
	private Playlist reload (Playlist playlist) throws Exception
	{
		new PlaylistLoader(playlist).save(context, "test_playlist.json");
		PlaylistLoader loader = new PlaylistLoader();
		loader.load(context, "test_playlist.json");
		return loader.readPlaylist(context);
	}

	@Test
	public void builderTurnsAScreensArraysIntoItemsWithoutExpanding ()
	{
		// The podcast row stays one PODCAST item pointing at its feed: building alone fetches
		// nothing. The current index starts at -1.
		Playlist playlist = screenPlaylist("Audio492798");
		assertEquals("[ASSET track1.mp3 Track 1, ASSET track2.mp3 Track 2,"
				+ " REMOTE http://localhost:8089/audio/Audio492798.mp3 Remote track,"
				+ " STREAM http://localhost:8089/stream/Audio492798 Live stream,"
				+ " PODCAST http://localhost:8089/feed/Audio492798.xml Podcast]", urls(playlist).toString());
		assertEquals("Audio492798/playlist_926935_700909_492798", playlist.folder);
		assertEquals("podcast", playlist.trackTypes[4]);
		assertEquals(-1, playlist.getCurrentIndex());

		// Audio492798's arrays include a podcast row and count as expandable; Audio492795's four
		// rows do not.
		assertTrue(Playlist.isExpandable(context, R.array.Audio492798_track_types, R.array.Audio492798_track_files));
		assertFalse(Playlist.isExpandable(context, R.array.Audio492795_track_types, R.array.Audio492795_track_files));
	}

	@Test
	public void nextAndPreviousStopOrWrapAtTheEndsByRepeatMode ()
	{
		Playlist playlist = screenPlaylist("Audio492795");
		// From -1 a manual next lands on 0; previous at 0 stays at 0 yet returns true, and setting
		// 4 on this four-item list reads back as 0.
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(0, playlist.getCurrentIndex());
		playlist.setCurrentIndex(4);
		assertEquals(0, playlist.getCurrentIndex());

		// Under OFF and ONE_TRACK, next from 2 reaches 3, the following next returns false and
		// leaves 3, and previous at 0 stays at 0.
		for (RepeatMode mode : new RepeatMode[] { RepeatMode.OFF, RepeatMode.ONE_TRACK })
		{
			playlist.repeatMode = mode;
			playlist.setCurrentIndex(2);
			assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
			assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
			assertTrue(playlist.isCurrentIndex(3));
			playlist.setCurrentIndex(0);
			playlist.previous();
			assertEquals(0, playlist.getCurrentIndex());
		}

		// ALL_TRACKS wraps both ways: previous from 0 goes to 3, then next from 3 returns to 0.
		playlist.repeatMode = RepeatMode.ALL_TRACKS;
		assertTrue(playlist.previous());
		assertEquals(3, playlist.getCurrentIndex());
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheCurrentItemAndIdentityHoldsForAReloadedCopy () throws Exception
	{
		Playlist playlist = screenPlaylist("Audio492795");
		// The reloaded copy counts as the same playlist with the same order but as a different
		// instance, and its indexOf and indexOfUrl find the source's items at their original
		// positions.
		Playlist copy = reload(playlist);
		assertTrue(playlist.isSamePlaylist(copy));
		assertFalse(playlist.isSamePlaylist(screenPlaylist("Audio492798")));
		assertFalse(playlist.isSamePlaylist(null));
		assertTrue(playlist.isSameInstance(playlist));
		assertFalse(playlist.isSameInstance(copy));
		assertTrue(playlist.hasSameOrder(copy));
		assertEquals(2, copy.indexOf(playlist.getItem(2)));
		assertEquals(3, copy.indexOfUrl(playlist.getUrl(3)));

		copy.setCurrentIndex(1);
		AudioItem current = copy.getCurrentItem();
		boolean reordered = false;
		// Every one of twenty shuffles of four items must keep the same object as current, and at
		// least one must change the order, or the test fails.
		for (int i = 0; i < 20; i++)
		{
			copy.shuffle();
			assertSame(current, copy.getCurrentItem());
			reordered |= !playlist.hasSameOrder(copy);
		}
		assertTrue(reordered);
		assertEquals(4, copy.size());
	}

	@Test
	public void loaderSavesAndLoadsOrReportsMissingBadOrCancelled () throws Exception
	{
		Playlist playlist = screenPlaylist("Audio492798");
		playlist.repeatMode = RepeatMode.ALL_TRACKS;
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.setCurrentIndex(2);
		playlist.author = "Author";
		PlaylistLoader saver = new PlaylistLoader(playlist);
		saver.save(context, "saved.json");
		PlaylistLoader loader = new PlaylistLoader();
		loader.load(context, "saved.json");
		// The loader reads back the timestamp the saver wrote.
		assertEquals(saver.timestamp, loader.timestamp);
		assertTrue(loader.isReadingPlaylist());
		Playlist loaded = loader.readPlaylist(context);
		assertEquals(urls(playlist), urls(loaded));
		assertEquals(RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals("Author", loaded.author);
		assertEquals("Track 1", loaded.titles[0]);
		assertFalse(loader.isLoading() || loader.hasFailed());

		try
		{
			// A missing file surfaces as FileNotFoundException from load, not as a failed state.
			new PlaylistLoader().load(context, "missing.json");
			throw new AssertionError("no FileNotFoundException");
		}
		catch (FileNotFoundException expected)
		{
		}

		try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE))
		{
			// An object holding only a format of 2 leaves the loader failed, and readPlaylist then
			// returns null.
			out.write("{\"format\": 2}".getBytes("UTF-8"));
		}
		PlaylistLoader bad = new PlaylistLoader();
		bad.load(context, "bad.json");
		assertTrue(bad.hasFailed());
		assertNull(bad.readPlaylist(context));

		PlaylistLoader cancelled = new PlaylistLoader();
		cancelled.load(context, "saved.json");
		// Forcing CANCELLED after a good load makes readPlaylist return null.
		cancelled.state = PlaylistLoader.LoaderState.CANCELLED;
		assertTrue(cancelled.isCancelled());
		assertFalse(cancelled.isLoading());
		assertNull(cancelled.readPlaylist(context));
	}

	@Test
	public void expanderFetchesFeedsAndListsAndFailsWhole () throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Each row is path, status code and body; for the 302 row the body is also the Location
		// header, so /old.pls redirects to /list.pls.
		String[][] pages = {
			{ "/feed.xml", "200", "<rss><channel><title>Show</title><item><title>Ep 1</title>"
				+ "<enclosure url=\"http://h/ep1.mp3\" type=\"audio/mpeg\"/></item><item><title>Video</title>"
				+ "<enclosure url=\"http://h/v.mp4\" type=\"video/mp4\"/></item><item><description>Two</description>"
				+ "<enclosure url=\"http://h/ep2.mp3\"/></item></channel></rss>" },
			{ "/list.m3u", "200", "#EXTM3U\n#EXTINF:120,Song\nsong.mp3\n#EXTINF:-1,Radio\nhttp://h/live\n" },
			{ "/old.pls", "302", "/list.pls" },
			{ "/list.pls", "200", "[playlist]\nFile2=http://h/b.mp3\nTitle2=B\nLength2=60\nFile1=a\nNumberOfEntries=2\n" } };
		for (final String[] page : pages)
		{
			server.createContext(page[0], exchange -> {
				byte[] body = page[2].getBytes("UTF-8");
				if (page[1].equals("302"))
				{
					exchange.getResponseHeaders().add("Location", page[2]);
				}
				exchange.sendResponseHeaders(Integer.parseInt(page[1]), body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
		}
		server.start();
		try
		{
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			Playlist.Builder builder = new Playlist.Builder("com.misadex.Audio492798", "Audio492798/list");
			builder.files = new String[] { "track1.mp3" };
			Playlist expanded = builder.addTracks(
					new String[] { base + "/feed.xml", base + "/list.m3u", base + "/old.pls" },
					new String[] { "Feed", "M3U", "PLS" }, new String[] { "Feed text" },
					new String[] { "podcast", "playlist", "" }).build();
			// Follows the inputs in order: the asset, then the feed's two audio enclosures with
			// the video dropped and the untitled item named Feed, the M3U song resolved against
			// the server base and its -1 entry as a stream, then the PLS entries as File1 before
			// File2, File1 a stream titled PLS.
			assertEquals("[ASSET track1.mp3 null, REMOTE http://h/ep1.mp3 Ep 1, REMOTE http://h/ep2.mp3 Feed,"
					+ " REMOTE " + base + "/song.mp3 Song, STREAM http://h/live Radio,"
					+ " STREAM " + base + "/a PLS, REMOTE http://h/b.mp3 B]", urls(expanded).toString());
			// The untitled item keeps its own description Two while its title comes from the row.
			assertEquals("Two", expanded.getItem(2).description);
			assertEquals("com.misadex.Audio492798", expanded.id);

			// A feed plus a list the server lacks gives null from build: one failed fetch fails
			// the whole expansion.
			assertNull(new Playlist.Builder("id", "name").addTracks(new String[] { base + "/feed.xml", base + "/gone.m3u" },
					null, null, new String[] { "podcast" }).build());
			Playlist.Builder cancelled = new Playlist.Builder("id", "name");
			// Cancelling before addTracks also makes build return null.
			cancelled.cancel();
			assertNull(cancelled.addTracks(new String[] { base + "/feed.xml" }, null, null, null).build());
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void audioItemSurvivesAParcel ()
	{
		AudioItem item = new AudioItem("http://h/a.mp3", "Title", "Text", TrackType.STREAM);
		item.trackArtist = "Artist";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		// The parcel yields a new object that still isSameAs the source and keeps its text, its
		// artist and its null genre.
		assertNotSame(item, copy);
		assertTrue(copy.isSameAs(item));
		assertEquals("Title Text Artist null", copy.title + " " + copy.description + " " + copy.trackArtist + " " + copy.genre);
		// A STREAM item counts as live and remote but not downloadable.
		assertTrue(copy.type.isLiveStream() && copy.isRemote() && !copy.isDownloadable());
		assertFalse(AudioItem.same(AudioItem.empty(), copy));
	}
}
