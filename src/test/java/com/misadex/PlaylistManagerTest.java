/*
 * Drives each of the twelve playlist manager services through LOAD, SAVE, EXPAND and CANCEL
 * intents under Robolectric, then compares the text built from the heard local broadcasts and the
 * STATUS string in the manager's shared preferences with what each step should produce. Each
 * Manager entry pairs a screen name and service class with the static setter and getter that hand
 * a playlist in and read the result back. start points one shared receiver at that manager's
 * broadcasts and creates its service, send delivers an intent, and every check follows
 * AudioServiceTest.finish on the controller. serveFeeds answers feed requests from the test's own
 * server, and its two latches let the cancel test hold a fetch open while CANCEL arrives.
 */
package com.misadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The twelve playlist managers, each sent the LOAD, SAVE, EXPAND and CANCEL intents its screen
 * sends, run on the manager's own worker thread. Each checks the status the manager stores and
 * the broadcasts it sends. The podcast rows of screens 492798 and 492836 are served on
 * 127.0.0.1:8089, where the resource arrays point.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/** A manager and its static hand-over of the playlist, under that manager's own names. */
	private static class Manager
	{
		/**
		 * Screen name such as Audio492785; it builds the action prefix, the playlist file name,
		 * the seed's name and the resource array names.
		 */
		final String screen;
		final Class<? extends Service> type;
		/**
		 * Where the test places a playlist for the manager; for Audio492807 this is
		 * setPendingPlaylist, while its getter reads getCurrentPlaylist.
		 */
		final Consumer<Playlist> setter;
		final Supplier<Playlist> getter;

		Manager (String screen, Class<? extends Service> type, Consumer<Playlist> setter, Supplier<Playlist> getter)
		{
			this.screen = screen;
			this.type = type;
			this.setter = setter;
			this.getter = getter;
		}

		/**
		 * For Audio492785 this gives com.misadex.Audio492785.PlaylistManager. with a trailing dot;
		 * actions append action.X, broadcasts append broadcast.X, and result strips the dot to
		 * name the preferences file.
		 */
		String prefix ()
		{
			return "com.misadex." + screen + ".PlaylistManager.";
		}
	}

	/**
	 * Order matters: the cancel test picks MANAGERS[3] and MANAGERS[10], Audio492798 and
	 * Audio492836, the two screens whose expansion fetches a feed.
	 */
	private static final Manager[] MANAGERS = {
		new Manager("Audio492785", Audio492785_PlaylistManager.class, Audio492785_PlaylistManager::setCurrentPlaylist,
				Audio492785_PlaylistManager::getCurrentPlaylist),
		new Manager("Audio492791", Audio492791_PlaylistManager.class, Audio492791_PlaylistManager::setCurrentPlaylist,
				Audio492791_PlaylistManager::getCurrentPlaylist),
		new Manager("Audio492795", Audio492795_PlaylistManager.class, Audio492795_PlaylistManager::setCurrentPlaylist,
				Audio492795_PlaylistManager::getCurrentPlaylist),
		new Manager("Audio492798", Audio492798_PlaylistManager.class, Audio492798_PlaylistManager::setPlaylist,
				Audio492798_PlaylistManager::getPlaylist),
		new Manager("Audio492807", Audio492807_PlaylistManager.class, Audio492807_PlaylistManager::setPendingPlaylist,
				Audio492807_PlaylistManager::getCurrentPlaylist),
		new Manager("Audio492814", Audio492814_PlaylistManager.class, Audio492814_PlaylistManager::setCurrentPlaylist,
				Audio492814_PlaylistManager::getCurrentPlaylist),
		new Manager("Audio492818", Audio492818_PlaylistManager.class, Audio492818_PlaylistManager::setCurrentPlaylist,
				Audio492818_PlaylistManager::getCurrentPlaylist),
		new Manager("Audio492823", Audio492823_PlaylistManager.class, Audio492823_PlaylistManager::setLoadedPlaylist,
				Audio492823_PlaylistManager::getLoadedPlaylist),
		new Manager("Audio492832", Audio492832_PlaylistManager.class, Audio492832_PlaylistManager::setLastPlaylist,
				Audio492832_PlaylistManager::getLastPlaylist),
		new Manager("Audio492835", Audio492835_PlaylistManager.class, Audio492835_PlaylistManager::setLoadedPlaylist,
				Audio492835_PlaylistManager::getLoadedPlaylist),
		new Manager("Audio492836", Audio492836_PlaylistManager.class, Audio492836_PlaylistManager::setLastPlaylist,
				Audio492836_PlaylistManager::getLastPlaylist),
		new Manager("Audio492908", Audio492908_PlaylistManager.class, Audio492908_PlaylistManager::setCurrentPlaylist,
				Audio492908_PlaylistManager::getCurrentPlaylist) };

	/**
	 * Sent for every /feed/ request; its two item titles are the Episode 1 and Episode 2 rows the
	 * expand test expects after the four rows of the screen itself.
	 */
	private static final String FEED = "<rss><channel><title>Show</title>"
			+ "<item><title>Episode 1</title><enclosure url=\"http://localhost:8089/ep1.mp3\" type=\"audio/mpeg\"/></item>"
			+ "<item><title>Episode 2</title><enclosure url=\"http://localhost:8089/ep2.mp3\" type=\"audio/mpeg\"/></item>"
			+ "</channel></rss>";

	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Cleared by start and before each step, so each check sees only the broadcasts of the intents
	 * just sent.
	 */
	private final List<String> heard = new ArrayList<>();
	/**
	 * Counted down when a feed request arrives; the cancel test installs a fresh one per manager
	 * to learn that expansion has reached the fetch.
	 */
	private volatile CountDownLatch feedRequested = new CountDownLatch(1);
	/**
	 * Zero by default, so feeds answer at once; the cancel test swaps in a count of one to hold
	 * the response until CANCEL is sent. Both latches are volatile because the server thread reads
	 * them while the test thread replaces them.
	 */
	private volatile CountDownLatch feedReleased = new CountDownLatch(0);
	private HttpServer server;
	/** Records each broadcast with its status and playlist id. */
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive (Context c, Intent intent)
		{
			String status = intent.getStringExtra("com.misadex.PlaylistManager.extra.STATUS");
			String id = intent.getStringExtra("com.misadex.PlaylistManager.extra.PLAYLIST_ID");
			// Keeps only the text after the last dot of the action, then appends status and id
			// when present: ERROR with status CANCELLED_LOADING reads ERROR CANCELLED_LOADING, and
			// a load of Audio492785 reads PLAYLIST_LOADED com.misadex.Audio492785.
			heard.add(intent.getAction().replaceFirst(".*\\.", "") + (status != null ? " " + status : "")
					+ (id != null ? " " + id : ""));
		}
	};

	@After
	public void tearDown ()
	{
		// Only tests that called serveFeeds have a server; stopping it frees port 8089 for the
		// next test.
		if (server != null)
		{
			server.stop(0);
		}
	}

	/** Serves the podcast feeds the resource arrays name once feedReleased lets it. */
	private void serveFeeds () throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
		server.createContext("/feed/", exchange -> {
			feedRequested.countDown();
			// An interrupt only ends the wait early; the feed is still sent.
			try
			{
				feedReleased.await();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			byte[] body = FEED.getBytes("UTF-8");
			// The length given is the UTF-8 byte count of the body.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	/**
	 * The same receiver object serves every manager, so it is unregistered before being registered
	 * with this manager's filter; it then hears only this manager's five broadcast actions.
	 */
	private ServiceController<? extends Service> start (Manager manager)
	{
		heard.clear();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR" })
		{
			filter.addAction(manager.prefix() + "broadcast." + action);
		}
		// Every category of an intent must appear in the filter for it to match, so broadcasts
		// carrying the default category still reach the receiver.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		return Robolectric.buildService(manager.type).create();
	}

	private Intent intent (Manager manager, String action, String filename)
	{
		// Explicit intent to the manager's class; for Audio492785 a load has the action
		// com.misadex.Audio492785.PlaylistManager.action.LOAD.
		Intent intent = new Intent(manager.prefix() + "action." + action, null, context, manager.type);
		intent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", filename);
		return intent;
	}

	private Intent load (Manager manager, long maxAgeMillis)
	{
		// A day (86400000 ms) right after a save gives FRESH, and 1 ms after the 5 ms sleep gives
		// STALE; 0 is passed where age must not decide, and the reload after expanding still
		// yields the saved list with it.
		return intent(manager, "LOAD", manager.screen + "_playlist.json")
				.putExtra("com.misadex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
	}

	/** The EXPAND intent of the screen's expandPlaylist, with the seed it hands over first. */
	private Intent expand (Manager manager)
	{
		// Mirrors the screen: a seed with only name and id is handed over before the intent, and
		// the rows come from the arrays named in the extras. For Audio492798, substring(5) is
		// 492798, so the name is Audio492798/playlist_926935_700909_492798.
		Playlist.Builder seed = new Playlist.Builder(context);
		seed.name = manager.screen + "/playlist_926935_700909_" + manager.screen.substring(5);
		seed.id = "com.misadex." + manager.screen;
		manager.setter.accept(seed.build());
		Intent intent = intent(manager, "EXPAND", manager.screen + "_playlist.json");
		String[] extras = { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" };
		String[] arrays = { "files", "titles", "descriptions", "types" };
		for (int i = 0; i < 4; i++)
		{
			// Looks each array up by name, for example Audio492785_track_files; getIdentifier
			// gives 0 when no such array exists.
			intent.putExtra("com.misadex.PlaylistManager.extra." + extras[i] + "_RES_ID", context.getResources()
					.getIdentifier(manager.screen + "_track_" + arrays[i], "array", context.getPackageName()));
		}
		// This flag is why PLAYLIST_SAVED follows PLAYLIST_EXPANDED and the stored status ends as
		// SAVED.
		return intent.putExtra("com.misadex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	}

	private void send (ServiceController<? extends Service> controller, Intent intent)
	{
		// Every command reuses flags 0 and start id 1.
		controller.withIntent(intent).startCommand(0, 1);
	}

	/** The heard broadcasts and the stored status. */
	private String result (Manager manager)
	{
		// The preferences file is the prefix without its trailing dot, for example
		// com.misadex.Audio492785.PlaylistManager; a missing STATUS prints null. A first load
		// gives [PLAYLIST_NOT_LOADED NOT_FOUND] NOT_FOUND.
		return heard + " " + context.getSharedPreferences(manager.prefix().replaceFirst("\\.$", ""), 0)
				.getString("STATUS", null);
	}

	private static String titles (Playlist playlist)
	{
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < playlist.size(); i++)
		{
			titles.add(playlist.getItem(i).title);
		}
		return titles.toString();
	}

	@Test
	public void loadReportsAMissingFileThenSavesAndLoadsFreshOrStale () throws Exception
	{
		for (Manager manager : MANAGERS)
		{
			ServiceController<? extends Service> controller = start(manager);
			send(controller, load(manager, 86400000L));
			AudioServiceTest.finish(controller);
			assertEquals(manager.screen, "[PLAYLIST_NOT_LOADED NOT_FOUND] NOT_FOUND", result(manager));

			heard.clear();
			Playlist playlist = AudioServiceTest.screenPlaylist(context, manager.screen);
			// Index 2 shows that the round trip restores the current index rather than resetting
			// it.
			playlist.setCurrentIndex(2);
			manager.setter.accept(playlist);
			send(controller, intent(manager, "SAVE", manager.screen + "_playlist.json"));
			send(controller, load(manager, 86400000L));
			AudioServiceTest.finish(controller);
			// SAVE and LOAD are both sent before one finish, and the heard order shows the save
			// completing before the load.
			assertEquals(manager.screen, "[PLAYLIST_SAVED, PLAYLIST_LOADED com.misadex." + manager.screen + "] FRESH",
					result(manager));
			Playlist loaded = manager.getter.get();
			assertEquals(manager.screen, titles(playlist) + " 2", titles(loaded) + " " + loaded.getCurrentIndex());

			// Makes the saved file older than the 1 ms limit of the next load.
			Thread.sleep(5);
			heard.clear();
			send(controller, load(manager, 1));
			AudioServiceTest.finish(controller);
			assertEquals(manager.screen, "[PLAYLIST_NOT_LOADED STALE] STALE", result(manager));

			// A file that holds no playlist ends the load in an error, not in a load still running.
			try (FileOutputStream out = context.openFileOutput(manager.screen + "_playlist.json", 0))
			{
				out.write("{}".getBytes("UTF-8"));
			}
			heard.clear();
			send(controller, load(manager, 0));
			AudioServiceTest.finish(controller);
			assertEquals(manager.screen, "[PLAYLIST_NOT_LOADED ERROR_LOADING] ERROR_LOADING", result(manager));
		}
	}

	@Test
	public void expandFetchesThePodcastRowsAndSavesTheList () throws Exception
	{
		serveFeeds();
		for (Manager manager : MANAGERS)
		{
			ServiceController<? extends Service> controller = start(manager);
			send(controller, expand(manager));
			AudioServiceTest.finish(controller);
			assertEquals(manager.screen, "[PLAYLIST_EXPANDED com.misadex." + manager.screen + ", PLAYLIST_SAVED] SAVED",
					result(manager));
			// Only these two screens carry a podcast row served under /feed/, so only they gain
			// the feed's two episodes.
			boolean podcast = manager.screen.equals("Audio492798") || manager.screen.equals("Audio492836");
			String expected = "[Track 1, Track 2, Remote track, Live stream" + (podcast ? ", Episode 1, Episode 2]" : "]");
			assertEquals(manager.screen, expected, titles(manager.getter.get()));

			// Clears the hand-over so the getter after the load can only return what was read from
			// the saved file.
			manager.setter.accept(null);
			send(controller, load(manager, 0));
			AudioServiceTest.finish(controller);
			assertEquals(manager.screen, expected, titles(manager.getter.get()));
		}
	}

	@Test
	public void cancelStopsAQueuedLoadAndARunningExpansion () throws Exception
	{
		serveFeeds();
		for (Manager manager : MANAGERS)
		{
			ServiceController<? extends Service> controller = start(manager);
			// CANCEL arrives before the load is queued, and the load then ends as
			// CANCELLED_LOADING.
			send(controller, intent(manager, "CANCEL", null));
			send(controller, load(manager, 0));
			AudioServiceTest.finish(controller);
			assertEquals(manager.screen, "[ERROR CANCELLED_LOADING] CANCELLED_LOADING", result(manager));
			// An expansion after the cancel is reported once.
			heard.clear();
			send(controller, expand(manager));
			AudioServiceTest.finish(controller);
			assertEquals(manager.screen, "[ERROR CANCELLED_EXPANDING com.misadex." + manager.screen + "] CANCELLED_EXPANDING",
					result(manager));
		}
		// Second pass uses the two podcast managers so CANCEL can arrive while the feed fetch is
		// blocked inside expansion.
		for (Manager manager : new Manager[] { MANAGERS[3], MANAGERS[10] })
		{
			feedRequested = new CountDownLatch(1);
			feedReleased = new CountDownLatch(1);
			ServiceController<? extends Service> controller = start(manager);
			send(controller, expand(manager));
			// Fails unless the server sees the request within 10 s, which guarantees CANCEL is
			// sent mid-fetch.
			assertTrue(feedRequested.await(10, TimeUnit.SECONDS));
			send(controller, intent(manager, "CANCEL", null));
			// The held response is released only after CANCEL was sent, so the fetch returns to an
			// expansion that is already cancelled.
			feedReleased.countDown();
			AudioServiceTest.finish(controller);
			assertEquals(manager.screen, "[ERROR CANCELLED_EXPANDING com.misadex." + manager.screen + "] CANCELLED_EXPANDING",
					result(manager));
		}
	}
}
