/*
 * An Android screen that lists an audio playlist in a RecyclerView, with play, pause, previous,
 * next, shuffle, repeat and seek controls. The list is built either straight from resource arrays
 * or by the Audio492836_PlaylistManager service, which loads, expands and saves it and answers
 * through local broadcasts. In onStart the activity binds to AudioService for playback and to
 * AudioCacheService for downloads, and it unbinds both in onStop. Each new playlist is handed to
 * the player through adoptPlaylist, and CacheSyncTask then brings the cache rows in line with the
 * files on disk. Track details use two dialogs: the context menu stores pendingTrack and shows
 * progress dialog 3, onPrepareDialog starts a background task, and its callback fills the
 * trackInfo fields and shows info dialog 2.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio492836 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * One instance is shared by every copy of this activity, and isParentReachable hands it this
	 * activity with the "material" key.
	 */
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

	/**
	 * Obtained in onCreate. The three receivers below are registered through it in onStart and
	 * unregistered in onStop, so they only hear broadcasts sent through LocalBroadcastManager
	 * inside this app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Null whenever the receiver is not registered. onStart only creates and registers one while
	 * the field is null, and onStop unregisters it and nulls the field, so each receiver is
	 * registered at most once per start.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * This flag and the notification, ringtone, share and share-action flags below each gate one
	 * context-menu entry or toolbar action and its handler. The shown code sets them only to true.
	 */
	private boolean alarmMenuEnabled = true;
	/**
	 * Starting tint, used until applyToolbarColor replaces it with the toolbar theme's primary
	 * color or a swatch color. inactiveColor starts at the same value.
	 */
	private int activeColor = -536870913;
	/**
	 * Flipped on each blink tick, so the time label alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	// Blinks the current time while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * The activity's own playlist. It can be a different object from the service's playlist.
	 * isPlaylistActive compares the two, and onServiceConnected or adoptPlaylist may replace this
	 * field with the service's instance.
	 */
	private Playlist playlist;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Set from the binder's serviceRef when the player connects, so it can be null if that
	 * reference yields nothing. It is cleared in onDestroy and not in onStop, so after onStop it
	 * may still point at the service although the binding is gone.
	 */
	private AudioService audioService;
	/**
	 * True between the cache service connecting and disconnecting or onStop. The playlist
	 * receivers start a CacheSyncTask only while it is set.
	 */
	private boolean cacheBound;
	private int toolbarColor;
	/**
	 * Starts at -1 and is filled once in onCreate from AppUtils.getAppNameId. The share paths pass
	 * it to AppUtils.getAppName as fallback text when no track can be described.
	 */
	int defaultAccent = -1;
	/**
	 * The trackInfo fields hold the content of info dialog 2. showTrackInfo or fillStreamInfo
	 * writes them, onPrepareDialog reads them, and onSaveInstanceState saves them, so the dialog
	 * can be rebuilt after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched. It is saved under "GettingTrackInfo" so a
	 * recreated activity resumes the fetch when dialog 3 is prepared again. It is cleared when a
	 * result, an error or a cancel arrives.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info task. The progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask currentTask;
	/**
	 * URL of the last stream whose metadata request failed with code -3 or -1. isNewHtml checks it
	 * so that stream is not queried again. It is volatile so a write from the task callback is
	 * visible to the UI thread whichever thread runs that callback.
	 */
	volatile String lastBadHtml;
	/**
	 * Result of Playlist.isExpandable over the track type and file arrays. When true, the playlist
	 * comes from the manager service, the refresh action is offered, and onStop saves the list.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from the notification. The first time both the
	 * playlist and the service are ready, track 0 is auto-played if the player is idle, and the
	 * flag is then cleared.
	 */
	private boolean initialLoad;
	/**
	 * Set when the activity is kept across a configuration change and cleared in onPause.
	 */
	private boolean retaining;
	private boolean notificationMenuEnabled = true;
	private boolean ringtoneMenuEnabled = true;
	/**
	 * True from the bindService call until onStop. Together with serviceBound it stops onStart
	 * from binding twice while a connection is still pending, because onServiceConnected does not
	 * clear it.
	 */
	private boolean serviceBinding = false;
	/**
	 * Together with pendingRequest this holds a ringtone request while permission dialogs or the
	 * system settings screen are open. -1 means none. Request codes 1, 2 and 3 map to ringtone,
	 * notification and alarm.
	 */
	private int pendingTrackIndex = -1;
	private CacheBinding cacheRequest;
	private boolean serviceBound = false;
	private boolean shareActionEnabled = true;
	private boolean shareMenuEnabled = true;
	private int pendingRequest = -1;
	/**
	 * The latest cache sync task. onStop cancels it so a worker thread stops reading activity
	 * fields after the services are unbound.
	 */
	private CacheSyncTask trackLoadTask;
	private int inactiveColor = -536870913;
	private int lastRotation = -1;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView playlistView;
	private ImageButton pauseButton;
	/**
	 * Null until the options menu is created, or when the refresh item was removed.
	 * startRefreshAnimation therefore records startProgressWhenReady instead, and
	 * onCreateOptionsMenu starts the spinner later.
	 */
	private MenuItem refreshItem;
	/**
	 * Taken from the launching intent's "AutoPlayTrack" extra. -1 means none. It is consumed by
	 * whichever of onServiceConnected or updatePlaylistView first finds both the playlist and the
	 * service ready.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The last text passed to setTrackTitle. It is saved and restored so the title survives
	 * recreation, and refreshControls checks it to decide whether to replace the title.
	 */
	private String statusText;
	private boolean needRefreshAction;
	/**
	 * Set when the spinner was requested before the refresh menu item existed.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True while info dialog 2 is meant to be visible. The dialog's OK and cancel listeners clear
	 * it. onCreate uses the restored value to choose a zero maximum age when reloading the
	 * playlist.
	 */
	boolean showingTrackInfo;
	private ImageButton playButton;
	private TextView totalTimeView;
	private TextView currentTimeView;
	/**
	 * A single Toast is reused so quick toggles replace the text shown instead of queueing several
	 * toasts.
	 */
	private Toast toast = null;
	private View trackInfoView;
	private SeekBar progressBar;
	private TextView titleView;
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder's serviceRef is dereferenced once here. Everything below depends on the
			// result being non-null.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshControls();
			// Restarts the blinking time if the player is already paused on this playlist, for
			// example after returning to the screen.
			if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist playlist = audioService.getPlaylist();
				// Decided before the service's playlist is adopted. Example: the service is paused
				// on a different list, so autoPlay is true; the service is paused on this same
				// list, so it is false and the user's paused track is left alone.
				boolean autoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !Audio492836.this.playlist.isSamePlaylist(playlist));
				// A service with no tracks simply takes this activity's list, with resume cleared
				// so nothing starts by itself.
				if (playlist == null || playlist.size() == 0) {
					audioService.setPlaylist(Audio492836.this.playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				}
				else {
					// When the service already holds the same playlist, the activity switches to
					// the service's instance so both share one current index and shuffle order,
					// and the adapter is pointed at it.
					boolean adopted = Audio492836.this.playlist.isSamePlaylist(playlist);
					if (adopted) {
						Audio492836.this.playlist = playlist;
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				}
				// The requested track wins over the initial-load default. Example: autoPlayTrack 3
				// with the service stopped plays track 3. Either way both flags are cleared so a
				// later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					if (autoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					initialLoad = false;
				}
				else if (initialLoad) {
					if (autoPlay) {
						playTrack(0);
					}
					initialLoad = false;
				}
			}
			// Indicators are redrawn from the saved preferences because the service may hold
			// different modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags act. The player seeks only when it is playing this playlist, but the
			// time label follows the thumb in every case.
			if (fromUser && audioService != null) {
				if (isPlaylistActive()) {
					audioService.seekTo(progress);
				}
				Audio492836.this.setCurrentTime(TimeFormatter.format(progress));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// switchTo and load run before startCacheSync so the sync task reads entries from the
			// named cache files.
			cacheService.switchTo("audio_cache.dat");
			cacheService.load("Audio492836_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheRequest = null;
		}
	};
	private AudioCacheService cacheService;
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread. Task callbacks use it to touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Builds the lowercase event name "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	/**
	 * Both modes are stored as enum names in the getPrefs file. The shuffle mode is stored under
	 * the key "PLAYLIST_MODE".
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

	/**
	 * Builds the share text for a track. Example: title "Song", album "A", artist "B", no year
	 * gives "Song (A, B)", and a remote item then gets " " plus its URL. An item with no title
	 * uses its URL, or "" when that is empty. A null item also uses "". The result is passed
	 * through the listening_to format string.
	 */
	private String describeTrack(AudioItem item) {
		String track;
		if (item == null) {
			track = "";
		} else {
			track = item.title;
			if (track != null && track.length() > 0) {
				String album = item.album;
				String artist = item.artist;

				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					track = track + " (";
					if (hasAlbum) {
						track = track + album;
						if (hasArtist) {
							track = track + ", " + artist;
						}
						if (hasYear) {
							track = track + ", " + year;
						}
					} else if (hasArtist) {
						track = track + artist;
						if (hasYear) {
							track = track + ", " + year;
						}
					} else if (hasYear) {
						track = track + year;
					}
					track = track + ")";
				}
				// Only a remote item gets its URL appended, so a local item's share text carries
				// no link.
				if (item.isRemote()) {
					String shoutcast = item.url;
					if (track.length() > 0) {
						track = track + " ";
					}
					track = track + shoutcast;
				}
			} else {
				track = item.url;
				if (track != null && track.length() > 0) {
					track = item.url;
				} else {
					track = "";
				}
			}
		}
		return getString(com.misadex.R.string.listening_to, track);
	}

	private boolean hasPhoneService() {
		// A missing telephony manager counts as having phone service. Only PHONE_TYPE_NONE returns
		// false, and that blocks the ringtone entry and action.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	private boolean canWriteSettings() {
		// From API 23 on, changing the system ringtone needs the special write-settings grant.
		// Earlier versions need none.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	/**
	 * Second step of the ringtone flow. It records the request, then either asks for storage
	 * permission (showing a rationale dialog first when the system suggests one) or, if permission
	 * is already held, sets the sound at once and clears the pending request. A request code other
	 * than 1, 2 or 3 does nothing.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		this.pendingRequest = requestCode;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldShow) {
				String message = getString(com.misadex.R.string.file_save_permission_request);
				DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// The stored pendingRequest is used as the permission request
								// code, so onRequestPermissionsResult can map the answer back to a
								// ringtone type.
								ActivityCompat.requestPermissions(Audio492836.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
								break;
							// Any button other than OK falls through to the negative case and
							// drops the pending request.
							default:
							case Dialog.BUTTON_NEGATIVE:
								pendingRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequest = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(message, actionListener, cancelListener);
			}
			else {
				// No rationale is needed, so permission is requested directly with the caller's
				// code.
				ActivityCompat.requestPermissions(Audio492836.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			switch (requestCode) {
				case 1: {
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequest = -1;
			pendingTrackIndex = -1;
		}
	}
	/**
	 * First step when settings cannot be written. After the user confirms, it opens the system
	 * write-settings screen with request code 50, and onActivityResult resumes with the storage
	 * step using the stored request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		this.pendingRequest = requestCode;
		this.pendingTrackIndex = trackIndex;
		String message = getString(com.misadex.R.string.write_settings_permission_request);
		DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// The package URI makes the settings screen open on this app's own entry.
						intent.setData(Uri.parse("package:com.misadex"));
						startActivityForResult(intent, 50);
						break;
					default:
					case Dialog.BUTTON_NEGATIVE:
						pendingRequest = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequest = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(message, actionListener, cancelListener);
	}
	/**
	 * Checks run in this order: external storage mounted, a playlist present, a valid index, not a
	 * live stream, and phone service when the type is ringtone. Only then are the item, the
	 * playlist folder and the type handed to SetRingtoneService. Each failed check shows its own
	 * toast instead.
	 */
	private void setAsRingtone(int selection, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(selection) ? playlist.getItem(selection) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(com.misadex.R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, com.misadex.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent svc = new Intent(this, SetRingtoneService.class);
						svc.putExtra("com.misadex.SetRingtoneService.AUDIO_ITEM", item);
						svc.putExtra("com.misadex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						svc.putExtra("com.misadex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(svc);
					}
				} else {
					Toast.makeText(this, com.misadex.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			}
			else {
				Toast.makeText(this, com.misadex.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(com.misadex.R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Maps one of the three RingtoneManager types to a display string. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = com.misadex.R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = com.misadex.R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = com.misadex.R.string.ringtone;
				break;
		}
		return getString(resId);
	}
	/**
	 * Asks the manager service to load the saved playlist JSON. The maximum age is in
	 * milliseconds: onCreate passes 86400000 (24 hours) on a fresh start and 0 when restoring an
	 * open dialog. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void refreshPlaylist(long maxAge) {
		Intent intent = new Intent("com.misadex.Audio492836.PlaylistManager.action.LOAD", null, this, Audio492836_PlaylistManager.class);
		intent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", "Audio492836_playlist.json");
		intent.putExtra("com.misadex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	/**
	 * Callers pass track URLs here. It returns false for null or for the URL recorded after a
	 * failed metadata request, so that stream skips the network query.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener actionListener,
									  DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, actionListener)
				.setNegativeButton(android.R.string.cancel, actionListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	void showStreamInfo(final AudioItem track, final StreamInfo result) {
		// Clearing these first means the progress dialog's cancel listener finds no task and
		// onSaveInstanceState stops saving the item.
		currentTask = null;
		pendingTrack = null;
		if (handler != null) {
			// Work is posted because this may be called from a task callback, and dialogs must be
			// changed on the UI thread. Progress dialog 3 is removed before info dialog 2 is
			// shown.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillStreamInfo(track, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(track.url);
				}
			});
		}
	}

	/** Shows a file's tags under the item's title. */
	void showTrackInfo(final AudioItem item, final TrackInfo tags) {
		// Cleared before posting, as in showStreamInfo, so a recreated activity does not restart a
		// fetch that has already finished.
		currentTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					trackInfoTitle = item.title;
					trackInfoArtist = tags.artist;
					trackInfoAlbum = tags.album;
					trackInfoYear = tags.year;
					// File tags carry no stream statistics, so this section is blanked and
					// onPrepareDialog hides it.
					trackInfoShoutcast = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}
	// Fills the track info fields with the stream's title and server statistics.
	private void fillStreamInfo(AudioItem track, StreamInfo result) {
		String special;
		// StreamInfo.empty() is compared by identity, so only that shared instance counts as
		// having no statistics.
		if (result != null && result != StreamInfo.empty()) {
			// Example: title "Radio X" and song "Tune" give "Radio X", a blank line, then "Tune".
			// An empty song title leaves only the item title.
			String escape = System.getProperty("line.separator");
			trackInfoTitle = result.getSongTitle().length() > 0
					? track.title + escape + escape + result.getSongTitle() : track.title;
			// Five lines: online or offline status, current and unique listeners, peak listeners,
			// maximum listeners, and bitrate, each filled from the matching StreamInfo field.
			special = new StringBuilder()
					.append(getString(result.online != 0 ? com.misadex.R.string.metadata_status_online
							: com.misadex.R.string.metadata_status_offline)).append(escape)
					.append(getString(com.misadex.R.string.metadata_current_listeners,
							Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
					.append(escape)
					.append(getString(com.misadex.R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
					.append(escape)
					.append(getString(com.misadex.R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
					.append(escape)
					.append(getString(com.misadex.R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
					.toString();
		} else {
			trackInfoTitle = track.title;
			special = "";
		}
		trackInfoShoutcast = special;
		// The tag sections are blanked so values left from a previously shown file do not appear
		// for a stream.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}
	/**
	 * SHUFFLE keeps the current drawable with the active tint. SEQUENTIAL and any other value
	 * reset the shuffle icon with the inactive tint. Nothing happens if the control is not in the
	 * layout.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(com.misadex.R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			switch (shuffle) {
				case SHUFFLE:
					color = activeColor;
					break;
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this activity's list and to the service's list, saves it with a
	 * synchronous commit, and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist actPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (actPlaylist != null) {
			actPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffle = true;
				if (playlist != null) {
					// If the service holds this same instance, it was already shuffled above and
					// has the same order, so it is not shuffled a second time. A separate list is
					// shuffled on its own.
					shuffle = actPlaylist.hasSameOrder(playlist) ? false : true;
				}
				if (shuffle) {
					actPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
		if (editor != null) {
			String value = mode.name();
			String key = PREF_SHUFFLE_MODE;
			editor.putString(key, value);
			editor.commit();
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	/**
	 * OFF shows the repeat icon with the inactive tint, ALL_TRACKS shows the repeat icon with the
	 * active tint, and ONE_TRACK shows the repeat-one icon with the active tint. The final
	 * setColorFilter sets the tint that remains.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
		ImageView repeatIndicator = (ImageView)findViewById(com.misadex.R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			switch (repeat) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * The player gets the mode first so the next track change follows it. Then the local list, the
	 * indicator and the saved preference are updated.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
		if (editor != null) {
			String value = mode.name();
			String key = PREF_REPEAT_MODE;
			editor.putString(key, value);
			editor.commit();
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}

	}
	private void showToast(String text) {
		// Empty or null text shows nothing. Otherwise the shared toast is created once and then
		// only its text changes.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.misadex.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.misadex.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.misadex.R.string.Audio492836_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.misadex.R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isParentReachable() {
		// Asks the shared ParentChecker with this activity and the "material" key.
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (pendingRequest != -1 && pendingTrackIndex != -1) {
						requestStoragePermission(pendingRequest, pendingTrackIndex);
					}
				}
				else {
					pendingRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * True only when the service is bound and holds the same playlist as this activity. Controls,
	 * seeking and service broadcasts are acted on only in that case.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	private void updatePlayPauseButtons(boolean updatePause) {
		// Exactly one of play and pause is visible. Pause shows only when the caller asks for it
		// and this playlist is active.
		boolean altbut = updatePause && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.misadex.R.id.play);
		}
		if (playButton != null) {
			if (altbut) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.misadex.R.id.pause);
		}
		if (pauseButton != null) {
			if (altbut) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Dispatches on the clicked view's id. Transport actions are sent to the service as
	 * started-service intents, so playback is not tied to the binding.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == com.misadex.R.id.play) {
				if (audioService != null) {
					// Play first hands this playlist to the service, then starts it at the list's
					// current index, or 0 when there is no list.
					audioService.setPlaylist(Audio492836.this.playlist);
					audioService.resumePosition = 0;
					Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackToPlay = playlist != null ? playlist.getCurrentIndex() : 0;
					svc.putExtra("com.misadex.extra.TRACK_INDEX", trackToPlay);
					svc.putExtra("com.misadex.extra.PLAYER_TYPE", 0);
					startService(svc);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == com.misadex.R.id.pause) {
				if (audioService != null) {
					Intent startus = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(startus);
				}
			} else if (id == com.misadex.R.id.stop) {
				if (audioService != null) {
					Intent startua = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(startua);
				}
			} else if (id == com.misadex.R.id.prev) {
				// When the player holds another list, previous and next only move this list's
				// current index, and the rows are redrawn to show the new selection.
				if (isPlaylistActive()) {
					Intent startub = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(startub);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, com.misadex.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == com.misadex.R.id.next) {
				if (isPlaylistActive()) {
					Intent startuc = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(startuc);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, com.misadex.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == com.misadex.R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so a click turns shuffle off.
				Playlist.ShuffleMode sm = getShuffleMode();
				if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.misadex.R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.misadex.R.string.audio_shuffle_is_off));
				}
			} else if (id == com.misadex.R.id.indicator_repeat) {
				Playlist.RepeatMode rm = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch (rm) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.misadex.R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.misadex.R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(com.misadex.R.string.repeat_is_off));
						break;
				}
			}
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position and the group id selects the action, as set up in
		// onCreateTrackContextMenu. An id of -1 is passed straight to super.
		int itemId = item.getItemId();
		if (itemId != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				switch (groupId) {
					case 1:
						if (ringtoneMenuEnabled) {
							// Ringtone, notification and alarm share one path: with the
							// write-settings grant they go straight to the storage step, otherwise
							// the settings dialog comes first. Request codes 1 to 3 carry the type
							// through both steps.
							if (canWriteSettings()) {
								requestStoragePermission(1, itemId);
							}
							else {
								requestWriteSettingsPermission(1, itemId);
							}
							return true;
						}
						break;
					case 2:
						if (notificationMenuEnabled) {
							if (canWriteSettings()) {
								requestStoragePermission(2, itemId);
							}
							else {
								requestWriteSettingsPermission(2, itemId);
							}
							return true;
						}
						break;
					case 3:
						if (alarmMenuEnabled) {
							if (canWriteSettings()) {
								requestStoragePermission(3, itemId);
							}
							else {
								requestWriteSettingsPermission(3, itemId);
							}
							return true;
						}
						break;
					case 4:
						if (shareMenuEnabled) {
							Intent chooser = null;
							if (playlist != null) {
								AudioItem track = playlist.getItem(itemId);
								if (track != null) {
									String message = describeTrack(track);
									// A fallback naming the app is used if the track text comes
									// out empty.
									if (message.length() == 0) {
										message = getString(com.misadex.R.string.listening_to, AppUtils.getAppName(this, this.defaultAccent));
									}
									chooser = new Intent(Intent.ACTION_SEND);
									chooser.setType("text/plain");
									chooser.putExtra(Intent.EXTRA_TEXT, message);
								}
								else {
									Toast.makeText(this, com.misadex.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(this, com.misadex.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (chooser != null) {
								startActivity(chooser);
								return true;
							}
						}
						break;
					case 11:
						if (playlist != null) {
							AudioItem currentTrack = playlist.getItem(itemId);
							// Download-then-play is offered only for downloadable items that are
							// not live streams.
							if (currentTrack != null && currentTrack.isDownloadable() && !currentTrack.type.isLiveStream()) {
								// Each PendingIntent gets a fresh request code from IdGenerator so
								// it is not merged with an earlier PendingIntent for the same
								// service intent.
								int onSuccessId = IdGenerator.nextId();
								Playlist onFinishPlaylist = playlist;
								String title = currentTrack.title;
								Intent svcSuccess = new Intent("com.misadex.audio.action.PLAY", null, this, AudioService.class);
								svcSuccess.putExtra("com.misadex.extra.TRACK_INDEX", itemId);
								svcSuccess.putExtra("com.misadex.extra.PLAYER_TYPE", 0);
								if (onFinishPlaylist != null) {
									svcSuccess.putExtra("com.misadex.extra.PLAYLIST_ID", onFinishPlaylist.id);
								}
								svcSuccess.putExtra("com.misadex.extra.PLAYLIST_MANAGER_PREFIX", Audio492836_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									svcSuccess.putExtra("com.misadex.extra.TITLE", title);
								}
								// A second PendingIntent that reloads the playlist JSON rides
								// inside the play intent as PLAYLIST_LOAD_INTENT.
								Intent intentus = Audio492836_PlaylistManager.createLoadIntent(this, "Audio492836_playlist.json");
								PendingIntent pendingIntentOnFinish = PendingIntent.getService(this, IdGenerator.nextId(), intentus, 0);
								svcSuccess.putExtra("com.misadex.extra.PLAYLIST_LOAD_INTENT", pendingIntentOnFinish);
								PendingIntent pendingIntentOnSuccess = PendingIntent.getService(this, onSuccessId, svcSuccess, 0);
								if (pendingIntentOnSuccess != null) {
									// Uses the bound cache service directly when possible.
									// Otherwise it starts the cache service with a DOWNLOAD intent
									// that carries the same autoplay PendingIntent.
									if (cacheService != null) {
										cacheService.download(currentTrack.url, false, true, pendingIntentOnSuccess);
									} else {
										Intent svc = new Intent("com.misadex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										svc.putExtra("com.misadex.extra.FROM_URI", currentTrack.url);
										svc.putExtra("com.misadex.extra.AUTOPLAY", true);
										svc.putExtra("com.misadex.extra.AUTOPLAY_INTENT", pendingIntentOnSuccess);
										startService(svc);
									}
									getEventName();
									getActivityTitleForAnalytics();
									return true;
								}
								Toast.makeText(this, com.misadex.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
						break;
					case 12:
						if (playlist != null) {
							AudioItem currentTrack = playlist.getItem(itemId);
							if (currentTrack != null && currentTrack.isDownloadable() && !currentTrack.type.isLiveStream()) {
								// A quiet download without autoplay, sent directly or through a
								// DOWNLOAD intent with AUTOPLAY false.
								if (cacheService != null) {
									cacheService.downloadQuietly(currentTrack.url);
									return true;
								}
								Intent svc = new Intent("com.misadex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								svc.putExtra("com.misadex.extra.FROM_URI", currentTrack.url);
								svc.putExtra("com.misadex.extra.AUTOPLAY", false);
								startService(svc);
								return true;
							}
						}
						break;
					case 13:
						// Cancelling needs a bound cache service. Without one nothing happens, but
						// the item is still reported as handled.
						if (playlist != null && cacheService != null) {
							AudioItem currentTrack = playlist.getItem(itemId);
							if (currentTrack != null) {
								cacheService.cancelDownload(currentTrack.url);
								return true;
							}
						}
						break;
					case 14:
					case 15:
						playTrack(itemId);
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					case 16: {
						// Pause and stop only act when the chosen row is the current track of the
						// list the player holds. Resume is cleared first so the track does not
						// restart on its own.
						boolean active = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						if (active) {
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(svc);
							return true;
						}
						break;
					}
					case 17: {
						boolean active = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						if (active) {
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(svc);
							return true;
						}
						break;
					}
					case 18: {
						if (audioService != null && playlist != null) {
							boolean reset = false;
							// For the current track the player seeks to 0 and the cached progress
							// is zeroed. For any other row only the cached progress is zeroed,
							// which needs the cache service. The rows are then redrawn.
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
								audioService.resumePosition = 0;
								audioService.setAutoResume(false);
								audioService.seekTo(0);
								if (cacheService != null) {
									cacheService.setProgress2(playlist.getUrl(itemId), 0);
								}
								reset = true;
							}
							else if (cacheService != null) {
								cacheService.setProgress2(playlist.getUrl(itemId), 0);
								reset = true;
							}
							if (reset) {
								RecyclerView.Adapter adapter = playlistView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break;
					}
					case 19:
						if (playlist != null) {
							AudioItem currentTrack = playlist.getItem(itemId);
							if (currentTrack != null) {
								// Deletes through the bound cache service, or starts it with a
								// DELETE intent when it is not bound.
								if (cacheService != null) {
									cacheService.deleteCachedFile(currentTrack.url);
									return true;
								}
								Intent svc = new Intent("com.misadex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								svc.putExtra("com.misadex.extra.FROM_URI", currentTrack.url);
								startService(svc);
								return true;
							}
						}
						break;
					default:
						return super.onContextItemSelected(item);
				}
			}
			else {
				// Group 6 is Track info. It records the item and shows progress dialog 3, and
				// onPrepareDialog starts the fetch.
				if (playlist != null) {
					AudioItem pendingItem = playlist.getItem(itemId);
					if (pendingItem != null) {
						pendingItem.type.isLiveStream();
						pendingTrack = pendingItem;
						showDialog(3);
					}
				}
			}
			// Every group except the default reaches this return, so an action that finds nothing
			// to do is still reported as consumed instead of being passed to super.
			return true;
		}
		return super.onContextItemSelected(item);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(com.misadex.R.string.Audio492836_activity_title);
		// The music controls are inflated from a stub. An inflated id of -1 leaves the root with
		// the id from its own layout. The stub is hidden if inflation returned nothing.
		ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicStub != null) {
			musicStub.setLayoutResource(R.layout.music_controls);
			musicStub.setInflatedId(-1);
			View controlView = musicStub.inflate();
			if (controlView == null) {
				musicStub.setVisibility(View.GONE);
			}
		}
		// Each control, when present, sends its clicks to onClick on this activity.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.misadex.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.misadex.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton b = (ImageButton) findViewById(com.misadex.R.id.prev);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton) findViewById(com.misadex.R.id.next);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton) findViewById(com.misadex.R.id.indicator_shuffle);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton) findViewById(com.misadex.R.id.indicator_repeat);
		if (b != null) {
			b.setOnClickListener(this);
		}
		playlistView = (RecyclerView) findViewById(com.misadex.R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		if (defaultAccent == -1) {
			defaultAccent = AppUtils.getAppNameId(this);
		}
		boolean handledInstanceState = false;
		if (savedInstanceState != null) {
			handledInstanceState = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = handledInstanceState;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				handledInstanceState = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent data = getIntent();
		boolean fromNotification = false;
		if (data != null) {
			// A launch from the notification suppresses the initial auto-play of track 0, while an
			// explicit AutoPlayTrack extra still applies.
			autoPlayTrack = data.getIntExtra("AutoPlayTrack", -1);
			fromNotification = data.getBooleanExtra("fromNotification", false);
		}
		initialLoad = savedInstanceState == null && !fromNotification;
		// If the manager service is idle, an expandable list is loaded from the saved JSON and a
		// fixed list is built from the resource arrays with the saved modes. Its id is this
		// class's name, the same id expandPlaylist uses.
		if (!Audio492836_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, com.misadex.R.array.Audio492836_track_types,
					com.misadex.R.array.Audio492836_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: a fresh start gives 86400000 ms (24 hours); a restore with the info
				// dialog open gives 0.
				refreshPlaylist(!showingTrackInfo && !handledInstanceState ? 86400000L : 0L);
			} else {
				Playlist.Builder pe = new Playlist.Builder(this);
				pe.name = "Audio492836/playlist_926935_700909_492836";
				Playlist.Builder resources = pe.addTracks(this, com.misadex.R.array.Audio492836_track_files,
						com.misadex.R.array.Audio492836_track_titles,
						com.misadex.R.array.Audio492836_track_descriptions,
						com.misadex.R.array.Audio492836_track_types);
				resources.source = Playlist.PlaylistSource.AUTOMATIC;
				resources.shuffleMode = getShuffleMode();
				resources.repeatMode = getRepeatMode();
				resources.id = getClass().getName();
				playlist = resources.build();
				updatePlaylistView();
			}
		} else {
			// The manager service is busy, so its result will arrive by broadcast. Only a fresh
			// start recomputes whether the list is expandable, and the spinner is shown while
			// expansion runs.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, com.misadex.R.array.Audio492836_track_types,
						com.misadex.R.array.Audio492836_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio492836_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentLayout);
		// Records the screen rotation at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 asks applyToolbarColor to take its colors from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Dialog 3 is an indeterminate progress dialog whose cancel stops the running info task.
	 * Dialog 2 is the track info alert, whose view is kept in trackInfoView and refilled by
	 * onPrepareDialog. Other ids go to super.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id != 2) {
			if (id == 3) {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(com.misadex.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
		}
		else {
			trackInfoView = LayoutInflater.from(this).inflate(com.misadex.R.layout.audio_track_info, null);
			DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// OK and cancel both clear the flag so the dialog is not restored after
					// recreation.
					showingTrackInfo = false;
				}
			};
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			};
			return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, buttonListener)
					.setOnCancelListener(cancelListener).create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.misadex.R.menu.audio_list_options_menu, menu);
		// When the share action is enabled it is pinned to the toolbar with its icon; otherwise it
		// is removed.
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(com.misadex.R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(com.misadex.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(com.misadex.R.id.share);
		}
		// The refresh item is kept only for lists that can be refreshed. A spinner requested
		// before the menu existed is started now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(com.misadex.R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(com.misadex.R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentLayout);
	}
	/**
	 * The info task is cancelled and the service reference dropped so no callback touches this
	 * destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case com.misadex.R.id.goto_current_track: {
				Toast.makeText(this, com.misadex.R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case com.misadex.R.id.refresh: {
				// The scroll position is saved before the list is rebuilt, so updatePlaylistView
				// can scroll back to it.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case com.misadex.R.id.share: {
				String message = "";
				// Share prefers the player's now-playing text plus the URL of a remote item. It
				// falls back to describing this list's current item, and then to the app name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(com.misadex.R.string.no_track))) {
						message = getString(com.misadex.R.string.listening_to, title);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.isRemote()) {
						if (message.length() > 0) {
							message = message + " ";
						}
						message = message + track.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = describeTrack(playlist.getCurrentItem());
				}

				if (message.length() == 0) {
					message = getString(com.misadex.R.string.listening_to, AppUtils.getAppName(this, defaultAccent));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent startud = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(startud);
				}
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				// The shuffle entries leave handled false, so the item is also passed to super.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position, player state and current index each time the screen leaves
		// the foreground.
		savePlaybackState();
		retaining = false;
	}
	/**
	 * Dialog 3 starts the fetch for pendingTrack; dialog 2 copies the trackInfo fields into the
	 * view, hiding each section whose value is empty.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id != 2) {
			if (id == 3) {
				final AudioItem track = pendingTrack;
				if (track != null) {
					// For a live stream whose URL has not failed before, a UrlMetadataTask fetches
					// statistics. A stream that failed earlier shows the empty StreamInfo at once,
					// so only its title and description appear.
					if (track.type.isLiveStream()) {
						if (isNewHtml(track.url)) {
							pendingTrack = track;
							StreamResultListener srl = new StreamResultListener(this, track);
							UrlMetadataTask sft = new UrlMetadataTask(srl);
							currentTask = sft;
							sft.execute(new String[]{track.url});
							return;
						}
						showStreamInfo(track, StreamInfo.empty());
						return;
					}
					pendingTrack = track;
					TrackInfoListener ml = new TrackInfoListener(Audio492836.this, track);
					// Asset tracks are read through an AssetFileDescriptor. Any other track is
					// read from its URL by StreamInfoTask.
					if (track.isAsset()) {
						AssetInfoTask aft = new AssetInfoTask(ml);
						currentTask = aft;
						try {
							String trackUri = track.url;
							String parent = playlist != null ? playlist.folder : null;
							// Example: folder "music" and url "a.mp3" give "music/a.mp3". A null
							// or empty folder leaves the URL unchanged.
							String path = parent != null && !"".equals(parent) ? parent + "/" + trackUri : trackUri;
							aft.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						} catch (IOException e) {
							// If the asset cannot be opened, the info dialog is shown with the
							// title and description only.
							e.printStackTrace();
							currentTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnable(this, track));
							}
							return;
						}
					}
					StreamInfoTask ft = new StreamInfoTask(ml);
					currentTask = ft;
					ft.execute(new String[]{track.url});
					return;
				}
				// No pending item, for example after a restore without one, so the progress dialog
				// is removed.
				if (handler != null) {
					handler.post(new NoPendingTrackRunnable(this));
				}
			}
		}
		else if (showingTrackInfo && trackInfoView != null) {
			// An empty title falls back to the track_has_no_title string.
			TextView titleText = (TextView) trackInfoView.findViewById(com.misadex.R.id.title_text);
			if (titleText != null) {
				titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
						? trackInfoTitle : getString(com.misadex.R.string.track_has_no_title));
			}
			final View artistHeading = trackInfoView.findViewById(com.misadex.R.id.artist_heading);
			final View artistLine = trackInfoView.findViewById(com.misadex.R.id.artist_line);
			final TextView artistText =
					(TextView) trackInfoView.findViewById(com.misadex.R.id.artist_text);
			// Each section has a heading, a divider line and a text. All three are shown only when
			// the value is non-empty and hidden otherwise, so a changed track leaves no stale
			// sections.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}
			final View albumHeading = trackInfoView.findViewById(com.misadex.R.id.album_heading);
			final View albumLine = trackInfoView.findViewById(com.misadex.R.id.album_line);
			final TextView albumText =
					(TextView) trackInfoView.findViewById(com.misadex.R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}
			final View yearHeading = trackInfoView.findViewById(com.misadex.R.id.year_heading);
			final View yearLine = trackInfoView.findViewById(com.misadex.R.id.year_line);
			final TextView yearText =
					(TextView) trackInfoView.findViewById(com.misadex.R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}
			final View shoutcastHeading =
					trackInfoView.findViewById(com.misadex.R.id.shoutcast_heading);
			final View shoutcastLine = trackInfoView.findViewById(com.misadex.R.id.shoutcast_line);
			final TextView shoutcastText =
					(TextView) trackInfoView.findViewById(com.misadex.R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}
			final View descriptionHeading =
					trackInfoView.findViewById(com.misadex.R.id.description_heading);
			final View descriptionLine =
					trackInfoView.findViewById(com.misadex.R.id.description_line);
			final TextView descriptionText =
					(TextView) trackInfoView.findViewById(com.misadex.R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById(com.misadex.R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll runs after layout, restoring the position saved in
						// onSaveInstanceState.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the saved mode, so the menu reflects changes made
		// with the indicator buttons.
		MenuItem shuffle = menu.findItem(com.misadex.R.id.shuffle_mode);
		if (shuffle != null) {
			SubMenu submenu = shuffle.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode sMode = getShuffleMode();
				int selection = sMode == Playlist.ShuffleMode.SEQUENTIAL ? com.misadex.R.id.shuffle_mode_off
						: com.misadex.R.id.shuffle_mode_on;
				MenuItem newShuffle = submenu.findItem(selection);
				if (newShuffle != null) {
					newShuffle.setChecked(true);
				}
			}
		}
		MenuItem repeat = menu.findItem(com.misadex.R.id.repeat_mode);
		if (repeat != null) {
			SubMenu submenu = repeat.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode rMode = getRepeatMode();
				int selection = com.misadex.R.id.repeat_mode_off;
				switch (rMode) {
					case ALL_TRACKS:
						selection = com.misadex.R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						selection = com.misadex.R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				MenuItem newRepeat = submenu.findItem(selection);
				if (newRepeat != null) {
					newRepeat.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return, an expanded list is expanded again, and a saved list is reloaded if it is no
		// older than 24 hours.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio492836_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				refreshPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the activity is kept across a configuration change; onPause clears it.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(com.misadex.R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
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
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// The player is bound only once per start. The cache service is bound on every start
		// because onStop always unbinds it.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent start = new Intent("com.misadex.audio.action.START", null, this, AudioService.class);
			// Player type 0 is sent both on start and with play requests.
			start.putExtra("com.misadex.extra.PLAYER_TYPE", 0);
			bindService(start, playerConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent("com.misadex.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection, Context.BIND_AUTO_CREATE);
		// Player broadcasts cover state, now-playing text, position, track changes and errors. The
		// playlist receiver hears the manager's load, save, expand and error results.
		if (audioServiceReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.misadex.broadcast.STATE_CHANGED");
			filter.addAction("com.misadex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.misadex.broadcast.POSITION_CHANGED");
			filter.addAction("com.misadex.broadcast.TRACK_CHANGED");
			filter.addAction("com.misadex.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.misadex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.misadex.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.misadex.Audio492836.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.misadex.Audio492836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.misadex.Audio492836.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.misadex.Audio492836.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.misadex.Audio492836.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Draws the controls from whatever state is known before the player connects.
		refreshControls();
	}
	@Override
	protected void onStop() {
		super.onStop();
		// The list is saved only when the manager service is neither saving nor expanding.
		if (playlistExpandable && !Audio492836_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (trackLoadTask != null) {
			trackLoadTask.cancel(true);
			trackLoadTask = null;
		}
		// Unbinding is needed while a bind is still pending too, because bindService was called.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;
		cacheService = null;
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached view references are dropped so the setters look them up again. audioService stays
		// set until onDestroy.
		titleView = null;
		progressBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int hidden, int foreground) {
		// -1 keeps the controls' background unchanged; the foreground color is applied in every
		// case.
		if (hidden != -1) {
			toolbarColor = hidden;
			LinearLayout mc = (LinearLayout) findViewById(R.id.music_controls);
			if (mc != null) {
				mc.setBackgroundColor(toolbarColor);
			}
		}
		this.applyToolbarColor(foreground);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	/**
	 * With no active playlist the bar is disabled and the controls reset to "0:00" and no_track.
	 * Otherwise the bar's maximum is the duration, the title is replaced only when none is shown
	 * or it reads no_track, and a position or duration of -1 shows "0:00".
	 */
	private void refreshControls() {
		progressBar = (SeekBar) findViewById(com.misadex.R.id.seekbar);
		if (progressBar != null) {
			if (audioService == null || !isPlaylistActive()) {
				progressBar.setEnabled(false);
				progressBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(com.misadex.R.string.no_track));
				resetBlink();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				progressBar.setEnabled(true);
				if (audioService.hasTrack()) {
					progressBar.setMax(audioService.getDuration());
					if (titleView == null || statusText == null ||
							statusText.equals(getString(com.misadex.R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						progressBar.setProgress(position);
						String s = TimeFormatter.format(position);
						setCurrentTime(s);
					} else {
						progressBar.setProgress(0);
						setCurrentTime("0:00");
					}
					position = audioService.getDuration();
					String s = position != -1 ? TimeFormatter.format(position) : "0:00";
					setTotalTime(s);
					if (audioService.isPlaying()) {
						// While playing, progressUpdater polls the position once a second.
						progressBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					progressBar.setProgress(0);
				}
				progressBar.setOnSeekBarChangeListener(seekBarChangeListener);
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	/**
	 * Reschedules itself every 1000 ms while the player is playing and stops once it is not. A
	 * position of -1 writes -1 to the bar, which SeekBar clamps to its minimum.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && progressBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					progressBar.setProgress(position);
					String s = TimeFormatter.format(position);
					setCurrentTime(s);
				} else {
					progressBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					progressBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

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
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// The group id chooses the action and the item id carries the position.
		// onContextItemSelected reads both back. The ringtone entry also requires phone service.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem track = playlist.getItem(position);
		if (track != null) {
			menu.setHeaderTitle(track.title);
			menu.add(6, position, 0, com.misadex.R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(com.misadex.R.string.audio_context_menu_title);
		}
		if (ringtoneMenuEnabled && hasPhoneService()) {
			menu.add(1, position, 0, com.misadex.R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, position, 0, com.misadex.R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, position, 0, com.misadex.R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, position, 0, com.misadex.R.string.audio_context_menu_share);
		}
	}
	// Brings the cache entries of the playlist in line with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Set by startCacheSync before execute. The task reads this activity's fields on the
		 * worker thread.
		 */
		Audio492836 activity;
		@Override
		protected final Boolean doInBackground(Void... voids) {
			boolean refreshNeeded = false;
			AudioCacheService cacheService = activity.cacheService;
			// Everything below runs on a worker thread and reads the activity's fields directly,
			// except the cache service, which is read once above.
			// Each loop checks isCancelled so onStop can end it early.
			if (activity.playlist != null && cacheService != null) {
				// Queued items are only downloaded while on Wi-Fi.
				boolean downloadAllowed = NetworkChecker.isWifiConnected();
				if (activity.audioService != null) {
					boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, curr does not matter, because the later
					// checks also require sameList or treat any row as not current.
					AudioItem current = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackIndexes = activity.playlist.size();
					for (int i = 0; i < trackIndexes && !isCancelled(); i++) {
						AudioItem checkCache = activity.playlist.getItem(i);
						if (checkCache != null) {
							String uri = checkCache.url;
							boolean curr = checkCache.isSameAs(current);
							if (cacheService.contains(uri)) {
								CacheItem entry = cacheService.getCacheItem(uri);
								// A downloaded entry keeps its downloaded flag only while its file
								// still exists on disk.
								if (entry.available) {
									// Example: an entry marked available whose file was deleted is
									// marked unavailable. A DOWNLOADED entry that was not
									// available becomes available if the file exists, and is reset
									// to NONE otherwise.
									if (!isCachedFileExists(cacheService, entry.fileName)) {
										cacheService.setAvailable(uri, false);
										refreshNeeded = true;
									}
								}
								else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
									if (isCachedFileExists(cacheService, entry.fileName)) {
										cacheService.setAvailable(uri, true);
									} else {
										cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									refreshNeeded = true;
								}
								CacheItem.CacheState state = entry.state;
								// A queued row is downloaded quietly if it is downloadable and not
								// a live stream.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (checkCache.isDownloadable() && !checkCache.type.isLiveStream()) {
										cacheService.downloadQuietly(checkCache.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!sameList || !curr)) {
									// A row still marked playing or streaming that is not the
									// current track of the active list is set to STOPPED.
									cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									refreshNeeded = true;
								}
							}
							// The current row mirrors the player: STREAMING or PLAYING while
							// playing, PAUSED while paused. A stopped player leaves the row
							// unchanged.
							if (sameList && curr) {
								CacheItem.CacheState playState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									} else {
										playState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								cacheService.setState(uri, playState);
								refreshNeeded = true;
							}
						}
					}
				}
				else {
					// Without the player, only file existence is checked, with the same rules as
					// above.
					int trackIndexes = activity.playlist.size();
					for (int i = 0; i < trackIndexes && !isCancelled(); i++) {
						AudioItem checkCache = activity.playlist.getItem(i);
						if (checkCache != null) {
							String uri = checkCache.url;
							if (cacheService.contains(uri)) {
								CacheItem entry = cacheService.getCacheItem(uri);
								if (entry.available) {
									if (isCachedFileExists(cacheService, entry.fileName)) {
										continue;
									}
									cacheService.setAvailable(uri, false);
								}
								else {
									if (entry.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (isCachedFileExists(cacheService, entry.fileName)) {
										cacheService.setAvailable(uri, true);
									} else {
										cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								refreshNeeded = true;
							}
						}
					}
				}
			}
			// True if any entry was changed, so the list is redrawn.
			return new Boolean(refreshNeeded);
		}
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final void onPostExecute(Boolean refreshNeeded) {
			// Redraws only when the task was not cancelled and something changed.
			if (!isCancelled() && refreshNeeded && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * False for a null service or an empty file name. Otherwise it tests the path the cache
	 * service builds for that name.
	 */
	private static boolean isCachedFileExists(AudioCacheService cacheService, String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}
	private void savePlaybackState() {
		// Stores the first fully visible row (0 if none) plus, when a list exists, its player
		// state and current index, in this activity's own preferences, which are separate from
		// getPrefs.
		if (layoutManager != null) {
			int pi = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pi == -1) {
				pi = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
			if (editor != null) {
				editor.putInt("listIndex", pi);
				if (playlist != null) {
					String playerState = playlist.playerState.name();
					editor.putString("playerState", playerState);
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	private void startRefreshAnimation() {
		// With no menu item yet, only the request is recorded for onCreateOptionsMenu.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.audio_refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}
	/** Reconciles the cache rows with the player; runs on connect and whenever a playlist arrives. */
	private void startCacheSync() {
		// A new task replaces the field each time, so onStop cancels only the latest one.
		trackLoadTask = new CacheSyncTask();
		trackLoadTask.activity = this;
		trackLoadTask.execute();
	}
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}
	private void expandPlaylist() {
		// A template list with this activity's name, modes and id is handed to the manager through
		// a static slot before EXPAND starts. The extras give the resource arrays and the JSON
		// file name, with SAVE_AFTER_EXPANDING set.
		Intent intent = new Intent("com.misadex.Audio492836.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio492836_PlaylistManager.class);
		Playlist.Builder expander = new Playlist.Builder(this);
		expander.name = "Audio492836/playlist_926935_700909_492836";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio492836_PlaylistManager.setLastPlaylist(expander.build());
		intent.putExtra("com.misadex.PlaylistManager.extra.FILES_RES_ID", com.misadex.R.array.Audio492836_track_files);
		intent.putExtra("com.misadex.PlaylistManager.extra.TITLES_RES_ID", com.misadex.R.array.Audio492836_track_titles);
		intent.putExtra("com.misadex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.misadex.R.array.Audio492836_track_descriptions);
		intent.putExtra("com.misadex.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.misadex.R.array.Audio492836_track_types);
		intent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", "Audio492836_playlist.json");
		intent.putExtra("com.misadex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	/**
	 * Creates the adapter on first use or swaps in the new list, then scrolls to the saved row.
	 * The auto-play rules match onServiceConnected because either the list or the service may be
	 * ready first. Example: autoPlayTrack 2 with the service stopped plays track 2.
	 */
	void updatePlaylistView() {
		RecyclerView recycler = playlistView;
		if (recycler == null) {
			return;
		}
		RecyclerView.Adapter adapter = playlistView.getAdapter();
		if (adapter == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.misadex.R.layout.audio_list_row_audio492836));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			boolean activated;
			if (autoPlayTrack >= 0) {
				activated = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !activated) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (initialLoad) {
				activated = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !activated) {
					playTrack(0);
				}
			} else {
				// Neither an auto-play track nor the initial load is pending, so initialLoad is
				// left as it is.
				return;
			}
			initialLoad = false;
		}
	}

	/**
	 * Sets the list's current index, then needs both an adapter item and the service. It hands
	 * over the playlist and starts PLAY with the index, and binds with the same intent when not
	 * yet bound, in which case onServiceConnected refreshes the controls.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (track != null && audioService != null) {
			audioService.setPlaylist(Audio492836.this.playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);
			Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			svc.putExtra("com.misadex.extra.TRACK_INDEX", index);
			startService(svc);
			// Nulled so setTrackTitle looks the view up again.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(svc, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshControls();
		}
	}

	/**
	 * These setters look their views up lazily, so they do nothing while the controls are absent.
	 */
	private void setCurrentTime(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(com.misadex.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}
	private void setTotalTime(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(com.misadex.R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}
	/**
	 * statusText is set even when the view is missing, so the text survives until the view
	 * appears.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(com.misadex.R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	/**
	 * Zeroes the bar and shows "0:00", looking up the bar if onStop dropped it.
	 */
	private void resetProgress() {
		if (progressBar == null) {
			progressBar = (SeekBar) findViewById(com.misadex.R.id.seekbar);
		}
		if (progressBar != null) {
			progressBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	/**
	 * Applies player broadcasts to the controls, but only while the player holds this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!isPlaylistActive()) {
				// not for us
				return;
			}
			if ("com.misadex.broadcast.STATE_CHANGED".equals(action)) {
				final String playerStateId = intent.getStringExtra("com.misadex.extra.STATE");
				intent.getIntExtra("com.misadex.extra.PLAYER_TYPE", 0);
				// The state extra must be a PlaybackState constant name; valueOf throws on null or
				// any other value.
				switch (AudioService.PlaybackState.valueOf(playerStateId)) {
					// Preparing shows the pause button and zero progress, Stopped resets and
					// blanks a real title, Playing refreshes everything, and Paused shows play and
					// starts the blink.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetBlink();
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						resetBlink();
						if (statusText != null && !statusText.equals(getString(com.misadex.R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshControls();
						updatePlayPauseButtons(true);
						resetBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					default:
						break;
				}
				// Rows are redrawn after any state change so the current track's row reflects it.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}	else if ("com.misadex.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					int progress = intent.getIntExtra("com.misadex.extra.SEEK_POSITION", 0);
					progressBar.setProgress(progress);
					String s = TimeFormatter.format(progress);
					setCurrentTime(s);
				}
			}	else if ("com.misadex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text shows no_track. If the player is stopped and a real title is showing,
				// the title is blanked instead.
				String title = intent.getStringExtra("com.misadex.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0) {
					title = getString(com.misadex.R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(com.misadex.R.string.no_track))) {
					title = "";
				}
				setTrackTitle(title);
			} else if ("com.misadex.broadcast.ERROR".equals(action)) {
				// Player errors replace the title text.
				String text = intent.getStringExtra("com.misadex.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * Applies manager results. Loaded or expanded lists replace this activity's list and are
	 * handed to the player, a failed load starts expansion, and an expansion error stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.misadex.Audio492836.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist audioPlaylist;
				// Computed before the list is replaced: true when the player has no list or holds
				// this screen's old one.
				boolean wasPlaying = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Loaded a previous playlist (hopefully), so use it
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				if ((audioPlaylist = Audio492836_PlaylistManager.getLastPlaylist()) != null) {
					playlist = audioPlaylist;
					// Saved modes override those stored with the loaded list.
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					adoptPlaylist(playlist);
					updatePlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded list is saved again right away through savePlaylist.
					savePlaylist();
					if (wasPlaying) {
						audioService.setPlaylist(Audio492836.this.playlist);
						audioService.resumePosition = 0;
					}
					if (cacheBound) {
						startCacheSync();
					}

					refreshControls();
					if (audioService != null && isPlaylistActive()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			}
			else if ("com.misadex.Audio492836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// We couldn't load the playlist - guess we'll have to fetch it
				expandPlaylist();
			}
			else if ("com.misadex.Audio492836.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, without saving; the spinner stops whether or not a list
				// arrived.
				boolean wasPlaying = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist audioPlaylist = Audio492836_PlaylistManager.getLastPlaylist();
				if (audioPlaylist != null) {
					playlist = audioPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					adoptPlaylist(playlist);
					updatePlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (wasPlaying) {
						audioService.setPlaylist(Audio492836.this.playlist);
						audioService.resumePosition = 0;
					}
					if (cacheBound) {
						startCacheSync();
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.misadex.Audio492836.PlaylistManager.broadcast.ERROR".equals(action)) {
				// ERROR_SAVING and ERROR_LOADING change nothing on screen. Only ERROR_EXPANDING
				// stops the spinner.
				String statusId = intent.getStringExtra("com.misadex.PlaylistManager.extra.STATUS");
				if (statusId != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusId);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Carries the player's position into a new list and hands that list to the player. Callers
	 * assign playlist before calling, so the identity check asks whether the player already holds
	 * the new instance.
	 */
	private void adoptPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				if (!oldPlaylist.isSameInstance((Object) playlist)) {
					// A different list is left with the player untouched.
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = oldPlaylist.getCurrentIndex();
					// When the old index is missing or no longer matches the playing item, the
					// item is searched in the new list by item and then by URL. Example: the item
					// plays from a URL that sits at index 2 of the new list, so index 2 becomes
					// current.
					if (trackIndex == -1 || !AudioItem.same(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							int index = newPlaylist.indexOf(item);
							if (index == -1) {
								String uri = item.url;
								index = newPlaylist.indexOfUrl(uri);
							}
							trackIndex = index;
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list copies the player's state before the handover.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}
	/**
	 * Reads the saved name with SEQUENTIAL as default. valueOf throws for a stored name that is
	 * not a constant. The list, the service or SEQUENTIAL is used only when no preferences object
	 * is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		String shuffleId;
		Playlist.ShuffleMode sMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleId = prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			sMode = Playlist.ShuffleMode.valueOf(shuffleId);
		}
		if (sMode == null) {
			if (playlist != null) {
				sMode = playlist.shuffleMode;
			} else if (audioService != null) {
				sMode = audioService.getShuffleMode();
			} else {
				sMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return sMode;
	}
	/**
	 * Same as getShuffleMode, with OFF as default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		String repeatId;
		Playlist.RepeatMode rMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatId = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			rMode = Playlist.RepeatMode.valueOf(repeatId);
		}
		if (rMode == null) {
			if (playlist != null) {
				rMode = playlist.repeatMode;
			} else if (audioService != null) {
				rMode = audioService.getRepeatMode();
			} else {
				rMode = Playlist.RepeatMode.OFF;
			}
		}
		return rMode;
	}
	/**
	 * A preferences file shared by name, separate from the getPreferences file that holds scroll
	 * state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.misadex.AudioActivity", Context.MODE_PRIVATE);
	}
	/**
	 * The list is passed through the manager's static slot, then SAVE writes it to the JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.misadex.Audio492836.PlaylistManager.action.SAVE", null, Audio492836.this,
				Audio492836_PlaylistManager.class);
		intent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", "Audio492836_playlist.json");
		Audio492836_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void setContentView() {
		setContentView(com.misadex.R.layout.audio_main);
	}

	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	void resetBlink() {
		// Stops the blink and forces the time visible so a tick does not leave it hidden. Nothing
		// happens before the time view is known.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * -1 takes the active color from the toolbar theme's primary color, and any other value is
	 * used as given. The inactive color is derived from it when a toolbar theme exists. Transport
	 * controls and time labels get the active color, while shuffle and repeat start inactive.
	 */
	private void applyToolbarColor(int accent) {
		if (accent == -1) {
			int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0) {
				accent = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
				activeColor = accent;
			}
		} else {
			activeColor = accent;
		}
		inactiveColor = activeColor;
		int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), activeColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		play = (ImageView) findViewById(R.id.pause);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		ImageView b = (ImageView)findViewById(R.id.prev);
		if (b != null) {
			b.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		b = (ImageView)findViewById(R.id.next);
		if (b != null) {
			b.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		b = (ImageView)findViewById(R.id.indicator_shuffle);
		if (b != null) {
			b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		b = (ImageView)findViewById(R.id.indicator_repeat);
		if (b != null) {
			b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
	}

	/**
	 * Posted when dialog 3 has no item to fetch; it just removes the progress dialog.
	 */
	private class NoPendingTrackRunnable implements Runnable {
		private Audio492836 activity;
		NoPendingTrackRunnable(Audio492836 a) {
			activity = a;
		}
		@Override
		public void run() {
			activity.removeDialog(3);
		}
	}
	/**
	 * Shows dialog 2 with the title and description only, used when reading a file's tags fails.
	 */
	private class TrackInfoErrorRunnable implements Runnable {
		private Audio492836 activity;
		private AudioItem track;
		TrackInfoErrorRunnable(Audio492836 a, AudioItem t) {
			activity = a;
			track = t;
		}
		@Override
		public void run() {
			activity.removeDialog(3);
			activity.fillStreamInfo(track, null);
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}

	private final class StreamResultListener implements UrlMetadataTask.ResultListener {
		private final Audio492836 activity;
		private final AudioItem track;
		StreamResultListener(Audio492836 a, AudioItem t) {
			activity = a;
			track = t;
		}
		@Override
		public void onResult(StreamInfo result) {
			activity.showStreamInfo(track, result);
		}
		@Override
		public void onError(String html, int code) {
			// Codes -3 and -1 record the stream's URL so later requests skip the network and show
			// empty statistics.
			if (code == -3 || code == -1) {
				activity.lastBadHtml = track.url;
			}
		}
	}

	/**
	 * Routes tag results to showTrackInfo. A null result is treated as an error and shows the
	 * title-only dialog.
	 */
	protected final class TrackInfoListener implements TrackInfoCallback {
		private final Audio492836 activity;
		private final AudioItem track;
		public TrackInfoListener(Audio492836 a, AudioItem item) {
			activity = a;
			track = item;
		}
		void onError() {
			activity.currentTask = null;
			activity.pendingTrack = null;
			activity.handler.post(new TrackInfoErrorRunnable(activity, track));
		}
		@Override
		public void onTrackInfo(TrackInfo result) {
			if (result == null) {
				onError();
			} else {
				activity.showTrackInfo(track, result);
			}
		}
		/**
		 * Clears the request and removes progress dialog 3 directly, without posting to the
		 * handler.
		 */
		void onCancelled() {
			activity.currentTask = null;
			activity.pendingTrack = null;
			activity.removeDialog(3);
		}
	}
}
