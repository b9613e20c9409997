/*
 * Shows one playlist as a track list with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback by sending intents to AudioService. onStart binds AudioService and
 * AudioCacheService and registers local receivers for playback, ringtone and playlist-manager
 * broadcasts; onStop releases all of them, so the two must stay paired. The playlist field is the
 * shared state: onCreate builds it from resource arrays or asks the playlist manager service to
 * load or expand it, the manager's broadcasts replace it, and it is handed to the audio service.
 * Track details take two dialogs, a progress dialog that starts a background lookup and a details
 * dialog filled from the trackInfo fields.
 */
package com.misadex;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio492908 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

	private static	boolean				ready = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether a parent screen
	 * can be reached, passing the "material" key.
	 */
	private static	AndromoActivity.ParentChecker		parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Context-menu group ids. onContextItemSelected switches on the group id together with
	 * SET_RINGTONE, SET_NOTIFICATION and SET_ALARM (1, 2 and 3), so every value here has to stay
	 * distinct from those three and from each other.
	 */
	private static final int			CONTEXT_MENU_SHARE = 4;
	private static final int			CONTEXT_MENU_TRACK_INFO = 6;
	private static final int			CONTEXT_MENU_PLAY_AS_PODCAST = 11;
	private static final int			CONTEXT_MENU_DOWNLOAD = 12;
	private static final int			CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int			CONTEXT_MENU_LEGACY_DOWNLOAD = 14;
	private static final int			CONTEXT_MENU_PLAY = 15;
	private static final int			CONTEXT_MENU_PAUSE = 16;
	private static final int			CONTEXT_MENU_STOP = 17;
	private static final int			CONTEXT_MENU_RESTART = 18;
	private static final int			CONTEXT_MENU_DELETE = 19;

	/**
	 * Ids passed to showDialog; onCreateDialog builds each dialog once, and onPrepareDialog fills
	 * it or starts its work every time it is shown.
	 */
	private static final int     DIALOG_TRACK_INFO = 2;
	private static final int		DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Background color for the music controls, set by onToolbarSwatchReady whenever it receives a
	 * value other than -1.
	 */
	private int								toolbarColor;
	/**
	 * Last text given to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether a new now-playing text may overwrite the title.
	 */
	private String 							statusText;

	/**
	 * Set from the binder in audioConnection and set to null only in onDestroy; callers check it
	 * for null because it is absent until the first connection.
	 */
	private AudioService					audioService;
	private AudioServiceReceiver			audioServiceReceiver;
	private boolean							cacheBound;
	/**
	 * Set when the cache service connects and cleared in onStop; while it is null, context actions
	 * fall back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService				cacheService;
	private SetRingtoneReceiver				ringtoneReceiver;
	private PlaylistManagerReceiver			playlistReceiver;
	/**
	 * Delivers the playback, ringtone and playlist-manager broadcasts within this app's process.
	 */
	private LocalBroadcastManager			localBroadcastManager;

	/**
	 * Sync task started on every cache-service connection and cancelled in onStop; onPostExecute
	 * skips the list redraw once it is cancelled.
	 */
	private CacheSyncTask 					cacheTask;

	/**
	 * Content view of the details dialog, inflated in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View 							trackInfoView;
	/**
	 * Contents of the details dialog. Both showTrackInfo overloads write them, onSaveInstanceState
	 * stores them and onCreate restores them, so the dialog can be refilled after recreation
	 * without a new lookup.
	 */
	int 									trackInfoScrollY;
	String 									trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose details are being fetched, set from the context menu and cleared when a result
	 * arrives or the lookup is cancelled. It is saved in the state bundle, so onPrepareDialog can
	 * restart the lookup for the same item after recreation.
	 */
	AudioItem 								gettingTrackItem;
	/**
	 * Running lookup; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and set to null when its result is shown.
	 */
	TrackInfoTask 							trackInfoTask;
	/**
	 * Url of the last live stream whose lookup reported error code -1 or -3. isNewHtml compares
	 * against it, so asking again for the same url shows the title-only dialog instead of
	 * fetching; it is saved and restored under the "LastBad7Html" key.
	 */
	volatile String 						lastBadHtml;

	/**
	 * True when the resource track list must be expanded by the playlist manager; it makes onStop
	 * save the list, onRestart reload it and the refresh action appear.
	 */
	private boolean							playlistExpandable;
	/**
	 * True only for a fresh launch that did not come from a notification; the audio connection or
	 * refreshList consumes it once to start track 0.
	 */
	private boolean							autoPlayOnStart;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean							configChanging;

	protected RecyclerView					recyclerView;

	protected LinearLayoutManager 			layoutManager;
	/**
	 * Refresh action in the options menu; null until the menu is created, or when the action was
	 * removed.
	 */
	private MenuItem						refreshItem;
	/**
	 * Records that a refresh spinner was requested before refreshItem existed; onCreateOptionsMenu
	 * starts the spinner once the item is there. It survives recreation through the state bundle.
	 */
	private boolean 						progressWhenReady;
	/**
	 * Keeps the refresh action in the menu; it is set whenever the playlist is expandable.
	 */
	private boolean							needRefreshAction;

	/**
	 * True while the details dialog is meant to be visible; its OK and cancel handlers clear it,
	 * and onPrepareDialog fills the dialog only while it is true.
	 */
	boolean							 showingTrackInfo;

	/**
	 * Used both as context-menu group ids and as permission request codes, which lets
	 * onRequestPermissionsResult turn a granted request back into a sound type.
	 */
	private static final int					SET_RINGTONE = 1;
	private static final int					SET_NOTIFICATION = 2;
	private static final int					SET_ALARM = 3;
	
	/**
	 * Playlist shown in the list. It can be null while the playlist manager is still loading, and
	 * is replaced by the manager's instance or by the audio service's instance when the service
	 * reports the same playlist.
	 */
	private Playlist							playlist;
	
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheBinding 			cacheHandle;
	private SeekBar							seekBar;
	private TextView							timeCurrentView;
	private TextView							timeTotalView;
	private TextView							trackTitleView;

	/**
	 * String resource id of the app name, used in share text when nothing better is found;
	 * onCreate fills it while it is still -1.
	 */
	int defaultTitleId = -1;
	private ImageButton						playButton;
	private ImageButton						pauseButton;

	/**
	 * Sound request waiting for a permission: a SET_ code and a track index, with -1 meaning none.
	 * Granting, refusing or cancelling in the permission flow resets both to -1.
	 */
	private int							pendingRequestCode = -1;
	private int							pendingTrackIndex = -1;
	
	/**
	 * Read from PodcastPreferences at every onStart.
	 */
	private PlayerType					playerType = PlayerType.STREAM;
	/**
	 * Reused by showToast, so each new message goes through the same toast object.
	 */
	private Toast 						toast = null;

    /**
     * Starting colors. applyThemeColor at the end of onCreate always overwrites iconColor, but
     * replaces themeColor only when it finds a toolbar theme attribute or receives a color other
     * than -1.
     */
    private int							themeColor = -536870913;
    private int							iconColor = -536870913;
    /**
     * audioBindRequested stops onStart from binding a second time before the connection arrives;
     * onStop unbinds when either flag is set and clears both.
     */
    private boolean 					audioBound = false;
    private boolean 					audioBindRequested = false;
    /**
     * All true here; onCreateTrackContextMenu checks them to add entries, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean						ringtoneMenuEnabled = true;
    private boolean						notificationMenuEnabled = true;
    private boolean						alarmMenuEnabled = true;
    private boolean						shareMenuEnabled = true;
    /**
     * Makes the share item an always-shown action in onCreateOptionsMenu; false removes the item.
     */
    private boolean						showShareAction = true;

    /**
     * Current phase of the time-display blink, flipped on each blinker tick.
     */
    private boolean						blinkVisible = false;

	/**
	 * Request code for the system write-settings screen, answered in onActivityResult; it differs
	 * from the SET_ codes that go to onRequestPermissionsResult.
	 */
	private static final int			PERMISSION_WRITE_TO_SETTINGS_REQUEST = 50;
	/**
	 * Created with the activity on the main thread, so runnables posted from lookup callbacks run
	 * on the main thread and may touch views and dialogs.
	 */
	private final Handler 				handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int 						lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it takes
	 * priority over autoPlayOnStart and is cleared after the first attempt.
	 */
	private int 						autoPlayTrack = -1;
	

	/**
	 * When AudioService binds, this stores the service, refreshes the controls, then reconciles
	 * the activity's playlist with the service's and performs any pending auto-play. Disconnection
	 * only clears audioBound.
	 */
	private ServiceConnection 			audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder	binder = (ServiceBinder) service;

			audioService = (AudioService) binder.serviceRef.get();
			audioBound = true;

			refreshPlaybackUi();
			if (audioService != null) {
				// A paused track from this playlist makes the time display blink as soon as the
				// screen connects.
				if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			// check for expanded playlist in AudioService
			if (playlist != null && audioService != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				// Computed before playlist is reassigned: true when the service is stopped, or
				// paused on a different playlist, so a paused track of this same playlist is left
				// alone rather than restarted.
				boolean autoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSamePlaylist(newPlaylist));
				// If the service already holds a non-empty copy of this playlist, the activity
				// adopts the service's instance, which carries the current index, so both share
				// one object; a different non-empty playlist stays in the service untouched. A
				// missing or empty service playlist is replaced by the activity's.
				if (newPlaylist != null && newPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(newPlaylist)) {
						playlist = newPlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(newPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				}
				// autoPlayTrack wins over autoPlayOnStart. Both are cleared even when autoPlay is
				// false, so a later reconnect of this instance does not start playback. Example:
				// stopped service, fresh launch, no extra: autoPlay is true and autoPlayTrack is
				// -1, so track 0 starts.
				if (autoPlayTrack >= 0) {
					if (autoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (autoPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
			// The indicators follow the saved preferences rather than the service's modes.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag changes; audioService keeps its last reference.
			audioBound = false;
		}
	};

	/**
	 * When AudioCacheService binds, this selects and loads this activity's cache data, then starts
	 * a CacheSyncTask that reconciles cache entries with the files on disk and with playback. A
	 * new task starts on every connection.
	 */
	private ServiceConnection 			cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder		binder = (ServiceBinder) service;

			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// The sync task is started only after switchTo and load have both been called.
			cacheService.switchTo("audio_cache.dat");
			cacheService.load("Audio492908_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.host = Audio492908.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheHandle = null;
		}
	};

	/**
	 * Each tick flips the time text between visible and invisible. It is started when playback of
	 * this playlist pauses and stopped by stopBlinking, which leaves the text visible.
	 */
	private BlinkTimer 					blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and time text once a second. It reposts itself only while the service is
	 * playing, and stops when the service or seekBar is null, which onStop brings about by
	 * clearing seekBar. A position of -1 shows as 0:00.
	 */
	private Runnable 					progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the "listening to" share text for one item. A missing title falls back to the url
	 * alone; otherwise artist, album and year are added in parentheses, comma-separated, and a
	 * remote item's url follows after a space. Example: title "Song", artist "A", no album, year
	 * "1999", local item: "Song (A, 1999)". An item with neither title nor url gives the template
	 * with an empty title.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String title = "";

		if (item != null) {
			String t = item.title;
			if (t == null || t.length() <= 0) {
				t = item.url;
				if (t != null && t.length() > 0) {
					title = item.url;
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				title = t;
				if (hasArtist || hasAlbum || hasYear) {
					// Without an artist the list starts at the album: album "B" and year "2001"
					// give "Song (B, 2001)", and a year alone gives "Song (2001)".
					title = t + " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else {
						if (hasAlbum) {
							title += album;
							if (hasYear) {
								title += ", " + year;
							}
						} else if (hasYear) {
							title += year;
						}
					}
					title += ")";
				}

				// Only reached when there is a title, so the url is not appended after the url
				// fallback above.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Runs a sound request once WRITE_EXTERNAL_STORAGE is granted. The request goes into the
	 * pending fields first, because the rationale dialog and onRequestPermissionsResult read it
	 * later. The permission request uses the SET_ code as its request code, so the result comes
	 * back to the matching case in onRequestPermissionsResult.
	 */
	private void setSoundWithPermission(final int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (result != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The confirm dialog's OK and Cancel share this listener; OK asks for the
				// permission, and any other button drops the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio492908.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// Already granted: run the request now and clear the pending fields. A code other than
			// the three SET_ values does nothing.
			switch (requestCode)
			{
				case SET_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case SET_NOTIFICATION:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case SET_ALARM:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, giving the oldest
	 * acceptable age in milliseconds. The answer arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, which adopts the playlist or
	 * starts an expansion.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent			intent = new Intent("com.misadex.Audio492908.PlaylistManager.action.LOAD", null, this, Audio492908_PlaylistManager.class);

		intent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", "Audio492908_playlist.json");
		intent.putExtra("com.misadex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the details dialog from live-stream metadata. The task and item are cleared first, so
	 * a state save after this point does not restart the lookup. The dialog work is posted to the
	 * main-thread handler, so it runs on the main thread whichever thread calls this.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo result)
	{

		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					String desc = "";
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// A null result, or the shared StreamInfo.empty(), produces a title-only
					// dialog with no stream details.
					if (result == null || result == StreamInfo.empty()) {
						trackInfoTitle = item.title;
						desc = "";
					} else {
						// A non-empty song title goes under the item title after a blank line. The
						// description lists online status, current and unique listeners, peak,
						// maximum and bitrate, one per line.
						String nl = System.getProperty("line.separator");
						trackInfoTitle = (result.getSongTitle().length() > 0)?
							item.title + nl + nl + result.getSongTitle()
							: item.title;
						desc = getString(result.online != 0? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
							getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl +
							getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
							getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
							getString(R.string.metadata_bitrate, result.bitrate);
					}
					// Stream metadata carries no tags here, so the artist, album and year sections
					// stay hidden because their values are empty.
					trackInfoShoutcast = desc;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.url);
				}
			});
		}
	}

	/** Shows a file's tags under the item's title. */
	void showTrackInfo(final AudioItem item, final TrackInfo tags)
	{
		// Same clearing and main-thread posting as the stream overload; the stream section is
		// emptied so only the tags and description show. tags must be non-null, which the caller
		// in onPrepareDialog checks.
		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					trackInfoTitle = item.title;
					trackInfoArtist = tags.artist;
					trackInfoAlbum = tags.album;
					trackInfoYear = tags.year;
					trackInfoShoutcast = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * True for a url different from lastBadHtml, false for null or a match. Example: with
	 * lastBadHtml null, any non-null url counts as new.
	 */
	private boolean isNewHtml(String text)
	{
		boolean	returnValue = false;

		if (text != null) {
            returnValue = !text.equals(lastBadHtml);
		}

		return returnValue;
	}

	// true when the cache service has a file for this cache path on disk
	private static boolean cacheFileExists(AudioCacheService cacheService, String path)
	{
		// A null or empty path returns false without touching the disk.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	// hands the new playlist to the audio service, keeping the current track where possible
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null) {
				Playlist.prepare();
				// When the service holds a different instance than the activity's playlist field,
				// it is either an unrelated playlist, left untouched by returning early, or
				// another copy of this one whose current track is carried over to newPlaylist.
				if (!activePlaylist.isSameInstance((Object) playlist)) {
					if (!activePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The old copy's current index is reused as is when its item still matches the
					// service's current item; otherwise the current item is searched in
					// newPlaylist by item and then by url, and -1 results when there is no current
					// item. Example: old index 3 matching the playing item sets index 3 in
					// newPlaylist.
					int index = activePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.same(activePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(current.url);
							}
						} else {
							index = -1;
						}
					}
					// An index that is not valid in newPlaylist leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state before it is installed.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * SHUFFLE only recolors the existing drawable with themeColor; every other mode resets the
	 * drawable and uses iconColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleView != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, shuffling where
	 * the mode is SHUFFLE, then updates the indicator, stores the mode under "PLAYLIST_MODE" and
	 * shows the message if one was given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		Playlist activePlaylist = null;

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if (audioService != null) {
			activePlaylist = audioService.getPlaylist();
		}

		if (activePlaylist != null) {
			activePlaylist.shuffleMode = shuffleMode;

			// The service's list is shuffled again only when its order differs from the activity's
			// list, or when the activity has no list.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!activePlaylist.hasSameOrder(playlist)) {
						activePlaylist.shuffle();
					}
				} else {
					activePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS use themeColor, the
	 * other modes iconColor. In the ALL_TRACKS case the second setColorFilter replaces the first.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatView != null) {
			switch (repeatMode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the service and on the activity's playlist, updates the indicator, stores
	 * it under "REPEAT_MODE" and shows the message if one was given. The service receives the mode
	 * even when this playlist is not the one it holds.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Shows share as an always-visible action or removes it, and keeps the refresh action only
	 * when needRefreshAction is set. A spinner requested before the menu existed is started here,
	 * once refreshItem is found.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshProgress();
			}
		} else {
            refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
    }

	/**
	 * Checks the submenu entries from the saved preferences, so the menu matches the stored modes
	 * even before a playlist loads. Any shuffle mode other than SEQUENTIAL checks the "on" entry;
	 * repeat falls back to the "off" entry.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				Playlist.ShuffleMode mode = getSavedShuffleMode();
				MenuItem modeItem = shuffleModeMenu.findItem(
					mode == Playlist.ShuffleMode.SEQUENTIAL?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on
				);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode mode = getSavedRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem modeItem = repeatModeMenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
			
		return super.onPrepareOptionsMenu(menu);
    }
	
	/**
	 * Items left unprocessed go on to the base class, whose result is returned. Shuffle items stay
	 * unprocessed after being applied, and repeat items count as processed only when a playlist
	 * exists.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		int			itemId = item.getItemId();
		boolean		processed =false;
		
		switch (itemId) {
		    case R.id.shuffle_mode_off:
		    	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		    	break;
		    	
		    case R.id.shuffle_mode_on:
		    	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		    	break;
		    	
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;

		    case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
		    	break;
		    	
		    // Stops through the service's stop action; while unbound nothing is sent, but the item
		    // still counts as processed.
		    case R.id.stop:
		    	if (audioService != null) {
		    		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		    	}
			    processed = true;
		    	break;
		    	
			// Prefers the service's now-playing text, then the activity playlist's current item,
			// then the app name.
			case R.id.share:
			{
				String	text = "";

				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();

					// The no_track placeholder is not shared as a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}

					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += item1.url;
					}
				} else {
					// With no track in the service, the activity's current item supplies the text.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem item1 = playlist.getCurrentItem();
						text = buildNowPlayingText(item1);
					}
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);

				startActivity(intent);
				processed = true;
				break;
			}

			// Saves the list position and state, then rebuilds the playlist through the manager,
			// which also starts the refresh spinner.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();

				processed = true;
				break;

		    default:
		    	break;
		}

    	if (!processed) {
    		if (super.onOptionsItemSelected(item)) {
    			return true;
    		} else {
    			return false;
    		}
    	} else {
    		return true;
    	}
    }

	/**
	 * For context items, the item id carries the track position and the group id carries the
	 * action; see onCreateTrackContextMenu. Group ids that are not handled here go to the base
	 * class.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item)
    {
		final int	position = item.getItemId();

		if (position != -1) {
			// this came from a context menu
			int 		groupId = item.getGroupId();
			boolean		logEvent = false;

			switch (groupId) {
				// Only records the item and opens the progress dialog; onPrepareDialog for that
				// dialog starts the actual lookup.
				case CONTEXT_MENU_TRACK_INFO:
				{
					if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
				}

				// If system settings are writable the request goes straight to the
				// storage-permission step; otherwise the write-settings screen comes first and
				// onActivityResult continues with the same pending request. Notification and alarm
				// follow the same path.
				case SET_RINGTONE:
				{
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(SET_RINGTONE, position);
						} else {
							requestWriteSettingsThenSet(SET_RINGTONE, position);
						}
					}
					break;
				}

				case SET_NOTIFICATION:
				{
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(SET_NOTIFICATION, position);
						} else {
							requestWriteSettingsThenSet(SET_NOTIFICATION, position);
						}
					}
					break;
				}

				case SET_ALARM:
				{
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(SET_ALARM, position);
						} else {
							requestWriteSettingsThenSet(SET_ALARM, position);
						}
					}
					break;
				}

				// Returns right after starting the share activity, so no event is logged; without
				// a playlist or item it only shows a toast.
				case CONTEXT_MENU_SHARE:
				{
				    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem  audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String		text = buildNowPlayingText(audioItem);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
				}

				// Downloads a non-live track and plays it once cached. The play request travels as
				// a PendingIntent: a PLAY intent for AudioService with the track index, player
				// type 0, playlist id, manager prefix and title, plus a second PendingIntent that
				// reloads the saved playlist file.
				case CONTEXT_MENU_PLAY_AS_PODCAST:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
	                        // A fresh request code from IdGenerator gives each PendingIntent its
	                        // own identity, so it does not match an earlier one for the same
	                        // service.
	                        int id = IdGenerator.nextId();
	                        Playlist pl = playlist;
	                        String title = audioItem.title;

	                        Intent audioIntent = new Intent("com.misadex.audio.action.PLAY", null, this, AudioService.class);
	                        audioIntent.putExtra("com.misadex.extra.TRACK_INDEX", position);
	                        audioIntent.putExtra("com.misadex.extra.PLAYER_TYPE", 0);

	                        if (pl != null) {
		                        audioIntent.putExtra("com.misadex.extra.PLAYLIST_ID", pl.id);
	                        }
	                        audioIntent.putExtra("com.misadex.extra.PLAYLIST_MANAGER_PREFIX", Audio492908_PlaylistManager.getPrefix());

	                        if (title != null && !title.isEmpty()) {
		                        audioIntent.putExtra("com.misadex.extra.TITLE", title);
	                        }
							Intent loadPlaylistIntent = Audio492908_PlaylistManager.createLoadIntent(this, "Audio492908_playlist.json");
							PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0);
	                        audioIntent.putExtra("com.misadex.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, id, audioIntent, 0);

                            // The bound cache service takes the PendingIntent directly; while
                            // unbound, the same request goes to AudioCacheService as a DOWNLOAD
                            // intent with AUTOPLAY true.
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.misadex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.misadex.extra.FROM_URI", audioItem.url);
                                    cacheIntent.putExtra("com.misadex.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.misadex.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                logEvent = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
					        }
                        }
                    }
                    break;
                }

				// Downloads without auto-play, directly through the bound service or through a
				// DOWNLOAD intent with AUTOPLAY false.
				case CONTEXT_MENU_DOWNLOAD:
				{
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadQuietly(audioItem.url);
							} else {
								Intent intent = new Intent("com.misadex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.misadex.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.misadex.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}

				// Needs the bound cache service; there is no intent fallback for cancelling.
				case CONTEXT_MENU_CANCEL_DOWNLOAD:
				{
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				}

                // A legacy download is handled as a plain play of the track.
                case CONTEXT_MENU_LEGACY_DOWNLOAD:
                case CONTEXT_MENU_PLAY:
                {
                    playTrack(position);
                    logEvent = true;
                    break;
                }

				// Pauses only when the service holds this playlist and position is its current
				// track; other positions are ignored.
				case CONTEXT_MENU_PAUSE:
				{
					if (audioService != null && playlist != null) {
						boolean playNow = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (playNow) {
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							Intent			intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}

				case CONTEXT_MENU_STOP:
				{
					if (audioService != null && playlist != null) {
						boolean stopPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (stopPlaying) {
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							Intent			intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}

				// For the current track it seeks to 0 and clears the saved progress; for another
				// track it only clears the saved progress, which needs the cache service. The list
				// is redrawn when anything changed.
				case CONTEXT_MENU_RESTART:
				{
					if (audioService != null && playlist != null) {
						boolean playNow = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

						boolean update = false;
						if (playNow) {
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress2(playlist.getUrl(position), 0);
							}
							update = true;
						} else if (cacheService != null) {
							cacheService.setProgress2(playlist.getUrl(position), 0);
							update = true;
						}

						if (update) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				// Deletes the cached file, directly or through a DELETE intent while unbound.
				case CONTEXT_MENU_DELETE:
				{
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.url);
							} else {
								Intent intent = new Intent("com.misadex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.misadex.extra.FROM_URI", audioItem.url);
								startService(intent);
							}
						}
					}
					break;
				}

				// Unknown groups return the base class's answer without logging.
				default:
					return super.onContextItemSelected(item);
    	    }

			if (logEvent) {
				getEventName();
				getActivityTitleForAnalytics();
			}
			return true;
		}
    	return super.onContextItemSelected(item);
    }

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Return from the write-settings screen. If writing is now allowed and a request is pending,
	 * it continues with the storage-permission step; if writing is still not allowed, the pending
	 * request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
	{
		if (requestCode == PERMISSION_WRITE_TO_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	/**
	 * -1 means no toolbar color and leaves the controls background unchanged; the theme color is
	 * applied either way, and -1 there makes applyThemeColor look it up from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int themeColor)
	{
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColor(themeColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

    /**
     * Uses the track index saved in pendingTrackIndex, since the result carries only the request
     * code. The pending fields are cleared for every request code, including those passed to the
     * base class.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Play gives the service this playlist and starts its current index, or 0 without a playlist.
	 * Previous and next go to the service only while it holds this playlist; otherwise they just
	 * move the selection in the local list and redraw it, without starting playback.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.misadex.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.misadex.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = (RecyclerView.Adapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = (RecyclerView.Adapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the saved
				// mode, with a toast.
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step
				// with a toast.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}
	
    /*
     * Call when the activity is first created.
     */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // Set when a details lookup was in progress at save time; it then makes the playlist load
        // pass an age of 0 instead of one day.
        boolean			restoreTrackInfo = false;
        
        super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio492908_activity_title);

		// The music controls come from a ViewStub; NO_ID lets the inflated view keep the id from
		// the music_controls layout instead of taking the stub's.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are kept in fields so updatePlayPauseButtons can toggle them without looking
		// them up again.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}


		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// setup recycler view to display the list of tracks
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultTitleId == -1) {
			defaultTitleId = AppUtils.getAppNameId(this);
		}

    	// Restores the details-dialog contents, the title text and the refresh-action flags
    	// written by onSaveInstanceState; the keys must match the ones used there.
    	if (savedInstanceState != null) {
			gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restoreTrackInfo = gettingTrackItem != null;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}

		boolean fromNotification = false;
		Intent intent = this.getIntent();
		if (intent != null) {
			// The launching intent can name a track to start and can mark a launch from a
			// notification.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Example: a rotation passes a saved state, so autoPlayOnStart is false and nothing
		// restarts; a first launch without the fromNotification extra sets it to true.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// A load or expansion started earlier is still running, so no new load is started and
		// PlaylistManagerReceiver picks up its result. On a fresh start the expandable flags are
		// computed here, and a running expansion shows the spinner.
		if (Audio492908_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio492908_track_types, R.array.Audio492908_track_files);
				needRefreshAction = playlistExpandable;
            }
			if (Audio492908_PlaylistManager.isExpanding(this)) {
			    startRefreshProgress();
			}
		} else {
			// Expandable lists are loaded from the saved file; all others are built right here
			// from the resource arrays, so playlist is set before the list is first shown.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio492908_track_types, R.array.Audio492908_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 1000 * 60 * 60 * 24 is 86,400,000 ms, one day. An age of 0 is passed while the
				// details dialog is shown or being fetched.
				loadPlaylist(!showingTrackInfo && !restoreTrackInfo? 1000 * 60 * 60 * 24 : 0);
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				// The name and id match those set in expandPlaylist.
				builder.name = "Audio492908/playlist_926935_700909_492908";
				builder = builder.addTracks(this, R.array.Audio492908_track_files, R.array.Audio492908_track_titles, R.array.Audio492908_track_descriptions, R.array.Audio492908_track_types);

				builder.source = Playlist.PlaylistSource.AUTOMATIC;

				builder.shuffleMode = getSavedShuffleMode();
				builder.repeatMode = getSavedRepeatMode();
				builder.id = getClass().getName();

				playlist = builder.build();
				refreshList();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColor take the color from the toolbar theme.
		applyThemeColor(-1);
	}

    /**
     * Sets themeColor from the argument, or for -1 from the toolbar theme's primary color, then
     * derives iconColor as that theme's secondary color with themeColor passed as its second
     * argument, or themeColor itself without a toolbar theme. Playback buttons and the time and
     * title text take themeColor; the shuffle and repeat buttons take iconColor until their
     * indicators recolor them.
     */
    private void applyThemeColor(int themeColor) {

        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }

        iconColor = this.themeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.themeColor);
		}

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.themeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.themeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.themeColor);
        }
    }

    /**
     * The Activity keeps each created dialog until removeDialog, which is why the progress dialog
     * is removed after each lookup. The details dialog keeps its inflated view in trackInfoView,
     * and its OK and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
	{
		Dialog			dialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater	inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog =
                	(new android.support.v7.app.AlertDialog.Builder(this))
                	.setTitle(R.string.audio_context_menu_track_info)
                	.setView(trackInfoView)
                	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
                	}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
				break;
			
			case DIALOG_GETTING_TRACK_INFO:
				{
					ProgressDialog	progress = new ProgressDialog(this);
					
					progress.setMessage(getString(R.string.getting_track_info));
					progress.setIndeterminate(true);
					// Cancelling the progress dialog aborts the lookup and forgets the item, so a
					// later state save does not restart it.
					progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (trackInfoTask != null) {
							    trackInfoTask.cancel(true);
							    trackInfoTask = null;
							    gettingTrackItem = null;
							    removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
					dialog = progress;
				}
				break;

			default:
				dialog = super.onCreateDialog(id);
		}
			
		return dialog;
	}
	
	/**
	 * For the details dialog, each optional section (artist, album, year, stream details and
	 * description) shows its heading, line view and text only when the value is non-empty. For the
	 * progress dialog it starts the lookup that matches the item type.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
			case DIALOG_TRACK_INFO:
				{
					// Nothing is filled unless a lookup result or a restored state has set
					// showingTrackInfo.
					if (!showingTrackInfo || trackInfoView == null) {
						return;
					}

					TextView tv;
					View hv;
					View lv;

					tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						// An empty title shows the track_has_no_title text.
						tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					hv = trackInfoView.findViewById(R.id.artist_heading);
					lv = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (hv != null) hv.setVisibility(View.VISIBLE);
						if (lv != null) lv.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (hv != null) hv.setVisibility(View.GONE);
						if (lv != null) lv.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}

					hv = trackInfoView.findViewById(R.id.album_heading);
					lv = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (hv != null) hv.setVisibility(View.VISIBLE);
						if (lv != null) lv.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (hv != null) hv.setVisibility(View.GONE);
						if (lv != null) lv.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}

					hv = trackInfoView.findViewById(R.id.year_heading);
					lv = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (hv != null) hv.setVisibility(View.VISIBLE);
						if (lv != null) lv.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (hv != null) hv.setVisibility(View.GONE);
						if (lv != null) lv.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}

					hv = trackInfoView.findViewById(R.id.shoutcast_heading);
					lv = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (hv != null) hv.setVisibility(View.VISIBLE);
						if (lv != null) lv.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (hv != null) hv.setVisibility(View.GONE);
						if (lv != null) lv.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}

					hv = trackInfoView.findViewById(R.id.description_heading);
					lv = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (hv != null) hv.setVisibility(View.VISIBLE);
						if (lv != null) lv.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after layout; trackInfoScrollY is 0
								// for a fresh result and the saved offset after recreation.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (hv != null) hv.setVisibility(View.GONE);
						if (lv != null) lv.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
				}
				break;
				
			// Runs each time the progress dialog is shown, including after recreation when
			// gettingTrackItem came back from the bundle. Live streams use UrlMetadataTask unless
			// their url matches lastBadHtml, assets use AssetInfoTask on an asset descriptor, and
			// every other item uses StreamInfoTask; a null item just closes the dialog.
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem item = gettingTrackItem;
				if (item != null) {
					if (item.type.isLiveStream()) {

						if (isNewHtml(item.url)) {
							gettingTrackItem = item;
							UrlMetadataTask.ResultListener processor = new UrlMetadataTask.ResultListener() {
								@Override
								public void onResult(StreamInfo result) {
									// A null result and an empty one both open the dialog with the
									// title only.
									if (result != null && result != StreamInfo.empty()) {
										showTrackInfo(item, result);
									} else {
										showTrackInfo(item, StreamInfo.empty());
									}
								}
								@Override
								public void onError(String html, int code) {
									// Codes -1 and -3 mark this url in lastBadHtml, so the next
									// request for it skips the fetch and shows the title only;
									// other codes leave it unmarked.
									if (code == -3 || code == -1) lastBadHtml = item.url;
								}
							};
							UrlMetadataTask task = new UrlMetadataTask(processor);
							trackInfoTask = task;
							task.execute(new String[]{ item.url });
						} else {
							showTrackInfo(item, StreamInfo.empty());
						}
					} else {
						gettingTrackItem = item;
						final TrackInfoCallback metadataProcessor = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(final TrackInfo result) {
								// The result is handled on the main thread; a null result closes
								// the progress dialog without showing details.
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											if (result != null) {
												showTrackInfo(item, result);
											} else {
												removeDialog(DIALOG_GETTING_TRACK_INFO);
											}
										}
									});
								}
							}
						};
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(metadataProcessor);
							trackInfoTask = task;
							try {
								String filename = item.url;
								// Assets sit under the playlist folder when one is set. Example:
								// folder "audio" and url "one.mp3" open "audio/one.mp3"; a null or
								// empty folder opens "one.mp3".
								String assetFolderName = playlist != null ? playlist.folder : null;
								if (assetFolderName != null && !"".equals(assetFolderName)) {
									filename =  assetFolderName + "/" + filename;
								}
								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
								task.execute(new AssetFileDescriptor[]{ assetFileDescriptor });
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, StreamInfo.empty());
										}
									});
								}
							}
						} else {
							StreamInfoTask task = new StreamInfoTask(metadataProcessor);
							trackInfoTask = task;
							task.execute(new String[]{ item.url });
						}
					}
				} else {
					// With no item there is nothing to fetch, so the dialog is closed through the
					// handler.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;

			default:
				break;
		}
	}
	
    /**
     * Cancels any running lookup and forgets its item and the service reference before the base
     * class tears down.
     */
    @Override
	protected void onDestroy()
	{
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
    	super.onDestroy();
    }
	
	/**
	 * Saves the list position and playback state at every pause.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

    	savePlaybackState();

		configChanging = false;
	}

	@Override
	protected void onResume()
	{
    	super.onResume();
	}
	
	/**
	 * Only expandable playlists react: EXPANDED status rebuilds from the resource arrays, SAVED
	 * reloads the file with a one-day age limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio492908_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}
	
	/*
     * Save UI state changes to the savedInstanceState.
     * This bundle will be passed to onCreate if the process is
     * killed and restarted.
     */
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
    	// An in-progress lookup's item is saved so onPrepareDialog can restart it after
    	// recreation.
    	if (gettingTrackItem != null) {
    		savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
    	}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the details dialog is shown; otherwise no offset is
        // saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	    
	/*
	 * Restore UI state from the savedInstanceState.
	 * This bundle has also been passed to onCreate.
	 */
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
	public Object onRetainCustomNonConfigurationInstance()
    {
    	// Marks a configuration change; onPause clears the flag again.
    	configChanging = true;
	    return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio492908_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Negative indices are ignored; any other index starts that track through playTrack.
	 */
	@Override
	public final void onTrackClick(int index)
	{
		if (index >= 0) {
			playTrack(index);

    		getEventName();
    		getActivityTitleForAnalytics();
		}
	}

	/**
	 * Entry item ids carry the track position and group ids the action, which
	 * onContextItemSelected reads back. Nothing is added for an invalid position, and the ringtone
	 * entry also needs telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Names the activities that can act as this screen's parent, from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		boolean result;

		result = parentChecker.isReachable(this, "material");

		return result;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Reloads the content ad into the same layout used in onCreate.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);
	}

	/**
	 * Binds the audio service unless it is bound or already requested, binds the cache service
	 * every time, and registers whichever of the three receivers is null. onStop mirrors this by
	 * unbinding both and unregistering and nulling the receivers. The controls are refreshed at
	 * the end with whatever service reference is present.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent					intent;

			// The START intent carries player type 0, like the play intents sent elsewhere.
			intent = new Intent("com.misadex.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.misadex.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent("com.misadex.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.misadex.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.misadex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.misadex.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.misadex.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.misadex.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.misadex.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.misadex.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.misadex.Audio492908.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.misadex.Audio492908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.misadex.Audio492908.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.misadex.Audio492908.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.misadex.Audio492908.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		refreshPlaybackUi();
	}



	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
	 * releases the services and receivers, and clears seekBar and trackTitleView so the next
	 * refresh looks them up again and progressUpdater stops rescheduling.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio492908_PlaylistManager.isSaving(this)) {
			savePlaylistToService();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;
		cacheService = null;

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * Looks up and keeps the time view on first use; a missing view makes the call a no-op.
	 */
	private void setCurrentTime(String text)
	{
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTotalTime(String text)
	{
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the title view cannot be found, so the text is still saved
	 * for recreation.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * True when the service holds this playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Shared preferences file holding the shuffle and repeat modes; getSavedShuffleMode and
	 * getSavedRepeatMode read it.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.misadex.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Below API 23 writing system settings needs no runtime grant, so the answer is true.
	 */
	private boolean canWriteSettings()
	{
		boolean			result = true;

		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * False only when the telephony service reports PHONE_TYPE_NONE; a missing TelephonyManager
	 * counts as having telephony.
	 */
	private boolean hasTelephony()
	{
		boolean	result = true;
		TelephonyManager	tm;

		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * The playlist goes through the manager's static setCurrentPlaylist, not the intent, which
	 * carries only the file name; it is set before startService is called.
	 */
	private void savePlaylistToService()
	{
		Intent			intent = new Intent("com.misadex.Audio492908.PlaylistManager.action.SAVE", null, this, Audio492908_PlaylistManager.class);

		intent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", "Audio492908_playlist.json");
		Audio492908_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * With the refresh item available the spinner shows now; otherwise progressWhenReady asks
	 * onCreateOptionsMenu to show it later.
	 */
	private void startRefreshProgress()
	{
		boolean	needProgress = true;

		if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.audio_refresh_progress);
            needProgress = false;
		}
		progressWhenReady = needProgress;
	}

	/**
	 * Removes the spinner and drops any spinner that was waiting for the menu.
	 */
	private void stopRefreshProgress()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressWhenReady = false;
	}

	/**
	 * The current index is set even when the service is not bound. The item is looked up through
	 * the adapter, which must be a PlaylistAdapter; without an adapter, an item or the service,
	 * nothing is sent.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();

		AudioItem item = adapter != null? (AudioItem) ((PlaylistAdapter) adapter).getItem(index) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);

			// The play intent carries only the track index; the playlist was already given to the
			// service directly.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.misadex.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached title view lets the next refreshPlaybackUi overwrite the title
			// with the new now-playing text.
			trackTitleView = null;

			// While unbound, the same play intent is used to bind, and the connection callback
			// refreshes the controls.
			if (!audioBound) {
				audioBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * With no stored value the mode is OFF. valueOf never returns null, so the fallbacks below run
	 * only when no preferences object is available, and an unknown stored name makes valueOf
	 * throw.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAudioPreferences();

		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same as getSavedRepeatMode, with the key "PLAYLIST_MODE" and the default SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPreferences();

		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		int resId;

		switch (soundType) {
			case RingtoneManager.TYPE_NOTIFICATION:     resId = R.string.notification_sound;    break;
			case RingtoneManager.TYPE_RINGTONE:         resId = R.string.ringtone;              break;
			case RingtoneManager.TYPE_ALARM:            resId = R.string.alarm_sound;           break;

			default: throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(resId);
	}

	/**
	 * Finds the seek bar again on each call. While the service holds this playlist, the bar is
	 * enabled, scaled to the track duration and set to its position, the title is refreshed if
	 * needed, and progressUpdater is scheduled during playback. Otherwise every control is reset
	 * to the no-track state and the list is redrawn.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) { 
			if (audioService!= null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The now-playing text replaces the title only when the view is not cached, no
					// status was set, or the placeholder is showing, so other titles such as error
					// messages are not overwritten on every refresh.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String positionText;
					// A position or duration of -1 shows as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTime(positionText);
					int total = audioService.getDuration();
					String totalText = total != -1? TimeFormatter.format(total) : "0:00";
					setTotalTime(totalText);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek, and only while the service still holds this
						// playlist; the time text follows the drag either way.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
        }
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing is true and the service
	 * holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean show = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
	}

	/**
	 * Does nothing until the time view is known; otherwise it stops the blinker and leaves the
	 * text visible, so it does not stay hidden.
	 */
	void stopBlinking()
	{
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The settings screen opens for the package "com.misadex". Declining or cancelling drops the
	 * pending request.
	 */
	private void requestWriteSettingsThenSet(final int requestCode, final int trackIndex)
	{
		// The request is stored before the dialog, since onActivityResult reads it back after the
		// settings screen. OK opens the system write-settings screen with request code 50.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.misadex"));
						startActivityForResult(intent, PERMISSION_WRITE_TO_SETTINGS_REQUEST);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
	/**
	 * Requires external storage in the "mounted" state, a playlist and a valid index. Live streams
	 * are refused, and a ringtone also needs telephony; otherwise SetRingtoneService receives the
	 * item, the playlist folder and the sound type.
	 */
	private void setAsSound(int index, int soundType)
	{
		boolean available = "mounted".equals(Environment.getExternalStorageState());

		if (available) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(index)? playlist.getItem(index) : null;

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// streaming, can't handle this
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra("com.misadex.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.misadex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.misadex.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts a playlist rebuild in the manager service from the four resource arrays, with
	 * SAVE_AFTER_EXPANDING set to true. The playlist built here has no tracks; it hands the saved
	 * modes, name and id to the manager through setCurrentPlaylist. The result arrives as a
	 * PLAYLIST_EXPANDED broadcast, and the spinner starts here.
	 */
	private void expandPlaylist()
	{
		Intent			intent = new Intent("com.misadex.Audio492908.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio492908_PlaylistManager.class);
		Playlist.Builder	builder;

		builder = new Playlist.Builder(this);
		builder.name = "Audio492908/playlist_926935_700909_492908";

		builder.source = Playlist.PlaylistSource.AUTOMATIC;

		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.id = getClass().getName();

		Playlist thePlaylist = builder.build();
		Audio492908_PlaylistManager.setCurrentPlaylist(thePlaylist);
		intent.putExtra("com.misadex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492908_track_files);
		intent.putExtra("com.misadex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492908_track_titles);
		intent.putExtra("com.misadex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio492908_track_descriptions);
		intent.putExtra("com.misadex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492908_track_types);
		intent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", "Audio492908_playlist.json");
		intent.putExtra("com.misadex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshProgress();
	}


	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
	 * to the saved "listIndex". With a playlist and a bound service it runs the pending auto-play,
	 * autoPlayTrack first and then autoPlayOnStart for track 0, and clears autoPlayOnStart after
	 * an attempt. Without the service the flags stay for the audio connection to handle.
	 */
	void refreshList()
	{
		if (recyclerView != null) {
			RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();

			if (adapter == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio492908));
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int trackIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(trackIndex);
				}
			}

			if (playlist != null && audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean sameFiles = playlist.isSamePlaylist(audioService.getPlaylist());
					// Same rule as the audio connection: start only when the service is stopped,
					// or paused on a different playlist.
					boolean autoPlay = audioService.isStopped()
							|| (audioService.isPaused() && !sameFiles);

					if (autoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (autoPlayOnStart) {
					boolean sameFiles = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean autoPlay = audioService.isStopped()
							|| (audioService.isPaused() && !sameFiles);

					if (autoPlay) {
						playTrack(0);
					}
				} else {
					return;
				}
				autoPlayOnStart = false;
			}
		}
	}

	/**
	 * The state is stored in this activity's own preferences file, separate from the shared
	 * "com.misadex.AudioActivity" file that holds the shuffle and repeat modes. With no fully
	 * visible row, 0 is saved.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}

			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();

				if (editor != null) {
					editor.putInt("listIndex", firstVisible);

					if (playlist != null) {
						// The current index is stored as -1 when no track is current.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * A null or empty message shows nothing.
	 */
	private	void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * OK and Cancel both call okListener, which tells them apart by the button id; cancelListener
	 * runs when the dialog is cancelled, such as with back.
	 */
	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(prompt).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * Reconciles each playlist track's cache entry with the files on disk and with the service's
	 * playback in the background, returning whether any entry changed; onPostExecute then redraws
	 * the list. It reads host fields directly, so host must be set before execute, as
	 * cacheConnection does.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio492908 host;

		@Override
		protected final Object doInBackground(Object... params) {
			boolean					result = false;

			final AudioCacheService cacheService = host.cacheService;

			if (host.playlist != null && cacheService != null) {
				// Queued downloads are started only over Wi-Fi.
				boolean networkServiceReliable = NetworkChecker.isWifiConnected();

				if (host.audioService != null) {
					boolean playingThisPlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
					// When the service holds another playlist, same is never decisive: both later
					// checks that use it test playingThisPlaylist first.
					AudioItem currentItem = playingThisPlaylist? host.audioService.getCurrentItem() : AudioItem.empty();

					int count = host.playlist.size();

					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem audioItem = host.playlist.getItem(i);
						boolean same;

						if (audioItem != null) {
							String	fileName = audioItem.url;
							same = audioItem.isSameAs(currentItem);

							if (cacheService.contains(fileName)) {
								CacheItem cacheItem = cacheService.getCacheItem(fileName);

								// An item marked available stays available only while its file is
								// on disk.
								if (cacheItem.available) {
									boolean cacheExists = cacheFileExists(cacheService, cacheItem.fileName);

									if (!cacheExists) {
										cacheService.setAvailable(fileName, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheExists = cacheFileExists(cacheService, cacheItem.fileName);

									if (cacheExists) {
										cacheService.setAvailable(fileName, true);
									} else {
										cacheService.setState(fileName, CacheItem.CacheState.NONE);
									}
									result = true;
								}

								CacheItem.CacheState status = cacheItem.state;

								// Queued tracks are downloaded quietly on Wi-Fi when downloadable
								// and not live; entries marked PLAYING or STREAMING are set to
								// STOPPED unless they are this playlist's current track in the
								// service.
								if (networkServiceReliable && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										// it's an available download, get it
										cacheService.downloadQuietly(audioItem.url);
									}
								} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									if (!playingThisPlaylist || !same) {
										cacheService.setState(fileName, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}

							// The service's current track then gets STREAMING, PLAYING or PAUSED
							// from the service state; a stopped service leaves its entry as it is.
							if (playingThisPlaylist && same) {
								if (host.audioService.isPlaying()) {
									if (host.audioService.isStreaming()) {
										cacheService.setState(fileName, CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setState(fileName, CacheItem.CacheState.PLAYING);
									}
									result = true;
								} else if (host.audioService.isPaused()) {
									cacheService.setState(fileName, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without the service only the disk checks run.
					int count = host.playlist.size();

					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem	audioItem = host.playlist.getItem(i);

						if (audioItem != null) {
							String	fileName = audioItem.url;
							boolean	cacheExists;

							if (cacheService.contains(fileName)) {
								CacheItem cacheItem = cacheService.getCacheItem(fileName);

								if (cacheItem.available) {
									cacheExists = cacheFileExists(cacheService, cacheItem.fileName);

									if (!cacheExists) {
										cacheService.setAvailable(fileName, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									cacheExists = cacheFileExists(cacheService, cacheItem.fileName);

									if (cacheExists) {
										cacheService.setAvailable(fileName, true);
									} else {
										cacheService.setState(fileName, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(result);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Skips the redraw when cancelled or when nothing changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			boolean changed = ((Boolean)result).booleanValue();

			if (!isCancelled() && changed) {
				if (host.recyclerView != null) {
					RecyclerView.Adapter adapter = (RecyclerView.Adapter) host.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Ignores every broadcast while the service holds another playlist. State changes update the
	 * buttons, blinking and title per state and then redraw the list; position changes move the
	 * seek bar, and errors show their message in the title.
	 */
	public class AudioServiceReceiver extends android.content.BroadcastReceiver {
		public AudioServiceReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.misadex.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.misadex.extra.STATE");
				intent.getIntExtra("com.misadex.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name, since valueOf throws otherwise.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateName);

				switch (playerState) {
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					// Stopped resets the position and clears a real title to an empty string, but
					// keeps the no_track placeholder.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}

				RecyclerView.Adapter adapter = (RecyclerView.Adapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.misadex.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.misadex.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.misadex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.misadex.extra.NOW_PLAYING_TEXT");
				// An empty text shows the placeholder; a new text while the service is stopped
				// clears a real title instead of showing it.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.misadex.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.misadex.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.misadex.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
		public AudioCacheServiceReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
		public SetRingtoneReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
            String action = intent.getAction();

			if ("com.misadex.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.misadex.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * LOADED and EXPANDED adopt the manager's current playlist with the saved modes, hand it to
	 * the service and redraw the list; LOADED also saves it back and refreshes the controls.
	 * NOT_LOADED starts an expansion, and EXPANDED or an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
		public PlaylistManagerReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.misadex.Audio492908.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: true when the service has no playlist or
				// holds this one, and the new list is then set on the service again. Example: a
				// service with no playlist yet makes it true, so the loaded list is installed in
				// the service.
				boolean wasPlaying = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio492908_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					// Writes the adopted list back through the manager.
					savePlaylistToService();

					if (wasPlaying) {
						// re-sync playlists before updating UI
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					refreshPlaybackUi();

					// A paused track of this playlist blinks again once the new list is installed.
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.misadex.Audio492908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.misadex.Audio492908.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlaying = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist expandedPlaylist = Audio492908_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					if (wasPlaying) {
						// re-sync playlists before updating UI
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				// The spinner stops even when no expanded playlist was available.
				stopRefreshProgress();
			} else if ("com.misadex.Audio492908.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.misadex.Audio492908.PlaylistManager.broadcast.ERROR".equals(action)) {
				// This local statusText holds the manager's status name and leaves the title field
				// untouched; only ERROR_EXPANDING has an effect here.
				String statusText = intent.getStringExtra("com.misadex.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
					}
				}
			}
		}
	}
}
