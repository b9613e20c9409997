package com.misadex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device around a player screen under Robolectric. It launches the screen as the launcher
 * does, binds the screen to one AudioService and one AudioCacheService, runs every service the
 * screen starts, and serves on 127.0.0.1:8089 what the resource arrays point at: the podcast
 * feeds (one item per title in {@link #episodes}) and the live stream's SHOUTcast status page.
 * Every track plays for 3 s.
 */
final class ScreenHost
{
	static final String STATUS = "<html><body>3,1,9,50,2,128,Artist - Song</body></html>";

	final Application app = RuntimeEnvironment.getApplication();
	final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
	final ServiceController<AudioService> audio;
	/** The titles of the feeds' items, comma-separated. */
	volatile String episodes = "Episode 1,Episode 2";
	/** The live stream's status page. */
	volatile String status = STATUS;
	private final HttpServer server;
	private final List<ActivityController<?>> screens = new ArrayList<>();

	ScreenHost () throws IOException
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 0));
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// The screens bind the cache with its START action, AudioService without an action.
		for (Intent binding : new Intent[] { new Intent(app, AudioCacheService.class),
				new Intent("com.misadex.AudioCache.action.START", null, app, AudioCacheService.class) })
		{
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(binding,
					new ComponentName(app, AudioCacheService.class), cache.get().onBind(binding));
		}
		audio = Robolectric.buildService(AudioService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audio.get().onBind(null));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
		server.createContext("/", exchange -> {
			String body = status;
			if (exchange.getRequestURI().getPath().startsWith("/feed/"))
			{
				body = "<rss><channel>";
				for (String title : episodes.split(","))
				{
					body += "<item><title>" + title + "</title><enclosure url=\"http://localhost:8089/"
							+ title.replace(' ', '_') + ".mp3\" type=\"audio/mpeg\"/></item>";
				}
				body += "</channel></rss>";
			}
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
	}

	/**
	 * Closes the screens and the services: the LocalBroadcastManager outlives the test, so none of
	 * their receivers may stay registered with it.
	 */
	void close ()
	{
		for (ActivityController<?> screen : screens)
		{
			if (!screen.get().isDestroyed())
			{
				screen.pause().stop().destroy();
			}
		}
		audio.destroy();
		cache.destroy();
		server.stop(0);
		// The support library keeps one LocalBroadcastManager for the JVM: without this, the screens
		// of this test would go on hearing the broadcasts of the next one.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	/** Starts a screen as its launcher icon does and lets it load its list. */
	<T extends Activity> ActivityController<T> launch (Class<T> screen)
	{
		ActivityController<T> controller = Robolectric.buildActivity(screen, new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, screen.getName())).setup();
		screens.add(controller);
		run();
		return controller;
	}

	/**
	 * Runs the main looper and every service the screens started, until nothing is left to do.
	 * Robolectric lists the bindings too; they start nothing.
	 */
	void run ()
	{
		for (Intent next; ; )
		{
			shadowOf(Looper.getMainLooper()).idle();
			if ((next = shadowOf(app).getNextStartedService()) == null)
			{
				return;
			}
			String type = next.getComponent().getClassName();
			boolean binding = next.getAction() == null || next.getAction().endsWith(".action.START");
			if (type.equals(AudioService.class.getName()))
			{
				if (!binding)
				{
					audio.withIntent(next).startCommand(0, 1);
				}
			}
			else if (type.equals(AudioCacheService.class.getName()))
			{
				if (!binding)
				{
					cache.withIntent(next).startCommand(0, 1);
				}
			}
			else
			{
				try
				{
					AudioServiceTest.finish(Robolectric.buildService(Class.forName(type).asSubclass(Service.class), next)
							.create().startCommand(0, 1));
				}
				catch (ClassNotFoundException e)
				{
					throw new AssertionError(e);
				}
			}
		}
	}
}
