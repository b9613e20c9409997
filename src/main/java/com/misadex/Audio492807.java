/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * relays play, pause, seek, shuffle and repeat choices to a bound AudioService, while mirroring
 * that service's state back into the controls. onStart binds the player and cache services and
 * registers local broadcast receivers, and onStop undoes each of these, so the service fields may
 * be null whenever the activity is not started. Loading, expanding and saving the playlist go
 * through Audio492807_PlaylistManager as started-service intents, and their results come back as
 * broadcasts to PlaylistManagerReceiver. Track context menus lead to ringtone setting behind a
 * two-step permission flow, to track info dialogs filled by background tasks, and to cache
 * downloads. After the cache service connects, CacheSyncTask brings the cache states into line
 * with the files on disk.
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

/**
 * Acts as the click listener for the control buttons and as the adapter's track-click and
 * context-menu listener; refreshPlaylistAdapter passes this same object to the PlaylistAdapter
 * constructor three times for those roles.
 */
public class Audio492807 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog branch on them
	 * to build the info dialog or the progress dialog shown while info is fetched.
	 */
	private static final int DIALOG_ID_PODCAST_INFO = 2;
	private static final int DIALOG_ID_GET_PODCAST_INFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * ringtone request that was waiting for that permission.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Filled in playerConnection.onServiceConnected and cleared in onDestroy; almost every use
	 * null-checks it because the bind completes asynchronously after onStart returns.
	 */
	private AudioService audioService;
	/**
	 * True from the connection callback until onServiceDisconnected or onStop; playTrack reads it
	 * to decide whether it must bind again.
	 */
	private boolean serviceBound = false;
	/**
	 * Set in onCreate for a fresh launch that did not come from a notification; asks that track 0
	 * start once both the playlist and the service are available, and is cleared after that first
	 * attempt.
	 */
	private boolean autoPlayPending;
	/**
	 * When 0 or more, names the track to start instead of track 0 and takes priority over
	 * autoPlayPending; -1 means no specific track.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Marks a bind already in flight so onStart does not bind twice, and lets onStop unbind even
	 * when the connection has not arrived yet.
	 */
	private boolean bindRequested = false;
	private int toolbarColor;
	/**
	 * -1 means not fetched yet; onCreate fills it once from AppUtils.getAppNameId and the share
	 * paths pass it back to AppUtils.getAppName.
	 */
	int fallbackColor = -1;
	/**
	 * Ringtone kind waiting for a permission (1 ringtone, 2 notification, 3 alarm); -1 means
	 * nothing is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist position of the track waiting for a permission; cleared to -1 together with
	 * pendingRequestCode once the request ends.
	 */
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private Playlist playlist;
	/**
	 * normalTint and accentTint start with the same value and are replaced by applyThemeColors;
	 * the indicator methods switch between the two to tell an active mode from an inactive one.
	 */
	private int normalTint = -536870913;
	private int accentTint = -536870913;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Last text passed to setTrackTitle; saved across recreation and compared with the no_track
	 * string to decide whether a title may be overwritten or blanked.
	 */
	private String statusText;
	/**
	 * Created along with the activity on its thread, so runnables posted from task callbacks run
	 * on the UI thread where dialogs may be changed.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	// Preferences
	private boolean ringtoneEnabled = true;
	/**
	 * These flags gate the matching context menu entries and their handlers; shareMenuEnabled
	 * keeps or removes the share action in the options menu.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;


	// Closed playlist support
	private boolean playlistExpandable;


	// Audio cache service
	private boolean cacheServiceBound;
	/**
	 * Reference to the bound cache service, or null before connection and after onStop; when it is
	 * null the context menu actions fall back to starting the service with intents.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Started on every cache-service connection and cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheBinding pendingCacheLoad;


	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean configRetaining;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Keeps the refresh action in the options menu; true only for an expandable playlist, and
	 * restored from the bundle on recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a request to show refresh progress made before the menu item existed;
	 * onCreateOptionsMenu replays it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;


	// Track info dialog
	boolean showingTrackInfo;
	/**
	 * Track whose info is being fetched; saved in onSaveInstanceState so a recreated activity
	 * restarts the fetch from onPrepareDialog.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info task; cancelled by the progress dialog's cancel listener and in onDestroy,
	 * and cleared when a result or error arrives.
	 */
	TrackInfoTask infoTask;
	/**
	 * URL of the last live stream whose metadata fetch failed with code -1 or -3; a repeat request
	 * for that same URL shows the dialog with empty stream info instead of fetching again.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	/**
	 * trackInfoScrollY and the text fields below hold what the info dialog shows; keeping them in
	 * fields lets onPrepareDialog refill a dialog that is rebuilt after rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Cached views
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Toggled on each blinkTimer tick so the current-time view alternates between visible and
	 * invisible while paused.
	 */
	private boolean timeVisible = false;

	// Reads the position from the audio service, updates the ui, and keeps polling while playing.
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Ends the loop once the service is gone or onStop has dropped seekBar.
			if (audioService == null || seekBar == null) return;
			// -1 from getPosition is shown as 0:00; any other value moves the bar and is formatted
			// for the time readout.
			int seekPosition = audioService.getPosition();
			if (seekPosition != -1) {
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(TimeFormatter.format(seekPosition));
			}
			else {
				seekBar.setProgress(seekPosition);
				setCurrentTimeText("0:00");
			}
			// Reposts itself every 1000 ms while playing, so a pause or stop ends the loop;
			// refreshPlayerControls starts it again.
			if (audioService.isPlaying()) seekBar.postDelayed(this, 1000);
		}
	};

	// Broadcast Receivers
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Turns service broadcasts into UI updates, but only while the service is on this activity's
	 * playlist, so playback started from another playlist leaves these controls untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Read before the playlist check; the whole receiver returns early when
			// isThisPlaylistActive is false.
			String action = intent.getAction();
			if (!isThisPlaylistActive()) return;
			if ("com.misadex.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.misadex.extra.STATE");
				int playerType = intent.getIntExtra("com.misadex.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the STATE extra is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Before playback begins, shows the pause button, stops the blink and resets
					// the bar and readout to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshPlayerControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					// Resets the bar, shows the play button and stops blinking.
					case Stopped:
						resetSeekDisplay();
						updatePlayPauseButtons(false);
						stopBlinking();
						// Clears the title unless it already reads no_track, so the no-track
						// message survives a stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}
				// Rebinds every row after each state change so the list reflects the new playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.misadex.broadcast.POSITION_CHANGED".equals(action)){
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.misadex.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.misadex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// This local statusText shadows the field; Audio492807.this.statusText below
				// refers to the title currently shown.
				String statusText = intent.getStringExtra("com.misadex.extra.NOW_PLAYING_TEXT");
				// Example: an empty or missing extra shows no_track; a non-empty extra arriving
				// while the service is Stopped and the shown title is not no_track becomes an
				// empty title instead.
				if (statusText == null || statusText.length() == 0) {
					statusText = getString(R.string.no_track);
				}
				else {
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped && Audio492807.this.statusText != null &&
							!Audio492807.this.statusText.equals(getString(R.string.no_track))) {
						statusText = "";
					}
				}
				setTrackTitle(statusText);
			}
			else if ("com.misadex.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.misadex.broadcast.ERROR".equals(action)) {
				// A non-null error message replaces the track title.
				String errorMessage = intent.getStringExtra("com.misadex.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private SetRingtoneReceiver setRingtoneReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.misadex.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.misadex.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// PlaylistManager
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Applies results of playlist manager work: a loaded or expanded playlist replaces the field,
	 * a missing saved playlist triggers expansion, and an expansion error stops the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.misadex.Audio492807.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares the service's playlist
				// with the one being shown; a service with no playlist at all also counts as
				// playing this one.
				boolean audioServiceIsPlayingThisPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes come from preferences and overwrite whatever the loaded object carried, so
				// the user's current choices win.
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				// A null result leaves the current playlist, adapter and controls as they were.
				Playlist loadedPlaylist = Audio492807_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					// Order matters: syncPlaylistFromService moves the service's current track and
					// state into the new playlist before the adapter and indicators read it, and
					// savePlaylist then stores that result.
					syncPlaylistFromService(playlist);
					refreshPlaylistAdapter();
					refreshIndicators();
					savePlaylist();
					// Hands the new object to the service only when it was already on this
					// playlist, restarting from the beginning via resumePosition 0.
					if (audioServiceIsPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					refreshPlayerControls();
					if (audioService != null && isThisPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.misadex.Audio492807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With nothing saved to load, the closed playlist is expanded from resources
				// instead.
				expandPlaylist();
			}
			else if ("com.misadex.Audio492807.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED except that nothing is saved here; the manager
				// saves after expanding because expandPlaylist asks it to.
				boolean audioServiceIsPlayingThisPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio492807_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncPlaylistFromService(playlist);
					refreshPlaylistAdapter();
					refreshIndicators();
					if (audioServiceIsPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// Expansion has finished whether or not a playlist came back, so the progress
				// action is cleared either way.
				stopRefreshProgress();
			}
			else if ("com.misadex.Audio492807.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// No explicit action
			}
			else if ("com.misadex.Audio492807.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.misadex.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// PlaylistStatus.valueOf throws on an unknown name; of the error statuses,
					// only ERROR_EXPANDING changes the UI.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

	private LocalBroadcastManager broadcastManager;

	// Shows the refresh progress on the action item, or defers it until the item exists.
	private void startRefreshProgress() {
		// Before onCreateOptionsMenu has run the item is null, so the request is stored and
		// replayed there.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the action view and any deferred request, so a later menu creation does not show
	 * progress.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	@Override
	protected void onStart() {
		// Runs before this activity binds anything, so the receivers and services below are set up
		// after the base class start.
		super.onStart();

		// Player type comes from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Audio Service
		if (!serviceBound && !bindRequested) {
			// Set before binding so a second onStart, or playTrack, does not bind again while the
			// connection is pending.
			bindRequested = true;
			Intent serviceIntent = new Intent("com.misadex.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.misadex.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service when needed; audioService is filled later by
			// the connection callback, not during this call.
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start and unbound on every stop with no guard, so
		// the two calls must stay paired.
		bindService(new Intent("com.misadex.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection, Context.BIND_AUTO_CREATE);

		// Broadcast Receivers.
		if (audioServiceReceiver == null) {
			// Each receiver is created only while its field is null, and onStop unregisters it and
			// nulls the field, so a start after a stop registers it again.
			IntentFilter filter = new IntentFilter("com.misadex.broadcast.STATE_CHANGED");
			filter.addAction("com.misadex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.misadex.broadcast.POSITION_CHANGED");
			filter.addAction("com.misadex.broadcast.TRACK_CHANGED");
			filter.addAction("com.misadex.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				// broadcastManager comes from onCreate, which runs before onStart.
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.misadex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.misadex.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// PlaylistManager
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.misadex.Audio492807.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.misadex.Audio492807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.misadex.Audio492807.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.misadex.Audio492807.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.misadex.Audio492807.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Syncs the controls with whatever is known now; the player connection syncs them again
		// once the service arrives.
		refreshPlayerControls();
	}

	@Override
	protected void onStop() {
		// Base class stop runs first, then this activity saves and releases what onStart set up.
		super.onStop();

		// Save playlist.
		if (playlistExpandable && !Audio492807_PlaylistManager.isSaving(this)) {
			// Saves an expandable playlist unless the manager is already saving one.
			savePlaylist();
		}

		// Cache SyncTask
		if (cacheTask != null) {
			// cancel(true) may interrupt the background thread; the sync loop also checks
			// isCancelled between items.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Audio Service
		if (serviceBound || bindRequested) {
			// Unbinds even when the connection has not arrived yet, since bindRequested shows a
			// bind was made.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// Pairs with the unconditional bind in onStart.
		unbindService(cacheConnection);
		cacheServiceBound = false;
		// Cleared so context menu actions fall back to starting the cache service with intents.
		audioCacheService = null;

		// Broadcast Receivers
		if (audioServiceReceiver != null) {
			// Each receiver is unregistered and nulled so onStart registers a fresh one.
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Remove cached views.
		trackTitleView = null;
		// trackTitleView and seekBar are dropped so the next lookups find them again;
		// progressRunnable also stops at its next run because seekBar is null.
		seekBar = null;

		// Removes any refresh progress and forgets a deferred progress request.
		stopRefreshProgress();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Base class setup runs first; the layout views looked up below are expected to exist
		// after it.
		super.onCreate(savedInstanceState);

		// Must be set here, before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio492807_activity_title);

		// Restore the UI elements.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// Inflates the control bar into the stub's place; -1 is View.NO_ID, so the inflated root
		// keeps the id from its own layout.
		if (stub != null) {
			// The stub's layout is chosen in code before inflating.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
		// the other buttons are only wired for clicks.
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

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Set up the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip relayout of itself when rows change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Filled once; a value other than -1 is kept.
		if (fallbackColor == -1) fallbackColor = AppUtils.getAppNameId(this);

		boolean showingTrackInfoWhenRotated = false;
		Intent intent;

		// Keys must match those written in onSaveInstanceState, including the spelling
		// LastBad7Html.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A restored lastBadHtml keeps a failed live stream from being fetched again after
			// rotation.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				// The next onPrepareDialog() call starts a new info task for the pending item.
				showingTrackInfoWhenRotated = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The restored title is shown at once so rotation does not flash the no-track text.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Restores the refresh state flags so the rebuilt menu shows the right action and
			// progress.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean autoPlay = false;

		intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack extra from the launch intent, -1 when absent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
			autoPlay = fromNotification;
			intent = null;
		}
		// Example: a fresh launch without fromNotification gives autoPlayPending true; a
		// notification launch or a recreated activity gives false.
		autoPlay = savedInstanceState == null && !autoPlay;
		autoPlayPending = autoPlay;

		// When the manager is idle the playlist is either loaded through it or built here; while
		// it is still loading, the PLAYLIST_LOADED broadcast supplies the playlist later.
		if (!Audio492807_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio492807_track_types, R.array.Audio492807_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours; when the track info dialog is showing or being restored
				// the max age passed is 0 instead.
				loadPlaylist(!(showingTrackInfo || showingTrackInfoWhenRotated) ? 86400000L : 0L);
			}
			else {
				// A non-expandable playlist is built synchronously from four parallel resource
				// arrays of files, titles, descriptions and types.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.name = "Audio492807/playlist_926935_700909_492807";
				builder = builder.addTracks(this, R.array.Audio492807_track_files, R.array.Audio492807_track_titles,
						R.array.Audio492807_track_descriptions, R.array.Audio492807_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				// The id is this class's name, the same value expandPlaylist uses, so both paths
				// build playlists with the same id.
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			// On recreation playlistExpandable and needRefreshAction come from the saved bundle
			// instead.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio492807_track_types, R.array.Audio492807_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Resumes the refresh progress when an expansion started earlier is still running.
			if (Audio492807_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is showing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);

		// Records the display rotation at creation in lastRotation.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take colors from the toolbar theme.
		applyThemeColors(-1);
	}

	// Busy dialog cancelation support.
	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds a dialog the first time its id is shown; later showDialog calls reuse it until
		// removeDialog discards it.
		switch (id) {
			case DIALOG_ID_PODCAST_INFO:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				final View podcastInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				trackInfoView = podcastInfoView;
				android.support.v7.app.AlertDialog.Builder builder =
						new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(podcastInfoView).setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										// OK and cancel both clear showingTrackInfo so the dialog
										// is not reopened after recreation.
										showingTrackInfo = false;
									}
								}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						});
				return builder.create();
			case DIALOG_ID_GET_PODCAST_INFO:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes the dialog, so the
				// next showDialog builds a fresh one.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_ID_GET_PODCAST_INFO);
						}
					}
				});
				return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Runs on every showDialog, including the automatic reshow after recreation, so a restored
	 * progress dialog restarts its fetch here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Base class preparation runs before the fields are filled.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_ID_PODCAST_INFO) {
			// Each section's heading, divider and text are shown when its value is non-empty and
			// set to GONE otherwise, so empty sections take no space.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = null;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title = null;
					// Example: a null or empty title shows the track_has_no_title string.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					}
					else {
						title = getString(R.string.track_has_no_title);
					}
					textView.setText(title);
				}

				View headerView = null;
				View lineDivider = null;
				TextView contentView = null;


				// Artist
				headerView = trackInfoView.findViewById(R.id.artist_heading);
				// Same pattern for artist, and below for album, year, stream status and
				// description.
				lineDivider = trackInfoView.findViewById(R.id.artist_line);
				contentView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineDivider != null) {
						lineDivider.setVisibility(View.VISIBLE);
					}
					if (contentView != null) {
						contentView.setText(trackInfoArtist);
						contentView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineDivider != null) {
						lineDivider.setVisibility(View.GONE);
					}
					if (contentView != null) {
						contentView.setVisibility(View.GONE);
					}
				}


				// Album
				headerView = trackInfoView.findViewById(R.id.album_heading);
				lineDivider = trackInfoView.findViewById(R.id.album_line);
				contentView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineDivider != null) {
						lineDivider.setVisibility(View.VISIBLE);
					}
					if (contentView != null) {
						contentView.setText(trackInfoAlbum);
						contentView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineDivider != null) {
						lineDivider.setVisibility(View.GONE);
					}
					if (contentView != null) {
						contentView.setVisibility(View.GONE);
					}
				}

				// Year
				headerView = trackInfoView.findViewById(R.id.year_heading);
				lineDivider = trackInfoView.findViewById(R.id.year_line);
				contentView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineDivider != null) {
						lineDivider.setVisibility(View.VISIBLE);
					}
					if (contentView != null) {
						contentView.setText(trackInfoYear);
						contentView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineDivider != null) {
						lineDivider.setVisibility(View.GONE);
					}
					if (contentView != null) {
						contentView.setVisibility(View.GONE);
					}
				}

				// Shoutcast info
				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineDivider = trackInfoView.findViewById(R.id.shoutcast_line);
				contentView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineDivider != null) {
						lineDivider.setVisibility(View.VISIBLE);
					}
					if (contentView != null) {
						contentView.setText(trackInfoShoutcast);
						contentView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineDivider != null) {
						lineDivider.setVisibility(View.GONE);
					}
					if (contentView != null) {
						contentView.setVisibility(View.GONE);
					}
				}

				// Description
				headerView = trackInfoView.findViewById(R.id.description_heading);
				lineDivider = trackInfoView.findViewById(R.id.description_line);
				contentView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineDivider != null) {
						lineDivider.setVisibility(View.VISIBLE);
					}
					if (contentView != null) {
						contentView.setText(trackInfoDescription);
						contentView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new text is laid out; scrolling
							// earlier would be clamped to the old content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineDivider != null) {
						lineDivider.setVisibility(View.GONE);
					}
					if (contentView != null) {
						contentView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_ID_GET_PODCAST_INFO) {
			// Copied to a final local because the listeners below run later, after the field may
			// have been cleared.
			final AudioItem pendingItem = pendingTrackItem;
			if (pendingItem != null) {
				// Live streams fetch stream metadata; other tracks read tags from the asset or the
				// stream.
				if (pendingItem.type.isLiveStream()) {
					// A URL equal to lastBadHtml skips the network fetch.
					if (isDifferentFromLastHtml(pendingItem.url)) {
						pendingTrackItem = pendingItem;
						UrlMetadataTask.ResultListener listener = new UrlMetadataTask.ResultListener() {
							@Override
							public void onResult(StreamInfo trackInfo) {
								showTrackInfo(pendingItem, trackInfo);
							}

							@Override
							public void onError(final String message, int code) {
								// Codes -1 and -3 record the URL in lastBadHtml and show no toast;
								// any other code shows a non-empty message as a toast.
								if (code == -3 || code == -1) lastBadHtml = pendingItem.url;
								infoTask = null;
								pendingTrackItem = null;
								// Dialog changes are posted to the handler so they run on the UI
								// thread whatever thread the callback uses.
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											setPodcastInfoFields(pendingItem, null);
											if (code != -1 && code != -3 && message != null && message.length() > 0) {
												showToast(message);
											}
											removeDialog(DIALOG_ID_GET_PODCAST_INFO);
										}
									});
								}
							}
						};
						// The task is stored in infoTask before it starts so cancelling the
						// progress dialog can stop it.
						UrlMetadataTask urlTask = new UrlMetadataTask(listener);
						infoTask = urlTask;
						urlTask.execute(new String[]{pendingItem.url});
					}
					else {
						// Nothing has changed since the last bad response -- just show the dialog.
						showTrackInfo(pendingItem, StreamInfo.empty());
					}
				}
				else {
					pendingTrackItem = pendingItem;
					// Shared by both non-live fetches below; success shows the tags, failure
					// closes the progress dialog after filling the fields without stream info.
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							showTrackInfo(pendingItem, trackInfo);
						}

						public void onError(final String message) {
							infoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										setPodcastInfoFields(pendingItem, null);
										if (message != null && message.length() > 0) {
											showToast(message);
										}
										removeDialog(DIALOG_ID_GET_PODCAST_INFO);
									}
								});
							}
						}
					};
					// Bundled assets are opened by path: folder/name when the playlist has a
					// non-empty folder, else the bare name; folder audio and file a.mp3 give
					// audio/a.mp3.
					if (pendingItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						infoTask = assetTask;
						try {
							String fileName = pendingItem.url;
							String folderName = playlist != null ? playlist.folder : null;
							String path = folderName != null && !"".equals(folderName) ? folderName + "/" + fileName : fileName;
							// openFd throws IOException when the asset cannot be opened as a file
							// descriptor; the catch below closes the progress dialog without a
							// toast.
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException e) {
							// Clears the task and pending item so a rotation does not retry the
							// failed open.
							e.printStackTrace();
							infoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										setPodcastInfoFields(pendingItem, null);
										removeDialog(DIALOG_ID_GET_PODCAST_INFO);
									}
								});
							}
						}
					}
					else {
						// Remote non-live tracks are read from their URL.
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						infoTask = streamTask;
						streamTask.execute(new String[]{pendingItem.url});
					}
				}
			}
			else {
				// With no pending item the progress dialog is closed straight away, as happens
				// when it is reshown after a restore with nothing to fetch.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_ID_GET_PODCAST_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem item;
		// shareMenuEnabled decides between showing share as an action with its icon and removing
		// it from the menu.
		if (shareMenuEnabled) {
			if ((item = menu.findItem(R.id.share)) != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is captured here because start and stop of refresh progress need it; a
		// progress request made earlier is replayed now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class receives the inflater and menu after this activity's items are adjusted.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem modeMenuItem;
		SubMenu modeSubMenu;


		/******** SHUFFLE **********/
		modeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (modeMenuItem != null) {
			modeSubMenu = modeMenuItem.getSubMenu();
			if (modeSubMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the on item.
				int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = modeSubMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}


		/******** REPEAT **********/
		modeMenuItem = menu.findItem(R.id.repeat_mode);
		if (modeMenuItem != null) {
			modeSubMenu = modeMenuItem.getSubMenu();
			if (modeSubMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Defaults to the off item; the switch picks the item for the stored repeat mode.
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
				}
				MenuItem item = modeSubMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;

		switch (itemId) {

			case R.id.stop:
				if (audioService != null) {
					// Stop goes through a started-service intent with the service's own stop
					// action.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			case R.id.share:
				// Share text tries in order: the service's now-playing text plus the URL of a
				// remote track, then the label of the playlist's current track, then a message
				// naming the app.
				String statusText = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						statusText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentTrack = audioService.getCurrentItem();
					// Example: now-playing text T on a remote track with URL U gives the
					// listening_to text for T, a space, then U.
					if (currentTrack != null && currentTrack.isRemote()) {
						if (statusText.length() > 0) {
							statusText += " ";
						}
						statusText += currentTrack.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Used when the service has no track but the local playlist has a current
					// index.
					statusText = buildTrackLabel(playlist.getCurrentItem());
				}
				// Nothing found above falls back to the app name, so the share text is never
				// empty.
				if (statusText.length() == 0) {
					String appName = AppUtils.getAppName(this, fallbackColor);
					statusText = getString(R.string.listening_to, appName);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, statusText);
				startActivity(intent);
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				// Shuffle cases leave handled false, so the item also reaches the base class,
				// whose answer becomes the return value.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.refresh:
				// Saves the list position first, then restarts expansion, which shows the refresh
				// progress.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.goto_current_track:
				// Shows a fixed long toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		// Unhandled items go to the base class; handled ones return true at once.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		}
		else {
			return true;
		}

		return false;
	}

	// Handle context menu.
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The group id tells which context menu action was chosen; the item id is the adapter position.
		int adapterPosition = item.getItemId();
		// A -1 position goes straight to the base class.
		if (adapterPosition != -1) {
			int groupId = item.getGroupId();
			// Groups 1 to 3 enter the permission flow with the group number as request code;
			// onCreateTrackContextMenu adds groups 1, 2, 3, 4 and 6.
			switch (groupId) {
				case 1: // Ringtone
					if (ringtoneEnabled) {
						// With system settings writable only the storage permission remains;
						// otherwise the settings permission is asked first and the storage check
						// resumes in onActivityResult.
						if (canWriteSettings()) {
							requestRingtonePermission(1, adapterPosition);
						}
						else {
							requestWriteSettingsPermission(1, adapterPosition);
						}
					}
					break;
				case 2: // Notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(2, adapterPosition);
						}
						else {
							requestWriteSettingsPermission(2, adapterPosition);
						}
					}
					break;
				case 3: // Alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(3, adapterPosition);
						}
						else {
							requestWriteSettingsPermission(3, adapterPosition);
						}
					}
					break;
				case 4: // Share
					if (shareEnabled) {
						AudioItem track = null;
						String message = null;
						int titleId = 0;
						if (playlist != null) {
							// getItem may give null for the position; that case falls through to
							// the error toast.
							track = playlist.getItem(adapterPosition);
							if (track != null) {
								message = buildTrackLabel(track);
								if (message.length() == 0) {
									String appName = AppUtils.getAppName(this, fallbackColor);
									message = getString(R.string.listening_to, appName);
								}
								Intent intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
								startActivity(intent);
								// This break leaves the switch after starting the share, skipping
								// the error toast below.
								break;
							}
							else {
								titleId = R.string.error_could_not_get_selected_item;
							}
						}
						else {
							titleId = R.string.error_no_playlist;
						}
						// Reached when there is no playlist or no item; titleId names which.
						Toast.makeText(this, titleId, Toast.LENGTH_LONG).show();
					}
					break;
				case 6: // Track info
					if (playlist != null) {
						AudioItem track = playlist.getItem(adapterPosition);
						if (track != null) {
							if (track.type.isLiveStream()) {
								// Storing the item before showDialog lets onPrepareDialog start
								// the matching fetch.
								pendingTrackItem = track;
								showDialog(DIALOG_ID_GET_PODCAST_INFO);
							}
							else {
								pendingTrackItem = track;
								showDialog(DIALOG_ID_GET_PODCAST_INFO);
							}
						}
					}
					break;
				case 11: // Download, then play
					if (playlist != null) {
						AudioItem track = playlist.getItem(adapterPosition);
						// Only downloadable tracks that are not live streams are downloaded.
						if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
							// Each pending intent gets its own request code.
							int requestCode = IdGenerator.nextId();
							// The play intent below is what the cache service fires after the
							// download, so it carries the track index, playlist id, manager
							// prefix, title and a reload intent.
							Playlist currentPlaylist = playlist;
							String title = track.title;
							Intent playIntent = new Intent("com.misadex.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.misadex.extra.TRACK_INDEX", adapterPosition);
							playIntent.putExtra("com.misadex.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.misadex.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.misadex.extra.PLAYLIST_MANAGER_PREFIX",
									Audio492807_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.misadex.extra.TITLE", title);
							}
							// A nested PendingIntent lets the service reload the saved playlist
							// file before playing.
							Intent loadIntent = Audio492807_PlaylistManager.createLoadIntent(this, "Audio492807_playlist.json");
							playIntent.putExtra("com.misadex.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
							// With flags 0, getService returns an existing PendingIntent whose
							// intent matches ignoring extras, so a fresh request code keeps this
							// download's track index from being replaced by an earlier one's.
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingIntent != null) {
								// Uses the bound cache service when present, otherwise starts it
								// with a DOWNLOAD intent carrying the same URL and autoplay intent
								// as extras.
								if (audioCacheService != null) {
									audioCacheService.download(track.url, false, true, pendingIntent);
								}
								else {
									Intent serviceIntent = new Intent("com.misadex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.misadex.extra.FROM_URI", track.url);
									serviceIntent.putExtra("com.misadex.extra.AUTOPLAY", true);
									serviceIntent.putExtra("com.misadex.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(serviceIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
										.show();
							}
						}
					}
					break;
				case 12: // Download without playing
					if (playlist != null) {
						AudioItem track = playlist.getItem(adapterPosition);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
							// Quiet download with no playback; the unbound path sends AUTOPLAY
							// false.
							if (audioCacheService != null) {
								audioCacheService.downloadQuietly(track.url);
							}
							else {
								Intent serviceIntent = new Intent("com.misadex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.misadex.extra.FROM_URI", track.url);
								serviceIntent.putExtra("com.misadex.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
					break;
				case 13: // Cancel download
					// Cancelling needs the bound service; without it nothing happens.
					if (playlist != null && audioCacheService != null) {
						AudioItem track = playlist.getItem(adapterPosition);
						if (track != null) {
							audioCacheService.cancelDownload(track.url);
						}
					}
					break;
				// Groups 14 and 15 both play the row.
				case 14:
				case 15: // Play
					playTrack(adapterPosition);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16: // Pause
					// Pause acts only when the row is the current track of the playlist the
					// service is on.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition)) {
						// Clears resume and auto-resume before pausing.
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					break;
				case 17: // Stop
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					break;
				case 18: // Reset position
					// Reset needs the player service and a playlist even when only the cache
					// progress changes.
					if (audioService != null && playlist != null) {
						boolean reset = false;
						// Example: resetting the current row seeks the player to 0 and zeroes its
						// stored progress; any other row only zeroes stored progress, and that
						// needs the cache service.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition)) {
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress2(playlist.getUrl(adapterPosition), 0);
							}
							reset = true;
						}
						else if (audioCacheService != null) {
							// Another row's stored progress is zeroed through the cache service.
							audioCacheService.setProgress2(playlist.getUrl(adapterPosition), 0);
							reset = true;
						}
						if (reset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19: // Delete
					if (playlist != null) {
						AudioItem track = playlist.getItem(adapterPosition);
						if (track != null) {
							// Deletes through the bound service or with a DELETE intent.
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(track.url);
							}
							else {
								Intent serviceIntent = new Intent("com.misadex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.misadex.extra.FROM_URI", track.url);
								startService(serviceIntent);
							}
						}
					}
					break;
				default:
					// Unknown groups are left to the base class.
					return super.onContextItemSelected(item);
			}
			// Every handled group reports the selection as consumed.
			return true;
		}
		else {
			// Positions of -1 are left to the base class.
			return super.onContextItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		// Base class pause runs first; the list position and playback state are then saved.
		super.onPause();

		// Save the playback state.
		savePlaybackState();

		// Reset here so the flag set in onRetainCustomNonConfigurationInstance does not outlast
		// the next pause.
		configRetaining = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		View v = null;

		// Saved only while a fetch is pending, so a restore restarts only an unfinished fetch.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise the last
		// stored value is written.
		if (showingTrackInfo && trackInfoView != null) {
			v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining state; onPause clears it.
		configRetaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Request codes 1 to 3 map to ringtone, notification and alarm; a denied or cancelled
			// request does nothing because the result arrays are empty or not granted.
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// Pending state is cleared for every request code, including codes passed to the base
		// class.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings request code is handled here; the base class still receives
		// every result.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			// Writability is checked again because the settings screen's result code is not read.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				// Without the permission the pending ringtone request is dropped.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists refresh on restart.
		if (playlistExpandable) {
			AdHelper.refresh();
			// EXPANDED re-expands from resources, SAVED reloads the stored copy if it is under a
			// day old, and other statuses do nothing.
			PlaylistStatus status = Audio492807_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio492807_activity_title);
	}

	private static String getEventName() {
		// Returns audio_event, the lowercased prefix followed by the suffix.
		return "Audio".toLowerCase() + "_event";
	}


	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int fallbackColor) {
		// A -1 swatch leaves the control bar background as it was.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
			if (container != null) {
				container.setBackgroundColor(toolbarColor);
			}
		}
		// The fallbackColor parameter shadows the field; it becomes the tint, and -1 again means
		// theme colors.
		applyThemeColors(fallbackColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Loads the content ad again into the same layout used in onCreate.
		AdHelper.loadContentAd(this, contentAdLayout);
	}

	@Override
	public void onClick(View titick) {
		// A null view is ignored.
		if (titick == null) return;
		int titickId = titick.getId();

		// Play hands this playlist to the service and asks it to play the current index, or 0 when
		// there is no playlist.
		if (titickId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.misadex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.misadex.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (titickId == R.id.pause) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (titickId == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (titickId == R.id.prev) {
			// When the service is on this playlist, prev goes through the service; otherwise only
			// the local cursor moves and rows are rebound, with no playback.
			if (isThisPlaylistActive()) {
				Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (titickId == R.id.next) {
			// Next follows the same split as prev, with MANUAL given as the advance reason for the
			// local move.
			if (isThisPlaylistActive()) {
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (titickId == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new mode.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				String message = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(shuffleMode, message);
			}
		}
		else if (titickId == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			String message = null;
			Playlist.RepeatMode newRepeatMode = null;
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (mode) {
				case OFF:
					newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
					break;
				case ONE_TRACK:
					newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					break;
				case ALL_TRACKS:
					newRepeatMode = Playlist.RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					break;
			}
			if (newRepeatMode != null) {
				setRepeatMode(newRepeatMode, message);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Stops a running info fetch so its callbacks do not reach a destroyed activity's dialogs.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		// Drops the pending item and service reference before the base class finishes destroying.
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	// ***************************************************************************************
	// Private helpers.
	// ***************************************************************************************

	// --- builds the "listening to" text for a track ---
	private String buildTrackLabel(AudioItem trackItem) {
		// Example: title Song with album A and artist B on a local track gives Song (A, B); a
		// remote track adds a space and its URL; an empty title uses the URL alone, and the result
		// goes into the listening_to text.
		String trackTitle = "";
		if (trackItem != null) {
			String baseTitle = trackItem.title;
			if (baseTitle != null && baseTitle.length() > 0) {
				String album = trackItem.album;
				String artist = trackItem.artist;
				String shoutcast = trackItem.shoutcast;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
				if (hasAlbum || hasArtist || hasShoutcast) {
					// The parentheses list album, artist and the stream field in that order,
					// separated by commas, skipping empty ones.
					trackTitle = baseTitle + " (";
					if (hasAlbum) {
						trackTitle += album;
						if (hasArtist) {
							trackTitle += ", " + artist;
						}
						if (hasShoutcast) {
							trackTitle += ", " + shoutcast;
						}
					}
					else if (hasArtist) {
						trackTitle += artist;
						if (hasShoutcast) {
							trackTitle += ", " + shoutcast;
						}
					}
					else if (hasShoutcast) {
						trackTitle += shoutcast;
					}
					trackTitle += ")";
				}
				else {
					trackTitle = baseTitle;
				}
				// Remote tracks append their URL after a space.
				if (trackItem.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += trackItem.url;
				}
			}
			else if (trackItem.url != null && trackItem.url.length() > 0) {
				// With no title, the URL is the label; with neither, the label is empty.
				trackTitle = trackItem.url;
			}
		}
		// The built label is placed into the listening_to format string.
		return getString(R.string.listening_to, trackTitle);
	}

	// --- fills the track info dialog fields from the item and its stream info ---
	private void setPodcastInfoFields(final AudioItem item, final StreamInfo streamInfo) {
		// System line separator joins the lines of the title and status text.
		String newline = System.getProperty("line.separator");
		// Compared by reference with the object StreamInfo.empty() returns; null and that object
		// both give only the item title and an empty status.
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			trackInfoTitle = item.title;
			// Example: item title Radio and song title Tune give Radio, two line separators, then
			// Tune.
			if (streamInfo.getSongTitle().length() > 0) {
				trackInfoTitle += newline + newline + streamInfo.getSongTitle();
			}
			// Any nonzero online value counts as online.
			String onOffStatus = getString(streamInfo.online != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline);
			// Builds five lines: online status, current and unique listeners, peak listeners, max
			// listeners and bitrate.
			trackInfoShoutcast = onOffStatus
					+ newline
					+ getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
					+ newline
					+ getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
					+ newline
					+ getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
					+ newline
					+ getString(R.string.metadata_bitrate, streamInfo.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Stream info has no artist, album or year, so those sections are hidden by being empty.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		// The description comes from the item in both branches.
		trackInfoDescription = item.description;
	}

	// --- replaces the progress dialog with the track info dialog ---
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// Task and pending item are cleared first so a rotation from here on does not restart the
		// fetch.
		infoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_ID_GET_PODCAST_INFO);
					setPodcastInfoFields(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_ID_PODCAST_INFO);
					// Compares the item URL with lastBadHtml after the dialog is shown.
					isDifferentFromLastHtml(item.url);
				}
			});
		}
	}

	/** Shows a file's tags under the item's title; a null result shows the title alone. */
	void showTrackInfo(final AudioItem item, final TrackInfo tags) {
		// Same clearing as the stream variant; the dialog swap below runs on the handler.
		infoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_ID_GET_PODCAST_INFO);
					trackInfoTitle = item.title;
					// Null tags leave artist, album and year empty so their sections are hidden.
					trackInfoArtist = tags != null ? tags.artist : "";
					trackInfoAlbum = tags != null ? tags.album : "";
					trackInfoYear = tags != null ? tags.year : "";
					trackInfoShoutcast = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_ID_PODCAST_INFO);
				}
			});
		}
	}

	private boolean isDifferentFromLastHtml(String uri) {
		// True for a non-null URL other than lastBadHtml; a null URL counts as unchanged and skips
		// the fetch.
		return uri != null && !uri.equals(lastBadHtml);
	}

	// ***************************************************************************************
	//	Playlist loader. Starts the playlist manager service to load the saved playlist.
	// ***************************************************************************************

	private void loadPlaylist(final long maxAgeMillis) {

		// Starts the manager with a LOAD action; the result arrives as PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.misadex.Audio492807.PlaylistManager.action.LOAD", null, this, Audio492807_PlaylistManager.class);

		intent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", "Audio492807_playlist.json");
		// maxAgeMillis goes under the MAX_AGE_MILLISECS extra; callers pass one day or 0.
		intent.putExtra("com.misadex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);


		startService(intent);
	}

	// ***************************************************************************************
	//	Playlist expander. Starts the playlist manager service to expand the closed playlist into a full playlist.
	// ***************************************************************************************

	private void expandPlaylist() {
		// Uses the application context for the service intent.
		Intent intent = new Intent("com.misadex.Audio492807.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio492807_PlaylistManager.class);

		// An empty playlist carrying the name, source, current modes and id is the template the
		// manager fills.
		Playlist.Builder builder = new Playlist.Builder(this);

		builder.name = "Audio492807/playlist_926935_700909_492807";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();

		// The template goes through the manager's static setter rather than the intent.
		Audio492807_PlaylistManager.setPendingPlaylist(builder.build());

		intent.putExtra("com.misadex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492807_track_files);
		intent.putExtra("com.misadex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492807_track_titles);
		intent.putExtra("com.misadex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio492807_track_descriptions);
		intent.putExtra("com.misadex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492807_track_types);
		intent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", "Audio492807_playlist.json");
		// The resource ids tell the manager where the tracks are, and SAVE_AFTER_EXPANDING asks it
		// to store the result in the same file loadPlaylist reads.
		intent.putExtra("com.misadex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// Progress shows until PLAYLIST_EXPANDED or an expanding error arrives.
		startRefreshProgress();
	}


	// update the adapter, restore scroll and start any pending auto play
	void refreshPlaylistAdapter() {
		// Returns before onCreate has set recyclerView.
		if (recyclerView == null) return;
		// The first call creates the adapter; later calls give the existing adapter the current
		// playlist.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio492807);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// listIndex is written by savePlaybackState; 0 when absent.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Auto play needs both a playlist and the service; whichever of this method and
		// playerConnection sees both first plays and clears the flags.
		if (playlist != null && audioService != null) {
			boolean startTrack = false;
			boolean serviceIsPlayingThisPlaylist = false;
			// A specific track wins over the general pending flag.
			if (autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				serviceIsPlayingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
				// Starts only when the service is stopped, or paused on another playlist;
				// autoPlayTrack 3 with a stopped service plays track 3, while a service paused on
				// this playlist keeps its position.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !serviceIsPlayingThisPlaylist)) {
					startTrack = true;
				}
			}
			else if (autoPlayPending) {
				Playlist servicePlaylist = audioService.getPlaylist();
				serviceIsPlayingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() ||
						(audioService.isPaused() && !serviceIsPlayingThisPlaylist)) {
					startTrack = true;
				}
			}
			else {
				// With neither request set there is nothing to clear.
				return;
			}
			if (startTrack) {
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
				}
				else {
					playTrack(0);
				}
			}
			// Cleared even when nothing started, so the request is tried once.
			autoPlayTrack = -1;
			autoPlayPending = false;
		}
	}

	// --- gets shared prefs ---
	private SharedPreferences getPrefs() {
		// Holds the shuffle and repeat modes; the list position uses getPreferences instead.
		return getSharedPreferences("com.misadex.AudioActivity", Context.MODE_PRIVATE);
	}

	// --- gets playlist's repeat mode ---
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode value = null;
		if (prefs != null) {
			// A missing key defaults to OFF.
			String valueString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// An unknown stored name makes valueOf throw IllegalArgumentException.
			value = Playlist.RepeatMode.valueOf(valueString);
		}
		// The fallback runs only when getPrefs returns null.
		if (value == null) {
			if (playlist != null) {
				value = playlist.repeatMode;
			}
			else if (audioService != null) {
				value = audioService.getRepeatMode();
			}
			else {
				value = Playlist.RepeatMode.OFF;
			}
		}
		return value;
	}

	// --- gets playlist's shuffle mode ---
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode value = null;
		if (prefs != null) {
			String valueString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			value = Playlist.ShuffleMode.valueOf(valueString);
		}
		if (value == null) {
			if (playlist != null) {
				value = playlist.shuffleMode;
			}
			else if (audioService != null) {
				value = audioService.getShuffleMode();
			}
			else {
				value = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return value;
	}

	// --- saves the list position and playback state ---
	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1 when no row is fully visible, stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// Player state and current track are stored alongside the position when a
						// playlist exists.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously before returning.
					editor.commit();
				}
			}
		}
	}

	// --- tell the player service to play a track ---
	private void playTrack(int index) {
		if (playlist != null) {
			// Moves the local cursor even when no play request follows.
			playlist.setCurrentIndex(index);
		}
		// The track is looked up through the adapter; no track or no service means nothing is
		// sent.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = null;
		if (adapter != null) {
			track = (AudioItem) adapter.getItem(index);
		}
		// The service gets this playlist and a fresh start before the play intent is sent.
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.misadex.extra.TRACK_INDEX", index);
			startService(serviceIntent);
			// Dropping trackTitleView makes refreshPlayerControls replace the title with the
			// service's now-playing text.
			trackTitleView = null;
			// When not bound, binds with the same play intent and the connection refreshes the
			// controls; when bound, refreshes at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlayerControls();
			}
		}
	}

	// --- open dialog to handle write settings permission ---
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		// Stored first so onActivityResult can resume the request after the settings screen.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// The dialog's buttons and cancel decide whether the settings screen opens or the request
		// is dropped.
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// -1 and -2 are the DialogInterface values for the positive and
							// negative buttons.
							case -1:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.misadex"));
								// The result comes back to onActivityResult under
								// REQUEST_CODE_WRITE_SETTINGS.
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								break;
							// Negative and any other button both drop the pending request.
							case -2:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	// --- shows a message, reusing a single toast ---
	private void showToast(String message) {
		// Null or empty messages are ignored.
		if (message != null && message.length() > 0) {
			// One Toast is reused so quick repeats replace its text instead of queueing new
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Devices without a phone cannot use a ringtone.
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// without.
		boolean value = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return value;
	}

	// --- check if the app may change system settings ---
	private boolean canWriteSettings() {
		// Before API 23 there is no runtime check, so the setting is treated as writable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	// --- change colors to match the theme ---

	private void applyThemeColors(int color) {
		// -1 takes the primary color of the toolbar theme; if that theme id is 0, normalTint keeps
		// its earlier value.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				normalTint = color;
			}
		}
		else {
			normalTint = color;
		}
		// accentTint defaults to normalTint and takes the theme's secondary color when a toolbar
		// theme exists.
		accentTint = normalTint;

		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			// normalTint is passed as the default for the secondary color lookup.
			accentTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), normalTint);
		}

		// Play, pause, prev, next and the time texts get normalTint.
		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(normalTint);
		}
		tv = (TextView) findViewById(R.id.time_current);

		if (tv != null) {
			tv.setTextColor(normalTint);
		}

		ImageView iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.next);

		if (iv != null) {
			iv.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			// The mode indicators start with accentTint; the update methods retint them per mode.
			iv.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(normalTint);
		}
	}

	// --- set ringtone. ---
	private void setRingtoneFromTrack(int trackIndex, int type) {
		String errorMessage = null;
		int duration = Toast.LENGTH_LONG;
		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// telephony for ringtones; the first failure becomes a long toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (track != null) {
					// Live streams cannot be set; the message names the ringtone kind.
					if (track.type.isLiveStream()) {
						errorMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
					}
					else {
						// Devices without telephony may still set notification and alarm sounds.
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
						}
						else {
							// The service receives the track, the playlist folder and the ringtone
							// type; its results come back as SetRingtoneService broadcasts.
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.misadex.SetRingtoneService.AUDIO_ITEM", track);
							serviceIntent.putExtra("com.misadex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.misadex.SetRingtoneService.RINGTONE_TYPE", type);
							startService(serviceIntent);
						}
					}
				}
				else {
					errorMessage = getString(R.string.error_could_not_get_selected_item);
				}
			}
			else {
				errorMessage = getString(R.string.error_no_playlist);
			}
		}
		else {
			errorMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
		}
		// Nothing is shown when the service was started.
		if (errorMessage != null) {
			Toast.makeText(this, errorMessage, duration).show();
		}
	}

	// --- get ringtone string for toasts: "ringtone", "notification" or "alarm" ---

	private String getRingtoneTypeName(int type) {
		int stringId = 0;
		// Maps the three RingtoneManager types to their names.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				// Any other type throws, which callers avoid by passing only the three constants.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	// --- set the title of the current track ---
	private void setTrackTitle(String title) {
		// Stores the text even when no title view exists, so later checks compare against it.
		statusText = title;
		// Looks the view up once and reuses it until onStop or playTrack drops it.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	// --- set current time ---
	private void setCurrentTimeText(String text) {
		// Lazily finds and caches the current time view.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	// --- set total time ---
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	// --- reset seekbar ---
	private void resetSeekDisplay() {
		// Finds the bar when onStop has dropped it.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	// --- handle player play / pause buttons ---
	private void updatePlayPauseButtons(boolean playing) {
		// Shows pause only when playing is requested and the service is on this playlist;
		// otherwise play shows.
		if (playing && isThisPlaylistActive()) {
			playing = true;
		}
		else {
			playing = false;
		}

		// Play and pause are shown one at a time, each GONE while the other shows.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Check to see if the file associated with this track is cached.

	private static boolean isFileCached(AudioCacheService audioCacheService, String uriString) {
		// A null service or empty name gives false.
		if (audioCacheService != null) {
			if (uriString != null && uriString.length() > 0) {
				// Resolves the name through the cache service's getFilePath and checks that the
				// file exists.
				File cachedFile = new File(audioCacheService.getFilePath(uriString));
				return cachedFile.exists();
			}
		}
		return false;
	}

	// ***************************************************************************************
	// Player service connection.
	// ***************************************************************************************

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			// The binder exposes the service through serviceRef.
			ServiceBinder playerBinder = (ServiceBinder) binder;
			audioService = (AudioService) playerBinder.serviceRef.get();
			serviceBound = true;

			// Syncs the controls as soon as the service is known.
			refreshPlayerControls();

			// A paused service on this playlist starts the blinking time readout.
			if (audioService != null && isThisPlaylistActive()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service without tracks adopts this playlist; a service on the same playlist
				// supplies its own object, so activity, adapter and service share one instance.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				}
				else {
					// A service on another playlist keeps it, and this screen keeps its own.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// Same auto play rule as refreshPlaylistAdapter, using the playlist the service
				// held before this method changed anything.
				if (autoPlayTrack >= 0 || autoPlayPending) {
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist))) {
						playTrack(autoPlayTrack >= 0 ? autoPlayTrack : 0);
					}
					// Cleared whether or not a track started.
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
			}

			// Indicators reflect the stored modes once the service is known.
			refreshIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	// ****************************************************************************************
	// Cache service connection.
	// ****************************************************************************************

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
			final ServiceBinder cacheBinder = (ServiceBinder) binder;
			// serviceRef yields the cache service; later calls here assume it is not null.
			audioCacheService = (AudioCacheService) cacheBinder.serviceRef.get();
			cacheServiceBound = true;

			// Switches to one cache data file and loads this playlist's file before the sync task
			// reads the states.
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.load("Audio492807_cache.dat");
			// A new task is made per connection; onStop cancels it.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio492807.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(final ComponentName componentName) {
			// The bound flag and any pending cache load are dropped; audioCacheService itself is
			// cleared in onStop.
			cacheServiceBound = false;
			pendingCacheLoad = null;
		}
	};

	// ***************************************************************************************
	// Utility methods.
	// ***************************************************************************************

	// --- true when the audio service is working on this activity's playlist ---
	private boolean isThisPlaylistActive() {
		// Compared with isSamePlaylist, so the service may hold a different object for the same
		// playlist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// --- blinks the time readout while paused ---
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			// Does nothing until setCurrentTimeText has found and cached the view.
			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Flips after each tick so the next tick shows the opposite state.
				timeVisible = !timeVisible;
			}
		}
	});

	private void startBlinking() {
		// Started on pause and state changes to Paused.
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	void stopBlinking() {
		// Stopping also forces the time visible so it is not left hidden mid-blink.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// --- update player info panel state ---
	private void refreshIndicators() {
		// Both indicators read the stored modes from preferences.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	// Update shuffle indicator
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		// A missing indicator is skipped.
		if (indicator != null) {
			// SHUFFLE tints with normalTint without changing the image; other modes set the
			// shuffle icon and accentTint.
			switch (shuffleMode) {
				case SHUFFLE:
					indicator.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// Update repeat indicator
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			// OFF uses accentTint, ONE_TRACK swaps to the repeat-one icon, and ONE_TRACK and
			// ALL_TRACKS finish with normalTint.
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// --- set shuffle mode ---
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// The local playlist takes the mode and is shuffled when it becomes SHUFFLE.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service's playlist is updated too, which may be the same object as the local one.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service playlist is shuffled again only when hasSameOrder reports its order
				// differs from the local playlist.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		// Indicator and preference change even when there is no playlist.
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under PLAYLIST_MODE, the key getShuffleMode reads.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// --- set playlist's repeat mode. ---
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service and the local playlist each receive the mode, then the indicator and
		// preference follow.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		// Stored under REPEAT_MODE, the key getRepeatMode reads.
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// --- syncs the seekbar, times, title and buttons with the audio service ---
	private void refreshPlayerControls() {
		// The bar is looked up on every call, which also restores it after onStop dropped it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Without an active service on this playlist every control resets to zero, no_track
			// and the play button.
			if (audioService == null || !isThisPlaylistActive()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				seekBar.setEnabled(true);
				// With a track, the bar's max is the service duration and the title, position and
				// total time follow.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no view is cached, no title is set, or it
					// reads no_track, so a shown error message is kept.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					// -1 position or duration shows 0:00.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Starts the one-second progress loop while playing.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// A new listener on each call; only user drags seek, and only while this playlist
				// is active.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekbar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekbar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
						// Programmatic updates from the progress loop are ignored because fromUser
						// is false.
						if (fromUser && audioService != null) {
							if (isThisPlaylistActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				// Buttons follow the service's playing state.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	// --- saves the playlist through the playlist manager ---

	private void savePlaylist() {
		// Results arrive as PLAYLIST_SAVED or ERROR broadcasts.
		Intent intent = new Intent("com.misadex.Audio492807.PlaylistManager.action.SAVE", null, this, Audio492807_PlaylistManager.class);
		intent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", "Audio492807_playlist.json");
		// The playlist goes through the manager's static setter rather than the intent.
		Audio492807_PlaylistManager.setPendingPlaylist(playlist);
		startService(intent);
	}

	// --- carries the service's current track and state over to a newly loaded playlist ---

	private void syncPlaylistFromService(final Playlist newPlaylist) {
		// Does nothing without a service or a new playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service holds the exact object being replaced, index matching is
				// skipped but state and the new playlist still move over.
				if (!servicePlaylist.isSameInstance((Object) playlist)) {
					// A service on a different playlist is left alone; the return also skips
					// setPlaylist.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int newActiveTrackIndex = -1;
					int activeTrackIndex = servicePlaylist.getCurrentIndex();
					// Example: a service index 4 whose item matches the current item carries over
					// as 4; otherwise the current item is found by equality, then by URL.
					if (activeTrackIndex == -1 ||
							!AudioItem.same(servicePlaylist.getItem(activeTrackIndex), audioService.getCurrentItem())) {
						AudioItem activeTrack = audioService.getCurrentItem();
						if (activeTrack != null) {
							newActiveTrackIndex = newPlaylist.indexOf(activeTrack);
							if (newActiveTrackIndex == -1) {
								newActiveTrackIndex = newPlaylist.indexOfUrl(activeTrack.url);
							}
						}
					}
					else {
						newActiveTrackIndex = activeTrackIndex;
					}
					// An index not found stays -1 and leaves the new playlist's index unchanged.
					if (newPlaylist.isValidIndex(newActiveTrackIndex)) {
						newPlaylist.setCurrentIndex(newActiveTrackIndex);
					}
				}
				// The new playlist takes the service's playback state.
				newPlaylist.playerState = audioService.getState();
			}
			// The service receives the new playlist and a fresh start position.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	// --- builds the context menu for a track ---

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int adapterPosition) {
		AudioItem track = null;
		// Builds nothing for an invalid position or a missing playlist.
		if (playlist != null && playlist.isValidIndex(adapterPosition)) {
			track = playlist.getItem(adapterPosition);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				// Each item id is the adapter position, which onContextItemSelected reads back.
				menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs telephony as well as the flag.
			if (ringtoneEnabled && hasTelephony()) { // No ringtone option on devices without a phone
				menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// --- handle the storage permission check ---
	private void requestRingtonePermission(final int requestCode, final int trackIndex) {
		// Stored first so the permission result or dialog can resume or clear it.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Without the storage permission, a rationale dialog or a direct request comes first; with
		// it, the ringtone is set at once.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the dialog's OK starts the permission request with the
			// stored code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case -1:
										ActivityCompat.requestPermissions(Audio492807.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case -2:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else {
				// The request code 1 to 3 returns in onRequestPermissionsResult to pick the
				// ringtone type.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// Request codes map to ringtone, notification and alarm types.
			switch (requestCode) {
				case 1:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cleared after the direct path since no callback follows.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	// Dialog asking the user for a permission; the same handler serves both buttons.
	private void showPermissionDialog(String message, DialogInterface.OnClickListener handler,
									  DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener, which tells them apart by the button value; cancel by
		// back goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelListener).create().show();
	}

	// Brings the cache state of each playlist item in line with the files and the player state.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by the cache connection right after construction; the background work reads the
		 * activity's playlist and service fields through it.
		 */
		Audio492807 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Snapshots of the fields taken when the task starts.
			Playlist currentPlaylist = activity.playlist;
			AudioCacheService cacheService = activity.audioCacheService;
			AudioService playerService = activity.audioService;
			boolean changed = false;
			if (currentPlaylist != null && cacheService != null) {
				// Queued downloads start only with Wi-Fi connected.
				boolean canDownload = NetworkChecker.isWifiConnected();
				if (playerService != null) {
					// Player states are applied only to items of the playlist the player is on.
					boolean isThisPlaylist = currentPlaylist.isSamePlaylist(playerService.getPlaylist());
					// For another playlist the current item is AudioItem.empty(), and isCurrent is
					// decided against that.
					AudioItem currentItem = isThisPlaylist ? playerService.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					changed = false;
					// The loop stops early once the task is cancelled.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = currentPlaylist.getItem(i);
						if (track != null) {
							String uri = track.url;
							boolean isCurrent = track.isSameAs(currentItem);
							// With the player bound, a downloaded flag whose file is gone is
							// cleared. A DOWNLOADED state without the flag gets the flag when the
							// file is there and otherwise goes to NONE.
							if (cacheService.contains(uri)) {
								// The stored cache entry for the URL gives its available flag,
								// state and file name.
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								// An available flag whose file is missing is cleared.
								if (cacheItem.available) {
									if (!isFileCached(cacheService, cacheItem.fileName)) {
										cacheService.setAvailable(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (isFileCached(cacheService, cacheItem.fileName)) {
										cacheService.setAvailable(uri, true);
									}
									else {
										cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// The state read before any update decides downloading and
								// stopping below.
								CacheItem.CacheState state = cacheItem.state;
								// QUEUED items download quietly when Wi-Fi is connected and the
								// track is downloadable and not a live stream.
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										cacheService.downloadQuietly(track.url);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isThisPlaylist || !isCurrent)) {
									// A PLAYING or STREAMING state on a track that is not current
									// becomes STOPPED.
									cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track gets STREAMING, PLAYING or PAUSED from the player;
							// a stopped player leaves it unchanged.
							if (isThisPlaylist && isCurrent) {
								CacheItem.CacheState newState;
								if (playerService.isPlaying()) {
									if (playerService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									}
									else {
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									// Neither playing nor paused means stopped, so the track is
									// skipped.
									if (!playerService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								cacheService.setState(uri, newState);
								changed = true;
							}
						}
					}
				}
				else {
					// Without the player, only the available flag and the DOWNLOADED state are
					// checked.
					int count = currentPlaylist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = currentPlaylist.getItem(i);
						if (track != null) {
							String uri = track.url;
							if (cacheService.contains(uri)) {
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								// An available item with its file present needs no change.
								if (cacheItem.available) {
									if (isFileCached(cacheService, cacheItem.fileName)) {
										continue;
									}
									cacheService.setAvailable(uri, false);
								}
								else {
									// Only DOWNLOADED items without the flag are updated.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (isFileCached(cacheService, cacheItem.fileName)) {
										cacheService.setAvailable(uri, true);
									}
									else {
										cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Reports whether any cache state changed.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The Boolean from doInBackground.
			Boolean changed = (Boolean) result;
			// Rows are rebound only when something changed, the task was not cancelled and the
			// list still exists.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
