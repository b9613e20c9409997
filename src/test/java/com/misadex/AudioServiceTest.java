/*
 * Drives AudioService the way the screens do. send delivers an intent and idles the main looper,
 * and listen records each local broadcast with its extras as one string in heard. state condenses
 * the playback state, current index and now-playing text. setUp registers 3000 ms media for the
 * four tracks of screen 492795 and gives the service that list. screenPlaylist and finish are
 * shared with AudioCacheServiceTest, which builds the same list and runs IntentServices the same
 * way.
 */
package com.misadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * AudioService and SetRingtoneService, started with the intents the screens send. Screen 492795's
 * list is two assets, a remote file and a live stream; each plays for 3 s under ShadowMediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	private final Application context = RuntimeEnvironment.getApplication();
	private final List<String> heard = new ArrayList<>();
	/**
	 * The field is set up anew for each test instance, so each test starts with a fresh list and
	 * current index.
	 */
	private final Playlist playlist = screenPlaylist(context, "Audio492795");
	private ServiceController<AudioService> controller;
	private AudioService service;

	/** A screen's list built from its own resource arrays, as the screens build it. */
	static Playlist screenPlaylist (Context context, String screen)
	{
		Playlist.Builder builder = new Playlist.Builder(context);
		// substring(5) drops the leading Audio, so Audio492795 gives the name
		// Audio492795/playlist_926935_700909_492795.
		builder.name = screen + "/playlist_926935_700909_" + screen.substring(5);
		builder.id = "com.misadex." + screen;
		String[] arrays = { "files", "titles", "descriptions", "types" };
		int[] ids = new int[4];
		for (int i = 0; i < 4; i++)
		{
			// Looks up arrays such as Audio492795_track_files; getIdentifier returns 0 when no
			// such name exists.
			ids[i] = context.getResources().getIdentifier(screen + "_track_" + arrays[i], "array", context.getPackageName());
		}
		// The ids go to addTracks in the order files, titles, descriptions, types.
		return builder.addTracks(context, ids[0], ids[1], ids[2], ids[3]).build();
	}

	/** Runs an IntentService's queued intents on its worker thread, then the main looper. */
	static void finish (ServiceController<?> controller)
	{
		// mServiceLooper is the IntentService's private worker looper, read by reflection. Idling
		// it runs each queued intent, and idling the main looper afterwards delivers what those
		// intents posted.
		shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Records the local broadcasts with the extra each receiver reads. */
	private void listen (String... actions)
	{
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
		{
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive (Context c, Intent intent)
			{
				String text = intent.getAction().replaceFirst(".*\\.", "");
				for (String key : new String[] { "STATE", "SEEK_POSITION", "NOW_PLAYING_TEXT", "ERROR_MESSAGE" })
				{
					if (intent.hasExtra("com.misadex.extra." + key))
					{
						// Extras are appended in this fixed order when present, giving entries
						// such as POSITION_CHANGED 2500. An empty now-playing text leaves a
						// trailing space after the action.
						text += " " + intent.getExtras().get("com.misadex.extra." + key);
					}
				}
				heard.add(text);
			}
		}, filter);
	}

	@Before
	public void setUp () throws Exception
	{
		// With this transform, Robolectric keys a data source set by file descriptor as asset@
		// plus its offset, so assets played by descriptor can be registered below.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (int i = 0; i < 4; i++)
		{
			String source = playlist.getItem(i).url;
			if (i < 2)
			{
				try (AssetFileDescriptor asset = context.getAssets().openFd(playlist.folder + "/" + source))
				{
					// For the two assets, the key is built the same way from the asset's start
					// offset under playlist.folder.
					source = "asset@" + asset.getStartOffset();
				}
			}
			// MediaInfo(3000, 0) gives each track a 3000 ms duration and no preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new MediaInfo(3000, 0));
		}
		listen("com.misadex.broadcast.STATE_CHANGED", "com.misadex.broadcast.TRACK_CHANGED",
				"com.misadex.broadcast.NOW_PLAYING_TEXT_CHANGED", "com.misadex.broadcast.POSITION_CHANGED",
				"com.misadex.broadcast.ERROR");
		// No cache service answers the bind, so remote files stream.
		shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, AudioCacheService.class),
				new ServiceBinder<AudioCacheService>(null));
		controller = Robolectric.buildService(AudioService.class).create();
		// Robolectric lists the AudioCacheService it binds among the started services.
		shadowOf(context).clearStartedServices();
		service = controller.get();
		service.setPlaylist(playlist);
	}

	private void send (String action, int index)
	{
		Intent intent = new Intent(action, null, context, AudioService.class);
		// A negative index sends no TRACK_INDEX extra, which is how the pause, next, previous and
		// stop intents are sent.
		if (index >= 0)
		{
			intent.putExtra("com.misadex.extra.TRACK_INDEX", index);
		}
		// Every intent goes as startId 1. The main looper is then idled, so the broadcasts it
		// posts reach heard.
		controller.withIntent(intent).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String state ()
	{
		// Gives, for example, Playing 0 Track 1, or Stopped 0 No track after a stop.
		return service.getState() + " " + playlist.getCurrentIndex() + " " + service.getNowPlayingText();
	}

	@Test
	public void playsAnAssetAndARemoteFileWithTheirBroadcasts ()
	{
		send(service.getPlayAction(), 0);
		assertEquals("Playing 0 Track 1", state());
		assertEquals("[STATE_CHANGED Preparing, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED Track 1, STATE_CHANGED Playing,"
				+ " POSITION_CHANGED 0]", heard.toString());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
		// The 3000 comes from the MediaInfo registered in setUp.
		assertEquals(3000, service.getDuration());
		assertFalse(service.isStreaming());
		assertNotNull(shadowOf(service).getLastForegroundNotification());

		send(service.getPlayAction(), 2);
		assertEquals("Playing 2 Remote track", state());
		assertTrue(service.isStreaming());
		// One second of playback passes before the seek, and the seek position is the last
		// broadcast heard.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		service.seekTo(2500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("POSITION_CHANGED 2500", heard.get(heard.size() - 1));
	}

	@Test
	public void pausesResumesMovesAndStops ()
	{
		send(service.getPlayAction(), 0);
		send(service.getPauseAction(), -1);
		assertEquals("Paused 0 Track 1", state());
		// Play with the current index resumes the paused track.
		send(service.getPlayAction(), playlist.getCurrentIndex());
		assertEquals("Playing 0 Track 1", state());
		send(service.getNextAction(), -1);
		assertEquals("Playing 1 Track 2", state());
		send(service.getPrevAction(), -1);
		assertEquals("Playing 0 Track 1", state());
		heard.clear();
		send(service.getStopAction(), -1);
		assertEquals("Stopped 0 No track", state());
		// Stop broadcasts the Stopped state and an empty now-playing text; the position then reads
		// -1.
		assertEquals("[STATE_CHANGED Stopped, NOW_PLAYING_TEXT_CHANGED ]", heard.toString());
		assertEquals(-1, service.getPosition());
		assertTrue(shadowOf(service).isForegroundStopped());

		// The remote URL now fails with an IOException, so play goes from Preparing to Stopped and
		// broadcasts an error naming the track.
		ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItem(2).url), new IOException("gone"));
		heard.clear();
		send(service.getPlayAction(), 2);
		assertEquals("Stopped 2 No track", state());
		assertEquals("[STATE_CHANGED Preparing, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED Remote track, STATE_CHANGED Stopped,"
				+ " NOW_PLAYING_TEXT_CHANGED , ERROR Unable to play Remote track]", heard.toString());
	}

	@Test
	public void advancesAtTheEndOfATrackByTheRepeatMode ()
	{
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 1);
		// 3000 ms is one track's length, so track 1 ends and ONE_TRACK restarts it, giving a
		// second TRACK_CHANGED.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals("Playing 1 Track 2", state());
		assertEquals(2, heard.stream().filter("TRACK_CHANGED"::equals).count());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals("Playing 2 Remote track", state());
		send(service.getNextAction(), -1);
		// Next from 2 plays the live stream at 3; when it ends, the list wraps to 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals("Playing 0 Track 1", state());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send(service.getPlayAction(), 3);
		// Next on the last track of a list that does not repeat changes nothing.
		heard.clear();
		send(service.getNextAction(), -1);
		// heard is appended to the state, so the expected string also proves that no broadcast was
		// sent.
		assertEquals("Playing 3 Live stream []", state() + " " + heard);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		// With repeat OFF, the end of the last track stops playback at index 3.
		assertEquals("Stopped 3 No track", state());
	}

	@Test
	public void aPlayForAnotherListWaitsForItsManagerToLoadIt () throws Exception
	{
		// With no list, the service must get this one through the load intent.
		service.setPlaylist(null);
		new Playlist.PlaylistLoader(playlist).save(context, "Audio492795_playlist.json");
		Intent play = new Intent("com.misadex.audio.action.PLAY", null, context, AudioService.class);
		play.putExtra("com.misadex.extra.TRACK_INDEX", 1);
		play.putExtra("com.misadex.extra.PLAYLIST_ID", playlist.id);
		play.putExtra("com.misadex.extra.PLAYLIST_MANAGER_PREFIX", Audio492795_PlaylistManager.getPackagePrefix());
		play.putExtra("com.misadex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.nextId(),
				Audio492795_PlaylistManager.createLoadIntent(context, "Audio492795_playlist.json"), 0));
		// The service stays Stopped until the list is loaded.
		controller.withIntent(play).startCommand(0, 1);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());

		// The load request is the next service Robolectric records as started.
		Intent load = shadowOf(context).getNextStartedService();
		ServiceController<Audio492795_PlaylistManager> manager =
				Robolectric.buildService(Audio492795_PlaylistManager.class, load).create().startCommand(0, 1);
		// Running the manager's queued work loads the list, and the service then plays the
		// requested track 1.
		finish(manager);
		assertEquals("Playing 1 Track 2", service.getState() + " " + service.getPlaylist().getCurrentIndex() + " "
				+ service.getNowPlayingText());
		assertEquals(playlist.id, service.getPlaylist().id);
	}

	@Test
	public void setsAnAssetAsRingtoneButNoLiveStream () throws Exception
	{
		// Registers MediaProvider under the media authority, so the ringtone's MediaStore insert
		// lands on it.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// External storage is mounted and both permissions are granted, so only the kind of track
		// decides the result.
		shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
		listen("com.misadex.SetRingtoneService.RINGTONE_SET", "com.misadex.SetRingtoneService.ERROR");
		// Index 0 is an asset and index 3 the live stream; the asset gives RINGTONE_SET and the
		// stream gives ERROR.
		for (int index : new int[] { 0, 3 })
		{
			Intent intent = new Intent(context, SetRingtoneService.class);
			intent.putExtra("com.misadex.SetRingtoneService.AUDIO_ITEM", playlist.getItem(index));
			intent.putExtra("com.misadex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.misadex.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
			finish(Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1));
		}
		assertEquals("[RINGTONE_SET, ERROR]", heard.toString());
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "Track 1.mp3");
		// The copy in the public Ringtones folder is named after the track title and must be 10092
		// bytes long.
		assertEquals(10092, copy.length());
		// The default ringtone points at the row URI the provider returned.
		assertEquals(Uri.parse("content://media/row/1"),
				RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
	}

	/** The device's MediaStore: it takes each new row as row 1. */
	public static class MediaProvider extends ContentProvider
	{
		@Override
		public boolean onCreate ()
		{
			return true;
		}

		@Override
		public Uri insert (Uri uri, ContentValues values)
		{
			// Every insert returns the same row URI, whatever values it gets.
			return Uri.parse("content://media/row/1");
		}

		@Override
		public int delete (Uri uri, String selection, String[] selectionArgs)
		{
			return 0;
		}

		@Override
		public Cursor query (Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			// No rows are served; every query returns null.
			return null;
		}

		@Override
		public int update (Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			return 0;
		}

		@Override
		public String getType (Uri uri)
		{
			return null;
		}
	}
}
