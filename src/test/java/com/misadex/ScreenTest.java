/*
 * Runs every test once for each row of screens(), each time on a fresh screen that launch() starts
 * through a new ScreenHost and that close() shuts. Tests act as a user would, by clicking views
 * and choosing items from the options menu or a row's context menu, and each helper that does so
 * calls host.run() before the test reads views, toasts, started intents or the state of
 * AudioService and AudioCacheService. controls(), shown() and look() turn several views into one
 * string, so that one assertEquals covers them all. Where a screen works on background threads,
 * await() idles the main looper between short sleeps until a condition holds or about 5 s pass.
 */
package com.misadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each job of a player screen, done as a user does it on the screen the launcher starts. The
 * screens are the rows of one table; the body of each test uses only what all screens share: the
 * layouts' and the menu's ids, the strings, the resource arrays and the services' intents. Every
 * screen's list is two assets, a remote file, a live stream and, where the row says so, a podcast
 * feed, all served by {@link ScreenHost} on 127.0.0.1:8089.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ScreenTest
{
	/**
	 * The name pattern {0} labels each run with the row's screen class, so a failing run names its
	 * screen.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> screens ()
	{
		// Each inner array gives the constructor's three arguments in order.
		return Arrays.asList(new Object[][] {
			// screen, whether its list has a podcast row, what its track info shows of an asset's
			// tags (title, artist, album, year): 798 shows the tags, the others the tags under the
			// row's title
			{ Audio492785.class, false, "Track 1, Artist, -, 2001" },
			{ Audio492791.class, false, "Track 1, Artist, -, 2001" },
			{ Audio492795.class, false, "Track 1, Artist, -, 2001" },
			{ Audio492798.class, true, "Tune, Artist, -, 2001" },
			{ Audio492807.class, false, "Track 1, Artist, -, 2001" },
			{ Audio492814.class, false, "Track 1, Artist, -, 2001" },
			{ Audio492818.class, false, "Track 1, Artist, -, 2001" },
			{ Audio492823.class, false, "Track 1, Artist, -, 2001" },
			{ Audio492832.class, false, "Track 1, Artist, -, 2001" },
			{ Audio492835.class, false, "Track 1, Artist, -, 2001" },
			{ Audio492836.class, true, "Track 1, Artist, -, 2001" },
			{ Audio492908.class, false, "Track 1, Artist, -, 2001" } });
	}

	/**
	 * The activity class that launch() starts; its simple name is also the prefix of the resource
	 * names that array() and listShowsThePlaylistsRows look up.
	 */
	private final Class<? extends Activity> screen;
	/**
	 * When true, the list shows the feed's episodes in place of the podcast row, and
	 * refreshExpandsThePodcastRowAgain expects a refresh item in the menu.
	 */
	private final boolean podcast;
	/**
	 * The first four fields of the track-info dialog for the first asset, written as shown()
	 * renders them, with "-" for a hidden field.
	 */
	private final String assetTags;
	/**
	 * Created anew for each test in launch() and closed in close(); its audio and cache references
	 * give the services the screen uses.
	 */
	private ScreenHost host;
	/**
	 * Kept so that a test can pause, stop and destroy the screen before launching it again.
	 */
	private ActivityController<? extends Activity> controller;
	/**
	 * Reassigned by shuffleAndRepeatChangeShowAndKeepTheMode after a relaunch, so the helpers read
	 * the new screen.
	 */
	private Activity activity;

	/**
	 * Called by the parameterized runner once per row of screens(), with that row's three values.
	 */
	public ScreenTest (Class<? extends Activity> screen, boolean podcast, String assetTags)
	{
		this.screen = screen;
		this.podcast = podcast;
		this.assetTags = assetTags;
	}

	@Before
	public void launch () throws Exception
	{
		host = new ScreenHost();
		controller = host.launch(screen);
		activity = controller.get();
	}

	@After
	public void close ()
	{
		host.close();
	}

	/**
	 * Resolves the array named <screen>_track_<kind>; for Audio492795 and "files" that is
	 * Audio492795_track_files. If no such array exists, getIdentifier gives 0 and getStringArray
	 * throws Resources.NotFoundException.
	 */
	private String[] array (String kind)
	{
		return activity.getResources().getStringArray(activity.getResources().getIdentifier(
				screen.getSimpleName() + "_track_" + kind, "array", activity.getPackageName()));
	}

	private String text (int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Only positions that are laid out have a view holder; for any other position the holder is
	 * null and this throws a NullPointerException.
	 */
	private View row (int position)
	{
		return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	/**
	 * Reads the attached children in layout order, so it returns only the rows that are laid out,
	 * each by the text of its row_title view.
	 */
	private List<String> rows ()
	{
		RecyclerView list = activity.findViewById(R.id.recycler);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		return rows;
	}

	/**
	 * The menu is taken from the layout's Toolbar, so the ids that choose(int) and checked() use
	 * must be items of that toolbar's menu.
	 */
	private Menu menu ()
	{
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	/** Chooses an item of the options menu, then lets the services work. */
	private void choose (int id)
	{
		// Flags 0 run the item's action as if the user had tapped it.
		menu().performIdentifierAction(id, 0);
		host.run();
	}

	/** Chooses the item of a row's context menu that has the given title. */
	private void choose (int row, int title)
	{
		// Builds the row's context menu off screen by having the row's view fill it, then hands
		// each item whose title equals the given string to onContextItemSelected. If no title
		// matches, nothing is chosen and no error is raised; if several match, each is chosen.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(activity.getString(title)))
			{
				activity.onContextItemSelected(item);
			}
		}
		host.run();
	}

	private void click (int id)
	{
		activity.findViewById(id).performClick();
		host.run();
	}

	/** The controls and the service, e.g. "Track 2 0:01/0:03 1s/3s pause | Playing 1". */
	private String controls ()
	{
		// Progress and max are in milliseconds, and the division truncates, so 1500 would show as
		// "1s"; a visible pause button means the screen shows playback as running.
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		AudioService service = host.audio.get();
		return text(R.id.track_title) + " " + text(R.id.time_current) + "/" + text(R.id.time_total) + " "
				+ seekBar.getProgress() / 1000 + "s/" + seekBar.getMax() / 1000 + "s"
				+ (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? " pause" : " play") + " | "
				+ service.getState() + " " + service.getPlaylist().getCurrentIndex();
	}

	/** Runs the main looper while the screen's background tasks work, until done or 5 s. */
	private static void await (BooleanSupplier done) throws InterruptedException
	{
		// 500 rounds of a 10 ms sleep and a looper idle give about 5 s; on timeout it returns
		// quietly, so callers assert afterwards, as trackInfo() does.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The track-info dialog once the info has arrived. */
	private Dialog trackInfo () throws InterruptedException
	{
		// The type is checked as well as isShowing(), so a showing dialog of another kind does not
		// end the wait.
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/**
	 * Hidden views give "-", so an assertion tells an empty field from a hidden one; the list's
	 * toString gives the "[a, b]" form the tests compare.
	 */
	private static String shown (Dialog dialog, int... ids)
	{
		List<String> texts = new ArrayList<>();
		for (int id : ids)
		{
			TextView view = dialog.findViewById(id);
			texts.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-");
		}
		return texts.toString();
	}

	@Test
	public void listShowsThePlaylistsRows ()
	{
		// With a podcast, the podcast row's position, found in the types array, shows "Episode 1",
		// and "Episode 2" follows at the end. If types had "podcast" at index 4, row 4 would read
		// Episode 1. Without "podcast" in types, indexOf gives -1 and set throws.
		List<String> expected = new ArrayList<>(Arrays.asList(array("titles")));
		if (podcast)
		{
			expected.set(Arrays.asList(array("types")).indexOf("podcast"), "Episode 1");
			expected.add("Episode 2");
		}
		assertEquals(expected, rows());
		// The title must be the string resource <screen>_activity_title.
		assertEquals(activity.getString(activity.getResources().getIdentifier(screen.getSimpleName()
				+ "_activity_title", "string", activity.getPackageName())), activity.getTitle());
	}

	@Test
	public void playsTheChosenTrackAndTheControlsFollowTheService ()
	{
		// The launch alone already plays the first track of the list, 3 s long, from 0:00.
		assertEquals("Track 1 0:00/0:03 0s/3s pause | Playing 0", controls());
		row(1).performClick();
		host.run();
		// Advancing the main looper's clock by one second moves both the time text and the seek
		// bar to one second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("Track 2 0:01/0:03 1s/3s pause | Playing 1", controls());
		click(R.id.pause);
		assertEquals("Track 2 0:01/0:03 1s/3s play | Paused 1", controls());
		// After 500 ms in the paused state, the current-time view is invisible; choosing next
		// makes it visible again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		// From index 1, next plays index 2, the remote file, from 0:00.
		click(R.id.next);
		assertEquals("Remote track 0:00/0:03 0s/3s pause | Playing 2", controls());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		// Going back restarts track 2 at 0:00 instead of resuming at 0:01.
		click(R.id.prev);
		assertEquals("Track 2 0:00/0:03 0s/3s pause | Playing 1", controls());
		// Stopping clears the title but keeps the index at 1 and the total at 0:03.
		choose(R.id.stop);
		assertEquals("No track 0:00/0:03 0s/3s play | Stopped 1", controls());
	}

	/** The indicator's icon and tint. */
	private String look (int id)
	{
		// The tint is reduced to the color filter's hashCode, which the tests compare only with
		// other results of look().
		ImageView view = activity.findViewById(id);
		return activity.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId()) + " "
				+ view.getColorFilter().hashCode();
	}

	private boolean checked (int id)
	{
		// Invalidating and idling rebuilds the menu from the current modes before the check state
		// is read.
		activity.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		return menu().findItem(id).isChecked();
	}

	@Test
	public void shuffleAndRepeatChangeShowAndKeepTheMode ()
	{
		// The looks of both indicators are recorded before any change, for comparison later.
		String shuffleOff = look(R.id.indicator_shuffle), repeatOff = look(R.id.indicator_repeat);
		assertTrue(checked(R.id.shuffle_mode_off) && checked(R.id.repeat_mode_off));
		click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertNotEquals(shuffleOff, look(R.id.indicator_shuffle));
		assertTrue(checked(R.id.shuffle_mode_on));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.get().getShuffleMode());
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals("ic_repeat_one_black_24dp", look(R.id.indicator_repeat).split(" ")[0]);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.get().getRepeatMode());

		choose(R.id.shuffle_mode_off);
		choose(R.id.repeat_mode_all);
		assertEquals(shuffleOff, look(R.id.indicator_shuffle));
		String repeatAll = look(R.id.indicator_repeat);
		assertNotEquals(repeatOff, repeatAll);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.get().getRepeatMode());
		// Destroying the screen and launching it anew checks that the menu, the indicator and the
		// service all come back in the modes chosen; shuffle off maps to SEQUENTIAL in the
		// service.
		controller.pause().stop().destroy();
		activity = host.launch(screen).get();
		assertTrue(checked(R.id.shuffle_mode_off) && checked(R.id.repeat_mode_all));
		assertEquals(repeatAll, look(R.id.indicator_repeat));
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.get().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.get().getRepeatMode());
	}

	@Test
	public void sharesTheTrackFromTheMenuAndFromARow ()
	{
		// The menu shares the current track by its title; the row's menu for row 2, the remote
		// file, shares "Remote track" followed by that file's URL from the files array.
		choose(R.id.share);
		Intent shared = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals(activity.getString(R.string.listening_to, "Track 1"), shared.getStringExtra(Intent.EXTRA_TEXT));
		choose(2, R.string.audio_context_menu_share);
		shared = shadowOf(activity).getNextStartedActivity();
		assertEquals(activity.getString(R.string.listening_to, "Remote track " + array("files")[2]),
				shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsAnAssetsTagsAndTheStreamsStatus () throws Exception
	{
		// The shadow retriever returns these tags only for a data source equal to the one the
		// screen builds for this asset, made here from the asset's start offset. No album is set,
		// so the album field is expected as "-".
		try (AssetFileDescriptor asset = activity.getAssets().openFd(host.audio.get().getPlaylist().folder + "/"
				+ array("files")[0]))
		{
			DataSource source = DataSource.toDataSource("asset@" + asset.getStartOffset());
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tune");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		}
		// This order of ids is the order of the fields in the string that shown() returns.
		int[] fields = { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
				R.id.description_text };
		// Row 0 is the first asset: its tags, a hidden status field, then the row's description.
		choose(0, R.string.audio_context_menu_track_info);
		Dialog dialog = trackInfo();
		assertEquals("[" + assetTags + ", -, " + array("descriptions")[0] + "]", shown(dialog, fields));
		((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// Robolectric prepares a managed dialog only when it creates it, Android on every show.
		activity.removeDialog(2);

		// Row 3 is the live stream; its title field carries two line breaks and the now-playing
		// text, and its status field lists the figures from the host's status page.
		choose(3, R.string.audio_context_menu_track_info);
		// The dialog's lines are joined with the platform line separator, so the expected text
		// uses it too.
		String n = System.getProperty("line.separator");
		assertEquals("[Live stream" + n + n + "Artist - Song, -, -, -, Stream is online" + n + "Listeners: 3 (2 unique)" + n
				+ "Peak listeners: 9" + n + "Maximum listeners: 50" + n + "Bitrate: 128 kbps, " + array("descriptions")[3]
				+ "]", shown(trackInfo(), fields));
	}

	@Test
	public void trackInfoAsksAStreamWithoutAStatusPageOnlyOnce () throws Exception
	{
		// A page with no status figures; the screen records the stream's URL in its lastBadHtml
		// field, which the test reads by reflection once the request has failed.
		host.status = "<html><body>No status here</body></html>";
		String stream = array("files")[3];
		choose(3, R.string.audio_context_menu_track_info);
		await(() -> stream.equals(ReflectionHelpers.getField(activity, "lastBadHtml")));
		shadowOf(Looper.getMainLooper()).idle();
		// Whether a dialog appears after the failed request is not asserted; if one does, it is
		// dismissed before the next request.
		if (ShadowDialog.getLatestDialog() instanceof AlertDialog)
		{
			ShadowDialog.getLatestDialog().dismiss();
		}
		activity.removeDialog(2);
		// The page is not asked for again, so the status served now stays unseen.
		host.status = ScreenHost.STATUS;
		// The second request shows the title and description, but the status field stays hidden.
		choose(3, R.string.audio_context_menu_track_info);
		assertEquals("[Live stream, -, " + array("descriptions")[3] + "]",
				shown(trackInfo(), R.id.title_text, R.id.shoutcast_text, R.id.description_text));
	}

	@Test
	public void setsARowAsEachSoundButNoLiveStream ()
	{
		// Registers the media provider under the "media" authority, mounts external storage and
		// grants both permissions, so that setting a sound can add the file and change the
		// setting.
		Robolectric.setupContentProvider(AudioServiceTest.MediaProvider.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_SETTINGS);
		int[] sounds = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
				R.string.audio_context_menu_alarm_sound };
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		// For each of the three sound types, the default URI is null before the item is chosen on
		// row 0 and set after it.
		for (int i = 0; i < 3; i++)
		{
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]));
			choose(0, sounds[i]);
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]));
		}
		// For the live stream the screen refuses, and its toast names the sound, here the
		// ringtone.
		choose(3, R.string.audio_context_menu_ringtone);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshExpandsThePodcastRowAgain ()
	{
		// Screens without a podcast row have no refresh item at all.
		if (!podcast)
		{
			assertNull(menu().findItem(R.id.refresh));
			return;
		}
		// The host's feed now serves one episode, "Episode 3".
		host.episodes = "Episode 3";
		menu().performIdentifierAction(R.id.refresh, 0);
		// While the refresh runs, the item carries an action view, which is gone once the services
		// have worked.
		assertNotNull(menu().findItem(R.id.refresh).getActionView());
		host.run();
		assertNull(menu().findItem(R.id.refresh).getActionView());
		assertEquals("Episode 3", rows().get(rows().size() - 1));
		// The podcast row now expands to a single episode, so the list is as long as the titles
		// array; with two episodes it was one row longer.
		assertEquals(array("titles").length, rows().size());
	}

	@Test
	public void goToCurrentTrackShowsItsMessage ()
	{
		// Chosen right after launch, the item gives the no_current_track message.
		choose(R.id.goto_current_track);
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFreshLaunchLeavesTheTrackThatPlaysAlone ()
	{
		// Track 2 is playing when the screen is destroyed; the new launch must leave it at index 1
		// and playing, not restart the first track.
		row(1).performClick();
		host.run();
		controller.pause().stop().destroy();
		host.run();
		host.launch(screen);
		assertEquals("Playing 1", host.audio.get().getState() + " " + host.audio.get().getPlaylist().getCurrentIndex());
	}

	@Test
	public void bindsTheCacheAndSyncsItWithThePlayerWhenTheScreenStarts () throws Exception
	{
		// The remote file is downloaded and marked PLAYING, and the device is set offline, before
		// the screen is destroyed and launched again.
		AudioCacheService cache = host.cache.get();
		String playing = array("files")[0], remote = array("files")[2];
		cache.downloadQuietly(remote);
		host.run();
		cache.setState(remote, CacheItem.CacheState.PLAYING);
		// The downloaded file stays in use while the device is offline.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		controller.pause().stop().destroy();
		host.run();
		host.launch(screen);
		// Once started, the screen sets the remote file to STOPPED but keeps it available, and
		// marks the first asset, which the launch plays, as PLAYING.
		await(() -> cache.getCacheItem(remote).state == CacheItem.CacheState.STOPPED);
		assertEquals(CacheItem.CacheState.STOPPED, cache.getCacheItem(remote).state);
		assertTrue(cache.getCacheItem(remote).available);
		assertEquals(CacheItem.CacheState.PLAYING, cache.getCacheItem(playing).state);
	}
}
