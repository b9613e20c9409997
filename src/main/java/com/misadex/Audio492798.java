/*
 * Shows a playlist screen whose rows live in a RecyclerView, controls playback through a bound
 * AudioService and downloads through a bound AudioCacheService, and keeps the player controls,
 * seek bar and title in step with local broadcasts from those services. onCreate either builds the
 * playlist from resource arrays or asks Audio492798_PlaylistManager to load or expand one, whose
 * result arrives later through PlaylistManagerReceiver. onStart binds both services and registers
 * three receivers, and onStop saves, unbinds and unregisters them, so the services and receivers
 * are wired up only between those two callbacks. The service connections, receivers and
 * CacheSyncTask all share the playlist, audioService and audioCacheService fields. Setting a
 * ringtone, notification or alarm sound first passes a WRITE_SETTINGS check and then a storage
 * permission check, tracked through pendingPermissionRequest and pendingTrackIndex, before
 * SetRingtoneService is started.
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
import java.lang.ref.WeakReference;

/**
 * Implements the click listener and the two PlaylistAdapter callbacks so the adapter can route row
 * taps and context menu creation back to this activity, which owns the playlist and the service
 * references.
 */
public class Audio492798 extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Preferences file for the playlist modes (shuffle, repeat).
    private static final String AUDIO_ACTIVITY_PREF = "com.misadex.AudioActivity";

    /**
     * File name handed to the playlist manager for every load, save and expand request, and to the
     * reload intent built for download-then-play, so all of them read and write the same stored
     * playlist.
     */
    private static final String STREAM_PL_JSON = "Audio492798_playlist.json";

    /**
     * Cache manifest loaded into AudioCacheService as soon as it binds, before the first cache
     * sync runs.
     */
    private static final String CACHE_MANIFEST = "Audio492798_cache.dat";

    // Keys for shared preferences:

    private static final String LAST_TRACK_KEY = "listIndex";
    /**
     * Stored under the preference name "playerState": the playlist's player state enum name,
     * written by savePlaybackState.
     */
    private static final String LAST_PLAYLIST_KEY = "playerState";
    /**
     * Stored under the preference name "currentTrack": the playlist's current track index.
     * LAST_TRACK_KEY above stores the first fully visible list row, which refreshPlaylistAdapter
     * scrolls back to.
     */
    private static final String LAST_POSITION_KEY = "currentTrack";
    /**
     * REPEAT_MODE_KEY and PLAYLIST_MODE_KEY hold enum names in the AUDIO_ACTIVITY_PREF file from
     * getPrefs, not in the per-activity preferences used for the keys above; PLAYLIST_MODE_KEY
     * holds the shuffle mode.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    // Intent extras and broadcast actions:

    private static final String EXTRA_TRACK_INDEX = "com.misadex.extra.TRACK_INDEX";
    /**
     * Every intent built in this class puts 0 for this extra.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.misadex.extra.PLAYER_TYPE";
    /**
     * Key for the playlist file name in intents sent to the playlist manager; each one passes
     * STREAM_PL_JSON.
     */
    private static final String EXTRA_FILENAME_KEY = "com.misadex.PlaylistManager.extra.FILENAME";

    /**
     * The five actions from STATE_CHANGED to ERROR form the filter that onStart registers for
     * AudioServiceReceiver on the LocalBroadcastManager.
     */
    private static final String STATE_CHANGED = "com.misadex.broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED = "com.misadex.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED = "com.misadex.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED = "com.misadex.broadcast.TRACK_CHANGED";
    private static final String ERROR = "com.misadex.broadcast.ERROR";

    /**
     * Result actions from SetRingtoneService, registered in onStart for SetRingtoneReceiver.
     */
    private static final String ACTION_RINGTONE_SET = "com.misadex.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_SET_RINGTONE_ERROR = "com.misadex.SetRingtoneService.ERROR";

    /**
     * Results from the playlist manager; PlaylistManagerReceiver branches on these five actions.
     */
    private static final String PLAYLIST_LOADED =
            "com.misadex.Audio492798.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED =
            "com.misadex.Audio492798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED =
            "com.misadex.Audio492798.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED =
            "com.misadex.Audio492798.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR =
            "com.misadex.Audio492798.PlaylistManager.broadcast.ERROR";

    /**
     * Shown as current and total time whenever the service reports -1 or nothing from this
     * playlist is playing.
     */
    private static final String DEFAULT_DURATION_TIME = "0:00";

    /**
     * Marks "no color given" for accentColor, applyTheme and onToolbarSwatchReady. As an ARGB int,
     * -1 is also opaque white, so a real white color passed in takes the same path as no color.
     */
    private static final int UNSPECIFIED_COLOR = -1;

    // Codes for requesting permissions.

    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    /**
     * Request codes 1 to 3 serve both as runtime permission request codes and as the selector in
     * handleSaveRequest and onRequestPermissionsResult for the RingtoneManager type (ringtone,
     * notification, alarm).
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;
    /**
     * Request code for the settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS_FOR_RINGTONE = 50;

    // Options menu item identifiers; see res/menu/audio_list_options_menu.

    private static final int REFRESH_ID = R.id.refresh;

    // Dialog identifiers.

    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Ids for the managed dialogs: 2 is the info dialog itself and 3 is the progress dialog shown
     * while its data is fetched.
     */
    private static final int GET_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Shared by every instance; only isParentReachable uses it.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    // UI Elements:

    protected RecyclerView recyclerView;
    /**
     * Read by savePlaybackState for the first fully visible row and by refreshPlaylistAdapter to
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Background color for the controls bar, set when onToolbarSwatchReady gets a real color.
     */
    private int toolbarColor;
    /**
     * Starts at UNSPECIFIED_COLOR and is replaced in onCreate; both share handlers pass it to
     * AppUtils.getAppName for their fallback text.
     */
    int accentColor = -1;

    /**
     * The seek bar and the three text views are looked up lazily and cached; onStop clears seekBar
     * and trackTitleView so they are found again on the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Found once in onCreate or lazily in updatePlayPauseButtons; at most one of the two is
     * visible at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Text currently shown as the track title
    private String statusText;

    /**
     * Permission request code and track index waiting for a permission answer; -1 means none. Both
     * are always set together and cleared together, and the permission callbacks read them because
     * they get no track index of their own.
     */
    private int pendingPermissionRequest = -1;
    /**
     * A value of -1 here also stops onActivityResult from resuming a request.
     */
    private int pendingTrackIndex = -1;

    // -------- Fields related to player settings
    private PlayerType playerType = PlayerType.STREAM;

    // -------- Fields related to playlist management

    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding pendingTask;

    /**
     * One Toast reused by showToast, so repeated mode changes update a single message.
     */
    private Toast toast = null;
    /**
     * Icon and text colors for the controls; applyTheme recomputes both, and activeColor is the
     * tint for the shuffle and repeat indicators in their off state.
     */
    private int normalColor = -536870913, activeColor = -536870913;
    /**
     * serviceBinding is set when a bind is requested and cleared only in onStop, so onStart
     * doesn't bind the player twice while a connection is still pending. cacheBound gates the
     * cache sync started by playlist broadcasts.
     */
    private boolean serviceBound = false, cacheBound, serviceBinding = false;
    /**
     * Feature switches checked both when the context menu is built and when one of its items is
     * picked; shareMenuEnabled controls the share item in the options menu.
     */
    private boolean ringtoneEnabled = true, notificationSoundEnabled = true,
        alarmSoundEnabled = true, shareEnabled = true, shareMenuEnabled = true;

    // -------- Fields related to getting track info
    boolean showingTrackInfo;
    /**
     * Root view of the info dialog, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched. It is parcelled into the saved state, so a recreated
     * activity can redo the lookup when the progress dialog is shown again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Values the info dialog shows; onPrepareDialog hides the heading, divider and text of every
     * field that is null or empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
        trackInfoShoutcast, trackInfoDescription;
    /**
     * Scroll offset of the info dialog's description, restored after the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * Flipped on every blinker tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean dialogTextVisible = false;
    /**
     * Running lookup task; it is cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared whenever a result or failure is handled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose lookup gave no usable result; a later request for that
     * same URL skips the network and shows the item's own info instead.
     */
    volatile String lastBadHtml;

    // -------- Fields related to sync with cache service
    private CacheSyncTask cacheSyncTask;
    /**
     * Each receiver is created and registered in onStart only while null, and unregistered and
     * nulled in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set when the player binding connects and cleared only in onDestroy; most calls into the
     * service check it for null first.
     */
    private AudioService audioService;
    /**
     * Set when the cache binding connects and cleared in onStop, so cache actions fall back to
     * starting the service by intent while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Created with the activity on the main thread, so every Runnable posted through it runs on
     * the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * True when the resource arrays must be expanded by the playlist manager rather than built
     * directly; it gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Consumed by whichever runs first with both a playlist and a bound service,
     * refreshPlaylistAdapter or onServiceConnected; both then clear it.
     */
    private boolean autoPlayOnStart;
    private int autoPlayTrack = -1;  // index to autoplay, if different from currently playing index

    // --------
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu starts the spinner once the menu item is found.
     */
    private boolean progressStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * Set when this instance is being torn down for a configuration change, and cleared in
     * onPause.
     */
    private boolean activityRetained;

    /**
     * Display rotation at creation time, or -1 when the display isn't available.
     */
    private int displayRotation = -1;

    // ServiceConnection for audio service
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Runs on every (re)connection: it stores the service, refreshes the controls, adopts or
        // hands over the playlist, consumes any pending autoplay request and repaints the shuffle
        // and repeat indicators from the stored preferences.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // Get service
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // The service taken from the binder may be null; the null checks below cover that
            // case.
            serviceBound = true;

            // Update UI by connected/bound state
            refreshPlaybackUi();

            // When the service is already paused on this playlist, restart the blinking current
            // time so the paused state shows after reconnecting.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Handle current playlist
            if (playlist != null && audioService != null) {
                // An empty service adopts the activity's playlist. A service holding the same
                // logical playlist wins instead: the local field and the adapter switch to the
                // service's object, so both share one current index.
                Playlist servicePlaylist = audioService.getPlaylist();
                // Computed before setPlaylist runs, so it reflects the service as it was found.
                // For example, stopped gives true; paused on another playlist gives true; paused
                // on this one, or playing anything, gives false.
                boolean autoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
                // A service on a different, non-empty playlist keeps it; the activity keeps its
                // own copy and only autoplay can take the service over.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Take the playlist held by the service.
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A specific autoplay track takes priority over autoPlayOnStart. As in
                // refreshPlaylistAdapter, playback starts only while the service is stopped, or
                // paused on another playlist. Both flags are cleared so whichever path runs first
                // consumes them.
                if (autoPlayTrack >= 0) {
                    if (autoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    // Both flags are cleared even when autoPlay was false, so an autoplay request
                    // never outlives the first connection.
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (autoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // Refresh shuffle mode
            updateShuffleIndicator(loadShuffleMode());

            // Refresh repeat mode
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here.
            serviceBound = false;
        }
    };

    // ServiceConnection for cache service; applies the cache manifest.
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Stores the cache service, selects its cache file, loads this screen's manifest and then
        // starts a sync, so the sync runs after both calls have returned.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            // Lets PlaylistManagerReceiver start a sync whenever a new playlist arrives.
            cacheBound = true;

            // Apply cache manifest
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.load(CACHE_MANIFEST);
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears the pending task together with the binding flag.
            pendingTask = null;
        }
    };

    // -------- Timer for blinking the current time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Alternates the current-time view each tick while playback is paused. It does nothing
        // until currentTimeView has been looked up; stopTrackTitleBlink stops the timer and makes
        // the view visible again.
        @Override
        public void run() {

            if (currentTimeView != null) {
                currentTimeView.setVisibility(dialogTextVisible ? View.VISIBLE : View.INVISIBLE);
                dialogTextVisible = !dialogTextVisible;
            }
        }
    });

    // Runnable for updating the progress during playback; runs on the UI thread.
    private Runnable progressUpdater = new Runnable() {

        // Posted through the seek bar, one second apart. It reposts itself only while the service
        // reports playing, so the chain ends on pause or stop and refreshPlaybackUi starts it
        // again.
        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // The service returns -1 when it has no position; the text then shows the 0:00
                    // placeholder, while -1 is still passed to setProgress unchanged.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText(DEFAULT_DURATION_TIME);
                    }

                    // Keep updating while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // When an entry is clicked, always begin playing (if it is a track).
    @Override
    public void onTrackClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION from a row being removed, are
        // ignored; any other tap starts playback at that index.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id of each menu item encodes the action and its item id the track index;
     * onContextItemSelected decodes both. Here 6 is track info, 1 ringtone, 2 notification sound,
     * 3 alarm sound and 4 share. Invalid positions get no menu items.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);

            // Track info is offered only when an item exists at the index; otherwise a generic
            // header is used.
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone needs a phone-capable device as judged by hasTelephony; the other sounds
            // don't.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            
            if (notificationSoundEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            
            if (alarmSoundEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds "title (artist, album, year) uri" and wraps it in R.string.listening_to, so even a
     * null item returns the formatted string with an empty description. For example, title "Song",
     * no artist, album "Live", year "1999", local file gives "Song (Live, 1999)".
     */
    private String describeTrack(AudioItem file) {
        
        String description = "";
        
        // A null item leaves the description empty.
        if (file == null) {
            // Use empty string
        }
        else if (file.title == null || file.title.length() <= 0) {
            
            // Without a title, fall back to the item's URI.
            
            if (file.url != null && file.url.length() > 0) {
                // An untitled item is described by its URL alone, with no extra fields, whether it
                // is remote or local.
                description = file.url;
            }
            
        }
        else {
            
            // The Audio Item has a valid title, use it.
        
            description = file.title;

            // Each field counts as present only when it is non-null and non-empty.
            boolean namePresent = (file.artist != null && file.artist.length() > 0),
                    addlName1Present = (file.album != null && file.album.length() > 0),
                    addlName2Present = (file.year != null && file.year.length() > 0);

            // The title is followed (optionally) by a comma-separated list
            // in parentheses of the item's artist, album and year.
            if (namePresent || addlName1Present || addlName2Present) {

                // Only the fields that are present are joined with ", ", so no empty slots appear.
                // For example, artist "A" and year "1999" without album give " (A, 1999)".
                description += " (";

                if (namePresent) {
                    description += file.artist;

                    if (addlName1Present) {
                        description += ", " + file.album;
                    }

                    if (addlName2Present) {
                        description += ", " + file.year;
                    }

                } else {
                    if (addlName1Present) {
                        description += file.album;

                        if (addlName2Present) {
                            description += ", " + file.year;
                        }
                    } else {
                        if (addlName2Present) {
                            description += file.year;
                        }
                    }
                }

                description += ")";
            }

            // Append the item's URI
            if (file.isRemote()) {
                // Remote items get their URL appended after a space; local items never carry a URL
                // in this branch.
                description += (description.length() > 0) ? " " : "";
                description += file.url;
            }
        }
        
        return getString(R.string.listening_to, description);
    }

    /**
     * Records the request code and track index first, because the rationale dialog and
     * onRequestPermissionsResult read them later instead of taking arguments. With storage
     * permission already granted, the sound is set at once. Otherwise either a rationale dialog is
     * shown whose OK button requests the permission, or the permission is requested directly;
     * onRequestPermissionsResult then finishes the job.
     */
    private void handleSaveRequest(int saveRequestCode, int trackIndex) {

        pendingPermissionRequest = saveRequestCode;
        pendingTrackIndex = trackIndex;

        // Check if the permission for writing is granted.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The rationale dialog's cancel and negative paths both clear the trackers, so a
                // stale index can't be used by a later permission answer.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {

                                    case Dialog.BUTTON_POSITIVE:
                                        // Ask for permission.
                                        // Callback in onRequestPermissionsResult
                                        // will call setRingtone.
                                        ActivityCompat.requestPermissions(Audio492798.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:

                                        // Clear tracker variables for permission request
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {

                                // Clear tracker variables for permission request
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );

            } else {

                // No explanation needed, request the permission.
                // Callback in onRequestPermissionsResult will call setRingtone.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        saveRequestCode);
            }
        } else {

            // The request code picks the RingtoneManager type: 1 ringtone, 2 notification, 3
            // alarm. Any other code sets nothing but still clears the trackers below.
            switch (saveRequestCode) {

                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Permission already granted, so clear tracker variables here.
            pendingPermissionRequest = -1;
            // Cleared here because no permission callback will follow on this path.
            pendingTrackIndex = -1;
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title reported for analytics, taken from the same string resource as the toolbar title.
        return getString(R.string.Audio492798_activity_title);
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
        // Class names of the activities that count as parents, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Handle changed write settings permission response
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        // Only the settings-screen round trip is handled here. The result code is not consulted;
        // canWriteSettings is checked again instead, and if a request is still pending the storage
        // permission step runs next. Without the permission the request is dropped.
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_SETTINGS_FOR_RINGTONE) {
            
            if (canWriteSettings()) {
                
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    handleSaveRequest(pendingPermissionRequest, pendingTrackIndex);
                }
            }
            else {
                
                // Clear tracker variables for permission request
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        
        // Every result, including this one, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Handles the player control buttons.

    @Override
    public void onClick(View view) {

        // Play hands the activity's playlist to the service and starts it by intent at the
        // playlist's current index (0 without a playlist). Pause and stop send the service's own
        // actions and rely on its STATE_CHANGED broadcast to update the controls.
        if (view == null) {
            return;
        }

        final int btnID = view.getId();

        // Play button clicked
        if (btnID == R.id.play) {

            if (audioService != null) {

                audioService.setPlaylist(playlist);
                // Playback starts from the beginning of the track rather than from a saved
                // position.
                audioService.resumePosition = 0;

                // Start audio service using play intent
                Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playerIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                playerIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(playerIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        // Pause button clicked
        else if (btnID == R.id.pause) {

            // The UI is updated when AudioService broadcasts its state change.

            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        // Stop button clicked
        else if (btnID == R.id.stop) {

            if (audioService != null) {

                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

        }
        // Previous button clicked
        else if (btnID == R.id.prev) {

            // Action depends on whether the service is playing this playlist

            if (isPlayingCurrentPlaylist()) {
                // The service moves to the previous track itself and its broadcasts update the
                // list.
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else {
                // When the service is on another playlist or absent, prev and next only move the
                // local current index and redraw the list, so the highlighted row changes but
                // nothing plays.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        // Next button clicked
        else if (btnID == R.id.next) {

            // Action depends on whether the service is playing this playlist

            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        // Shuffle button clicked
        } else if (btnID == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes, starting from the stored preference rather
            // than from the playlist object.
            if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        // Repeat button clicked
        } else if (btnID == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
            // toast.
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

    /**
     * The item id carries the track index and the group id the action; an id of -1 or an unknown
     * group goes to the superclass. Groups 11 to 19 (play, download, pause, stop, rewind, delete)
     * are handled here too, though onCreateTrackContextMenu in this class adds only groups 1 to 4
     * and 6. A handled group that falls through to break still returns true at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        
        // The item id holds the track index
        int trackIndex = item.getItemId();
        
        // Matches the group id onCreateTrackContextMenu uses for the track info entry.
        final int trackInfoID = 6;

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int itemID = item.getGroupId();
        Intent sharingIntent = null;

        switch (itemID) {

            // Play the track
            case 14:
            case 15:
                
                playTrackAt(trackIndex);
                
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                
                break;
            case 1:

                // A disabled feature breaks out and still returns true at the end without doing
                // anything.
                if (ringtoneEnabled) {

                    // Stage one checks WRITE_SETTINGS; without it the settings screen is offered,
                    // and onActivityResult resumes with handleSaveRequest if the user grants it
                    // there.
                    if (canWriteSettings()) {
                        // Permission is already granted, so just set the ringtone.
                        handleSaveRequest(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE,
                                trackIndex);
                    } else {
                        // Need to request WRITE_SETTINGS permission.
                        // If permission is granted, re-try setting the ringtone.
                        requestWriteSettingsPermission(
                                MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE,
                                trackIndex);
                    }

                    return true;

                }
                
                break;
            case 2:
                
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        // Permission is already granted, so just set the sound.
                        handleSaveRequest(
                                MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND,
                                trackIndex);
                    } else {
                        // Need to request WRITE_SETTINGS permission.
                        // If permission is granted, re-try setting the sound.
                        requestWriteSettingsPermission(
                                MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND,
                                trackIndex);
                    }

                    return true;

                }
                
                break;
            case 3:
                
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        // Permission is already granted, so just set the sound.
                        handleSaveRequest(
                                MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND,
                                trackIndex);
                    } else {
                        // Need to request WRITE_SETTINGS permission.
                        // If permission is granted, re-try setting the sound.
                        requestWriteSettingsPermission(
                                MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND,
                                trackIndex);
                    }

                    return true;

                }
                
                break;
            case 4:
                
                if (shareEnabled) {
                    // Share builds plain text from describeTrack, falling back to a text built
                    // from the app name when it comes back empty.
                    if (playlist != null) {
                        
                        AudioItem file = playlist.getItem(trackIndex);
                        
                        if (file != null) {

                            String sharingText = describeTrack(file);
                            
                            if (sharingText.length() == 0) {
                                sharingText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }
                            
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT,
                                    sharingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                        return true;
                    }
                }
                
                break;
            case trackInfoID:
                if (playlist != null) {
                    AudioItem file = playlist.getItem(trackIndex);
                    if (file != null) {
                        file.type.isLiveStream();
                        // The lookup isn't started here: showing the progress dialog triggers
                        // onPrepareDialog, which reads this field and starts the task.
                        pendingTrackInfoItem = file;
                        showDialog(GET_TRACK_INFO_DIALOG_ID);
                    }
                }
                return true;
            // Pause
            case 16:
                // Pause and stop apply only when the service holds this playlist and the index is
                // its current track; otherwise they break and still return true.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {

                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, Audio492798.this,
                            audioService.getClass()));
                    return true;
                }
                
                break;
            // Stop
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {

                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, Audio492798.this,
                            audioService.getClass()));
                    return true;
                }
                
                break;
            // Rewind to the start
            case 18:
                // For the playing track the service seeks to 0 and its cached progress is zeroed;
                // for any other track only the cached progress is zeroed, and only while the cache
                // service is bound. The list is then redrawn so the row's progress updates.
                if (audioService != null && playlist != null) {
                    boolean wasChanged = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String latestUri = playlist.getUrl(trackIndex);
                            audioCacheService.setProgress2(latestUri, 0);
                        }
                        wasChanged = true;
                    } else if (audioCacheService != null) {
                        String latestUri = playlist.getUrl(trackIndex);
                        audioCacheService.setProgress2(latestUri, 0);
                        wasChanged = true;
                    }
                    if (wasChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Download, then play
            case 11:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(trackIndex);
                    // Live streams and items that can't be downloaded are skipped; the method then
                    // returns true through the final return.
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {

                        // Create an intent for playing the item once it is downloaded

                        int requestCode = IdGenerator.nextId();
                        // The PLAY intent carries the track index, playlist id, manager action
                        // prefix and title, plus a PendingIntent that reloads STREAM_PL_JSON, so
                        // whatever fires it after the download can restore the playlist.
                        Playlist currentPlaylist = playlist;
                        String pendingItemTitle = downloadItem.title;

                        Intent playerIntent = new Intent("com.misadex.audio.action.PLAY", null, this,
                                AudioService.class);

                        playerIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                        playerIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (currentPlaylist != null) {
                            playerIntent.putExtra("com.misadex.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playerIntent.putExtra("com.misadex.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio492798_PlaylistManager.getActionPrefix());
                        if (pendingItemTitle != null && !pendingItemTitle.isEmpty()) {
                            playerIntent.putExtra("com.misadex.extra.TITLE", pendingItemTitle);
                        }

                        // Create intent for reloading playlist
                        Intent loadPlaylistIntent = Audio492798_PlaylistManager.createLoadIntent(this, STREAM_PL_JSON);
                        // Each PendingIntent gets its own fresh request code, because
                        // PendingIntents that differ only in their extras would otherwise match
                        // and share one stored intent.
                        int requestCode2 = IdGenerator.nextId();
                        PendingIntent reloadPlaylistPendingIntent = PendingIntent.getService(this, requestCode2, loadPlaylistIntent, 0);

                        playerIntent.putExtra("com.misadex.extra.PLAYLIST_LOAD_INTENT", reloadPlaylistPendingIntent);

                        // Create a PendingIntent for playing the item
                        PendingIntent playPendingIntent = PendingIntent
                                .getService(this, requestCode, playerIntent, 0);

                        if (playPendingIntent != null) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise a DOWNLOAD intent starts the service with the URI, an
                            // autoplay flag and the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(downloadItem.url, false, true, playPendingIntent);
                            } else {
                                // Start the audio cache service.

                                Intent cachePlayIntent = new Intent("com.misadex.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cachePlayIntent.putExtra("com.misadex.extra.FROM_URI",
                                        downloadItem.url);

                                cachePlayIntent.putExtra("com.misadex.extra.AUTOPLAY", true);
                                cachePlayIntent.putExtra("com.misadex.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);

                                startService(cachePlayIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }

                        return true;
                    }
                }
                break;
            // Download
            case 12:
                if (playlist != null) {
                    AudioItem file = playlist.getItem(trackIndex);
                    // A download without playback uses downloadQuietly when bound, or a DOWNLOAD
                    // intent with autoplay false when not.
                    if (file != null && file.isDownloadable() && !file.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadQuietly(file.url);
                            return true;
                        } else {
                            // Start the audio cache service.
                            Intent cacheIntent = new Intent("com.misadex.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.misadex.extra.FROM_URI",
                                    file.url);

                            cacheIntent.putExtra("com.misadex.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                }
                break;
            // Cancel download
            case 13:
                // Cancelling needs a bound cache service; without one the choice is ignored and
                // true is returned.
                if (playlist != null && audioCacheService != null) {
                    AudioItem file = playlist.getItem(trackIndex);
                    if (file != null) {
                        audioCacheService.cancelDownload(file.url);
                        return true;
                    }
                }
                break;
            // Delete download
            case 19:
                // Deleting works either way: directly when bound, or by starting the cache service
                // with a DELETE intent.
                if (playlist != null) {
                    AudioItem file = playlist.getItem(trackIndex);
                    if (file != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(file.url);
                            return true;
                        } else {
                            // Start the audio cache service.
                            Intent cacheIntent = new Intent("com.misadex.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.misadex.extra.FROM_URI",
                                    file.url);

                            startService(cacheIntent);
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Inflates the controls, wires the buttons, sets up the list, restores saved track-info and
     * spinner state, decides autoplay, then either builds the playlist at once or asks the
     * playlist manager for it, and finally records rotation and applies the default theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Audio492798_activity_title);

        // Configure player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // NO_ID as the inflated id keeps the id set in the inflated layout, which
        // onToolbarSwatchReady looks up as R.id.music_controls.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields may already be set, so they are looked up only when null.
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

        // Adapter setup
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use a linear layout manager
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Replaced only while still unspecified, so a color chosen earlier is kept.
        if (accentColor == UNSPECIFIED_COLOR) {
            accentColor = AppUtils.getAppNameId(this);
        }

        boolean gettingTrackInfo = false;

        // A pending lookup or an open info dialog marks gettingTrackInfo, which below forces the
        // playlist load with a max age of 0 instead of one day.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;

            // This key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Restores the previous title text before the service connects, so the title doesn't
            // flash the placeholder.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // An explicit track index to autoplay, or -1 for none; onServiceConnected or
            // refreshPlaylistAdapter consumes it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay on an ordinary launch, but not on re-creation
        // or when launched from the notification.

        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // While the playlist manager is already loading or expanding, nothing new is requested;
        // its broadcast will deliver the playlist. Otherwise an expandable playlist is loaded from
        // its saved file and a plain one is built here from the four resource arrays.
        if (!Audio492798_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio492798_track_types,
                    R.array.Audio492798_track_files);
            
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; while track info is pending or
                // open the value is 0.
                loadPlaylistIfStale(!showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000 : 0);
            } else {
                // Build the playlist from resources.

                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio492798/playlist_926935_700909_492798";
                builder = builder.addTracks(this, R.array.Audio492798_track_files,
                        R.array.Audio492798_track_titles,
                        R.array.Audio492798_track_descriptions,
                        R.array.Audio492798_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                // The class name serves as the playlist id, the same id expandPlaylist gives its
                // playlist, so playlists from either path can be matched against the one the
                // service holds.
                builder.id = getClass().getName();
                playlist = builder.build();
                // Builds the adapter at once; the autoplay inside runs only if the service has
                // already connected.
                refreshPlaylistAdapter();
            }
        } else {
            // On recreation the restored flags are kept; on a fresh start they are recomputed from
            // the resource arrays.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio492798_track_types,
                    R.array.Audio492798_track_files);
            }

            if (Audio492798_PlaylistManager.isExpanding(this)) {
                // The options menu may not exist yet, so startRefreshSpinner may only record the
                // request for onCreateOptionsMenu.
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Record the display rotation
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set built-in theme
        applyTheme(UNSPECIFIED_COLOR);
    }

    /**
     * Managed dialogs are created once per id and refilled in onPrepareDialog each time they are
     * shown; removeDialog discards the progress dialog so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case TRACK_INFO_DIALOG_ID:

                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Clearing the flag on OK or cancel stops a recreated
                                        // activity from reopening the dialog from saved state.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
            case GET_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(Audio492798.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running lookup and drops the
                        // pending item, so no result reopens the info dialog later.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
            return progressDialog;
            default:
        }
        // The progress dialog case returns before this line; unknown ids reach the superclass.
        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu, pins share as an action when enabled or removes it, and keeps the
     * refresh item only when the playlist is expandable. A spinner requested before the menu
     * existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuItem share = null;
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Reset on every inflation so startRefreshSpinner never works on an item from an older
        // menu.
        refreshMenuItem = null;
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(REFRESH_ID);
            if (progressStartPending) {
                startRefreshSpinner();
            }
        } else {
            menu.removeItem(REFRESH_ID);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean itemHandled = true;

        // Refresh saves the scroll state, then forces a new expansion, whose result arrives as
        // PLAYLIST_EXPANDED.
        switch (item.getItemId()) {
            case REFRESH_ID:

                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Left unhandled so the superclass also sees the item after the mode is set.
                itemHandled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat items count as handled only when a playlist exists; without one the
                // mode isn't changed.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.share: {

                    String nowPlayingText = "";
                    // The service's now-playing text is preferred; without a track from the
                    // service, the local current item is described instead, and the app name is
                    // the last fallback.
                    if (audioService != null && audioService.hasTrack()) {

                        // Use the service's now-playing text.
                        String serviceText = audioService.getNowPlayingText();

                        // The no_track placeholder counts as no text, so it is never shared.
                        if (serviceText != null && serviceText.length() > 0
                                && !serviceText.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, serviceText);
                        }

                        // Append the URI of the current item, if available.
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null && currentItem.isRemote()) {
                            // A remote item's URL is appended even when there is no now-playing
                            // text, in which case it becomes the whole text.
                            nowPlayingText = nowPlayingText.length() > 0 ? nowPlayingText + " " : "";
                            nowPlayingText += currentItem.url;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = describeTrack(playlist.getCurrentItem());
                    }

                    if (nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                    }

                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT,
                            nowPlayingText);

                    startActivity(sharingIntent);
                }
                break;
            case R.id.goto_current_track:

                // This item always shows the same toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            case R.id.stop:

                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            default:
                itemHandled = false;
        }

        return itemHandled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Saves the scroll position and current index on every pause, so refreshPlaylistAdapter
        // can restore them later.
        savePlaybackState();
        activityRetained = false;
    }

    /**
     * For the info dialog it fills the views from the trackInfo fields, but only while
     * showingTrackInfo is set. For the progress dialog it starts the lookup: live streams use
     * UrlMetadataTask unless the URL matches lastBadHtml, packaged assets use AssetInfoTask on an
     * asset file descriptor, and anything else uses StreamInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:

                TextView textView;
                boolean active;

                if (showingTrackInfo && trackInfoView != null) {

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title text rather than
                        // a blank.
                        textView.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title));
                    }

                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading),
                            artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    // The artist, album, year, trackInfoShoutcast and description blocks below
                    // repeat one pattern: a non-empty value shows its heading, divider and text,
                    // and an empty one hides all three.
                    active = trackInfoArtist != null && trackInfoArtist.length() > 0;
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (active) {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumLabel = trackInfoView.findViewById(R.id.album_heading),
                            albumDivider = trackInfoView.findViewById(R.id.album_line);
                    active = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (active) {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.GONE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearLabel = trackInfoView.findViewById(R.id.year_heading),
                            yearDivider = trackInfoView.findViewById(R.id.year_line);
                    active = trackInfoYear != null && trackInfoYear.length() > 0;
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (active) {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.GONE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading),
                            shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    active = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (active) {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.GONE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View commentLabel = trackInfoView.findViewById(R.id.description_heading),
                            commentDivider = trackInfoView.findViewById(R.id.description_line);
                    active = trackInfoDescription != null && trackInfoDescription.length() > 0;
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (active) {
                        if (commentLabel != null) {
                            commentLabel.setVisibility(View.VISIBLE);
                        }
                        if (commentDivider != null) {
                            commentDivider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Posted so the scroll runs after the text is laid out; scrolling
                            // before layout has no content height to scroll within.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                            
                        }
                    } else {
                        if (commentLabel != null) {
                            commentLabel.setVisibility(View.GONE);
                        }
                        if (commentDivider != null) {
                            commentDivider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            case GET_TRACK_INFO_DIALOG_ID:

                // The lookup works on a local copy, because callbacks clear the field once they
                // finish.
                final AudioItem pendingItem = pendingTrackInfoItem;

                if (pendingItem != null) {

                    if (pendingItem.type.isLiveStream()) {

                        // A URL that last returned nothing shows the item's own info at once
                        // instead of fetching again; so does a null URL, because
                        // isDifferentFromLastBad is false for null.
                        boolean gotHtml = isDifferentFromLastBad(pendingItem.url);
                        if (gotHtml) {
                            pendingTrackInfoItem = pendingItem;
                            UrlTrackInfoCallback urlCallback = new UrlTrackInfoCallback(Audio492798.this, pendingItem);
                            UrlMetadataTask urlTask = new UrlMetadataTask(urlCallback);
                            trackInfoTask = urlTask;
                            urlTask.execute(new String[]{pendingItem.url});
                        } else {
                            showTrackInfo(pendingItem, StreamInfo.empty());
                        }
                    } else {

                        pendingTrackInfoItem = pendingItem;

                        MetadataTrackInfoCallback callback =
                                new MetadataTrackInfoCallback(Audio492798.this, pendingItem);

                        // Read the metadata from the packaged asset
                        if (pendingItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;

                            try {
                                String assetName = pendingItem.url;
                                // The playlist folder is prepended when it is set and non-empty.
                                // For example, folder "audio" and url "a.mp3" open "audio/a.mp3";
                                // with no folder just "a.mp3".
                                String assetRoot = playlist != null ? playlist.folder : null;

                                assetName = assetRoot != null && !"".equals(assetRoot) ?
                                        assetRoot + "/" + assetName : assetName;

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new TrackInfoFailure(Audio492798.this, pendingItem));
                                }
                            }

                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{pendingItem.url});
                        }
                    }
                } else {
                    // With no pending item, for example after a restore that saved none, the
                    // progress dialog is closed. The removal is posted, so it runs after this
                    // prepare call has returned.
                    if (handler != null) {
                        handler.post(new ClearTrackInfoPending(Audio492798.this));
                    }
                }

                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown, so they follow changes made through the control buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);

        if (submenuItem != null) {
            SubMenu submenuItems = submenuItem.getSubMenu();
            if (submenuItems != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                MenuItem item = submenuItems.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenuItems = submenuItem.getSubMenu();
            if (submenuItems != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenuItems.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage permission step using pendingTrackIndex, since the callback carries no
     * index. An empty grantResults array, as from an interrupted request, counts as a denial. The
     * trackers are cleared after every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {

            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, so retry setting the ringtone.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, so retry setting the sound.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, so retry setting the sound.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear tracker variables for permission request
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {

        // For expandable playlists, refreshes ads and acts on the manager's last status: EXPANDED
        // asks for a fresh expansion, and SAVED reloads the stored file if it is older than one
        // day.
        super.onRestart();

        if (playlistExpandable) {

            AdHelper.refresh();

            PlaylistStatus status = Audio492798_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * 60 * 60 * 1000);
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
        // Called after onPause when the activity is recreated for a configuration change, so the
        // flag stays true until this instance is destroyed.
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores. The keys must match those read there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is read from the live view only while it is showing;
        // otherwise nothing is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type preference, binds both services, registers the three receivers and
     * refreshes the controls. That refresh runs before any connection completes, so it first shows
     * the idle state until onServiceConnected refreshes again.
     */
    @Override
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // -------- Set up services

        // Bind to the audio service if it is not bound
        if (!serviceBound && !serviceBinding) {
            // Marked before bindService so a second onStart during the pending bind doesn't bind
            // again.
            serviceBinding = true;
            Intent playerIntent = new Intent("com.misadex.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        bindService(new Intent("com.misadex.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);

        // Register the broadcast receivers

        if (audioServiceReceiver == null) {
            // Only action strings matching this filter and the default category reach the
            // receiver.
            IntentFilter filter = new IntentFilter(STATE_CHANGED);
            filter.addAction(NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(POSITION_CHANGED);
            filter.addAction(TRACK_CHANGED);
            filter.addAction(ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_SET_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register the playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(PLAYLIST_LOADED);
            playlistFilter.addAction(PLAYLIST_NOT_LOADED);
            playlistFilter.addAction(PLAYLIST_SAVED);
            playlistFilter.addAction(PLAYLIST_EXPANDED);
            playlistFilter.addAction(PLAYLIST_ERROR);
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {

                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache sync, unbinds both services, unregisters the receivers, drops cached views and
     * stops the spinner.
     */
    @Override
    protected void onStop() {

        super.onStop();

        // Save the playlist unless the playlist manager is saving it.
        if (playlistExpandable && !Audio492798_PlaylistManager.isSavingOrExpanding(this)) {
            // The playlist is handed to the manager through its static setter just before the SAVE
            // intent is sent.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the player service
        if (serviceBound || serviceBinding) {
            // serviceBinding also counts, because a bind can be pending before onServiceConnected
            // sets serviceBound.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        // Cleared so cache actions after stop fall back to starting the service by intent.
        audioCacheService = null;

        // Unregister the broadcast receivers

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next refresh looks these views up again instead of using ones from before
        // the stop.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * A real toolbar color also becomes the controls bar background; the text color is always
     * passed on to applyTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int textColor) {

        if (rgb != UNSPECIFIED_COLOR) {

            toolbarColor = rgb;

            // Change the background color of play controls.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores the first fully visible row plus the playlist's player state and current index in
     * this activity's private preferences.
     */
    private void savePlaybackState() {

        if (layoutManager == null) {
            return;
        }

        int lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION (-1), for example with an empty list, is stored as row 0.
        lastIndex = lastIndex != RecyclerView.NO_POSITION ? lastIndex : 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putInt(LAST_TRACK_KEY, lastIndex);

                if (playlist != null) {
                    editor.putString(LAST_PLAYLIST_KEY, playlist.playerState.name());
                    editor.putInt(LAST_POSITION_KEY, playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the values are on disk before the pause
                // completes.
                editor.commit();
            }
        }
    }

    /**
     * With UNSPECIFIED_COLOR the primary color of the toolbar theme becomes normalColor; if that
     * theme attribute is missing (0) normalColor keeps its previous value. activeColor is then the
     * theme's secondary color derived from normalColor, or normalColor itself without a theme.
     * Play, pause, prev, next and both time texts get normalColor; shuffle and repeat get
     * activeColor.
     */
    private void applyTheme(int color) {

        // Without a given color, take the text color of the toolbar theme.
        if (color == UNSPECIFIED_COLOR) {

            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                normalColor = color;
            }

        } else {
            normalColor = color;
        }

        activeColor = normalColor;

        int overlayTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (overlayTheme != 0) {
            activeColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, overlayTheme),
                    normalColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(normalColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(normalColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(normalColor);
        }
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; setRingtone only passes the
     * three supported types, and any other throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;

        switch (ringtoneType) {

            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    /**
     * Looks the view up on first use, and silently does nothing when the layout lacks it.
     */
    protected void setCurrentTimeText(String value) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    protected void setTotalTimeText(String value) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    protected void setTrackTitle(String value) {

        // Records statusText even when the view is missing, so saved state and the title checks in
        // refreshPlaybackUi and the receiver still see the latest title.
        statusText = value;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    // -------- Methods related to current playlist

    private SharedPreferences getPrefs() {
        // A named preferences file, unlike getPreferences used for scroll state, which is private
        // to this activity class.
        return getSharedPreferences(AUDIO_ACTIVITY_PREF, Context.MODE_PRIVATE);
    }

    /**
     * Moves the local current index first, even when nothing then plays. Playback starts only if
     * the adapter has an item at the index and a service is bound; the service is started by
     * intent at that index.
     */
    private void playTrackAt(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playerIntent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(playerIntent);

            // Cleared so the next title update looks the view up again.
            trackTitleView = null;

            // When the binding dropped, the same intent is used to bind again and the UI refresh
            // is left to onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    /**
     * Hands the manager a playlist without tracks but with this screen's name, id and modes, then
     * sends the resource array ids and the save file. SAVE_AFTER_EXPANDING asks for the result to
     * be written to STREAM_PL_JSON; the expanded list comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {

        // Start service for playlist manager
        Intent intent = new Intent("com.misadex.Audio492798.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio492798_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio492798/playlist_926935_700909_492798";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.id = getClass().getName();
        Audio492798_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.misadex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492798_track_files);
        intent.putExtra("com.misadex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492798_track_titles);
        intent.putExtra("com.misadex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio492798_track_descriptions);
        intent.putExtra("com.misadex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492798_track_types);
        intent.putExtra(EXTRA_FILENAME_KEY, STREAM_PL_JSON);
        intent.putExtra("com.misadex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second one makes the
     * receiver call expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.misadex.Audio492798.PlaylistManager.action.LOAD", null, this,
                Audio492798_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME_KEY, STREAM_PL_JSON);
        intent.putExtra("com.misadex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls back to the
     * saved row. Autoplay follows the same rule as onServiceConnected: it happens only while the
     * service is stopped, or paused on another playlist. Without a bound service the flags stay
     * set for onServiceConnected.
     */
    protected void refreshPlaylistAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new
                    PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio492798));
        } else {

            PlaylistAdapter qa = (PlaylistAdapter) recyclerView.getAdapter();
            if (qa != null) {
                qa.setPlaylist(playlist);
            }
        }

        // Restore the list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // The saved row may be past the end of a shorter playlist; scrollToPosition is given
            // it unchanged.
            int lastTrack = prefs.getInt(LAST_TRACK_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastTrack);
            }
        }

        // Start playback if requested and the service is idle or paused on another playlist.

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                // Cleared whether or not playback started, so autoplay happens at most once per
                // launch.
                autoPlayTrack = -1;

                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
                    playTrackAt(0);
                }
                autoPlayOnStart = false;
            }

        }

    }

    /**
     * The stored preference wins and defaults to OFF. Enum.valueOf throws IllegalArgumentException
     * for an unknown stored name rather than returning null, so the fallback chain below runs only
     * when getPrefs returns null.
     */
    private Playlist.RepeatMode loadRepeatMode() {

        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String repeatModeStr = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same rules as loadRepeatMode: the stored name wins, SEQUENTIAL by default, and the playlist
     * or service fallbacks apply only when there are no preferences.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String shuffleModeStr = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Hands the current playlist to the manager through its static setter, then asks it to write
     * STREAM_PL_JSON; the PLAYLIST_SAVED reply needs no action.
     */
    private void savePlaylist() {

        // Start service for playlist manager
        Intent intent = new Intent("com.misadex.Audio492798.PlaylistManager.action.SAVE", null, this,
                Audio492798_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME_KEY, STREAM_PL_JSON);
        Audio492798_PlaylistManager.setPlaylist(playlist);

        startService(intent);
    }

    // Moves the service over to a newly loaded playlist, keeping its current track.
    private void syncServicePlaylist(Playlist newPlaylist) {

        // Moves the service onto a newly loaded playlist while keeping its playing track. When the
        // service's playlist is a different object but the same logical playlist, the playing
        // index is found again: the old index is kept if its item matches the service's current
        // item, otherwise the current item is looked up in the new list by item and then by URL.
        // For example, a track playing at index 3 that now sits at index 5 makes 5 the new current
        // index.
        if (audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                Playlist.prepare();

                if (!servicePlaylist.isSameInstance(playlist)) {

                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A service on an unrelated playlist keeps its playlist untouched.
                        return;
                    }

                    int idx = servicePlaylist.getCurrentIndex();
                    if (idx == -1 ||
                            !AudioItem.same(servicePlaylist.getItem(idx), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            idx = newPlaylist.indexOf(item);
                            if (idx == -1) {
                                idx = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            idx = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(idx)) {
                        newPlaylist.setCurrentIndex(idx);
                    }
                }

                // The service's playback state is copied onto the new playlist before the service
                // adopts it.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Finds the seek bar again on every call. When the service is on this playlist it enables the
     * bar, sets duration and position with 0:00 fallbacks for -1, fills in the title if none is
     * shown yet, starts the progress loop while playing and installs the seek listener. Otherwise
     * every control is reset to the idle placeholders.
     */
    private void refreshPlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());

                    // Display track title
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        // The service text replaces the title only when no title is shown yet or
                        // it is the no_track placeholder, so error or cleared titles set by
                        // broadcasts are kept.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText(DEFAULT_DURATION_TIME);
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText(DEFAULT_DURATION_TIME);
                    }

                    // Start updating the progress while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {

                        // Only user drags seek, and only while the service is still on this
                        // playlist; the time text follows the drag either way.
                        if (fromUser && audioService != null) {

                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(i);
                            }

                            setCurrentTimeText(TimeFormatter.format(i));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText(DEFAULT_DURATION_TIME);
                setTotalTimeText(DEFAULT_DURATION_TIME);
                // The idle branch also stops the blink and redraws the list, so no row stays
                // marked as playing.
                setTrackTitle(getString(R.string.no_track));
                stopTrackTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is on this playlist; for example, playing=true on another playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {

        // Show the pause button only while this playlist is playing

        boolean showPlayButton = !(playing && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPlayButton) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (!showPlayButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    void stopTrackTitleBlink() {

        // Stop blinking and leave the current time visible
        if (blinker != null && currentTimeView != null) {
            // Forcing the view visible matters because the blinker may have stopped on an
            // invisible tick.
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Compares playlists only, so it is also true when the service is paused or stopped on
        // this playlist.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean hasTelephony() {

        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE counts as no phone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        
        // Before API 23 the permission is granted at install and always counts as writable; from
        // 23 on it is checked with Settings.System.canWrite.
        boolean canWrite = true;
        
        if (Build.VERSION.SDK_INT < 23) {
            // No need to check for permission
        } else {
            canWrite = Settings.System.canWrite(this);
        }
        
        return canWrite;
    }
    
    private void requestWriteSettingsPermission(int saveRequestCode, int trackIndex) {

        // Records the pending request, then offers the system screen for managing write settings;
        // onActivityResult with code 50 picks up from there.
        pendingPermissionRequest = saveRequestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,

        new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {

                    case Dialog.BUTTON_POSITIVE:

                        // Open the settings screen where the user can grant the permission.
                        Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Points the settings screen at this app's package so it opens on this
                        // app's own entry.
                        grantIntent.setData(Uri.parse("package:com.misadex"));

                        startActivityForResult(grantIntent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS_FOR_RINGTONE);
                        
                        break;
                        
                    case Dialog.BUTTON_NEGATIVE:
                    default:

                        // Clear tracker variables for permission request
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, 

        new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                // Clear tracker variables for permission request
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        );
    }
    
    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item isn't a live stream and, for a ringtone, that the device has telephony. Each failure
     * shows a toast naming the sound type. On success SetRingtoneService gets the item, the
     * playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {
                AudioItem currentItem = null;

                if (playlist.isValidIndex(trackIndex)) {
                    currentItem = playlist.getItem(trackIndex);
                }

                if (currentItem != null) {

                    if (currentItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(Audio492798.this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio492798.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(Audio492798.this, SetRingtoneService.class);
                    intent.putExtra("com.misadex.SetRingtoneService.AUDIO_ITEM", currentItem);
                    intent.putExtra("com.misadex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.misadex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);

                } else {
                    Toast.makeText(Audio492798.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(Audio492798.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {

            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the mode on the local and the service playlists. Choosing SHUFFLE reshuffles the local
     * playlist every time; the service playlist is reshuffled only when there is no local playlist
     * or hasSameOrder reports a different order. The mode is then shown, stored and announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Skipping the second shuffle keeps the service's order in step with the order just
            // made locally.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon tinted activeColor; SHUFFLE keeps the current drawable
     * tinted normalColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) {
            return;
        }

        int shuffleColor = normalColor;

        switch (shuffleMode) {

            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleColor = activeColor;
                break;

            case SHUFFLE:
                shuffleColor = normalColor;
                break;

            default:

                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        shuffleIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Updates the service first, then the local playlist, the indicator and the stored preference,
     * so a later loadRepeatMode returns the new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }

    }

    /**
     * OFF shows the repeat icon in activeColor, ALL_TRACKS the repeat icon and ONE_TRACK the
     * repeat-one icon; both of those end up tinted normalColor by the final call.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) {
            return;
        }

        int repeatColor = normalColor;

        switch (repeatMode) {

            case OFF:

                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatColor = activeColor;
                break;

            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(
                        this, R.attr.colorPrimary));
                repeatColor = normalColor;
                break;

            case ONE_TRACK:

                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatColor = normalColor;
                break;

            default:

                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                return;

        }

        repeatIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Reuses one Toast and replaces its text, so quick repeated taps update one message instead of
     * queuing several.
     */
    private void showToast(String toastMsg) {

        if (toastMsg != null && toastMsg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastMsg);
                toast.show();
            }
        }
    }

    /**
     * Without a menu item yet, only progressStartPending is set, and onCreateOptionsMenu starts
     * the spinner later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
            progressStartPending = false;
        }
        else {
            // Start once the menu item exists
            progressStartPending = true;
        }
    }

    // Reconciles the cache rows with the player; runs on connect and whenever a playlist arrives.
    private void startCacheSync() {
        // A new task is created each call; the field keeps only the latest, which is the one
        // onStop cancels.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Clears the pending flag too, so a spinner requested before the menu existed doesn't start
     * later.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressStartPending = false;
    }

    // -------- Track info methods

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the button id;
        // dismissing with back or outside goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();

    }

    private boolean isDifferentFromLastBad(String url) {
        // False for a null URL and for the URL stored in lastBadHtml.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Clears the lookup state at once, then on the UI thread closes the progress dialog, fills the
     * fields and shows the info dialog. Only the exact object returned by StreamInfo.empty(), or
     * null, counts as no data, giving just the item title. Otherwise the song title is appended
     * after a blank line, for example "Radio" and "Tune" give "Radio", an empty line, then "Tune".
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {

        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {

                    String shoutcast = "";
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);

                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String endOfLine = System.getProperty("line.separator");

                        String summary = info.getSongTitle();

                        // The title line also carries the station summary
                        if (summary.length() > 0) {
                            trackInfoTitle = item.title + endOfLine + endOfLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds a multi-line block: online or offline status, current and unique
                        // listeners, peak, maximum and bitrate, each on its own line.
                        String status = getString(info.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);

                        shoutcast = status + endOfLine +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + endOfLine +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + endOfLine +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + endOfLine +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);

                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so values from an earlier track don't
                    // show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG_ID);

                    isDifferentFromLastBad(item.url);
                }
            });
        }
    }

    /**
     * Closes the progress dialog from a posted Runnable. A weak reference keeps the queued
     * Runnable from holding a destroyed activity in memory.
     */
    private static class ClearTrackInfoPending
            implements Runnable {

        private WeakReference<Audio492798> parentRef;

        public ClearTrackInfoPending(Audio492798 parent) {

            this.parentRef = new WeakReference<>(parent);
        }

        @Override
        public void run() {

            Audio492798 parent = parentRef.get();

            if (parent != null) {

                parent.removeDialog(GET_TRACK_INFO_DIALOG_ID);
            }
        }

    }

    /**
     * Receives file metadata from the asset or stream lookup. Null metadata posts a failure;
     * otherwise it posts an update that clears the lookup state, fills the fields and shows the
     * dialog. The title falls back to the item's title when the metadata title is empty, and the
     * description always comes from the item.
     */
    static class MetadataTrackInfoCallback implements TrackInfoCallback {

        private WeakReference<Audio492798> parentRef;
        private AudioItem file;

        public MetadataTrackInfoCallback(Audio492798 callingActivity,
                                         AudioItem file) {

            this.parentRef = new WeakReference<>(callingActivity);
            this.file = file;
        }

        @Override
        public void onTrackInfo(final TrackInfo metadata) {

            final Audio492798 parent = parentRef.get();

            if (parent != null) {

                if (metadata == null) {
                    parent.handler.post(new TrackInfoFailure(parent, file));
                } else {

                    parent.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            parent.trackInfoTask = null;
                            parent.pendingTrackInfoItem = null;
                            parent.removeDialog(GET_TRACK_INFO_DIALOG_ID);

                            parent.trackInfoTitle = metadata.title != null && metadata.title.length() > 0 ?
                                    metadata.title : file.title;
                            parent.trackInfoAlbum = metadata.album;
                            parent.trackInfoArtist = metadata.artist;
                            parent.trackInfoYear = metadata.year;
                            parent.trackInfoShoutcast = "";
                            parent.trackInfoDescription = file.description;

                            parent.trackInfoScrollY = 0;
                            parent.showingTrackInfo = true;
                            parent.showDialog(TRACK_INFO_DIALOG_ID);
                        }
                    });
                }
            }
        }
    }

    /**
     * Closes the progress dialog and nothing else; no error message is shown.
     */
    static class TrackInfoFailure
            implements Runnable {

        private WeakReference<Audio492798> parentRef;
        private AudioItem file;

        public TrackInfoFailure(Audio492798 parent, AudioItem file) {

            this.parentRef = new WeakReference<>(parent);
            this.file = file;
        }

        @Override
        public void run() {

            Audio492798 parent = parentRef.get();

            if (parent != null) {
                parent.removeDialog(GET_TRACK_INFO_DIALOG_ID);
            }
        }

    }

    /**
     * Receives the live-stream lookup result. A usable result goes to showTrackInfo; null or the
     * empty instance records the URL in lastBadHtml, so the next request for that URL skips the
     * network, and closes the progress dialog.
     */
    static class UrlTrackInfoCallback implements UrlMetadataTask.ResultListener {

        private WeakReference<Audio492798> parentRef;
        private AudioItem item;

        public UrlTrackInfoCallback(Audio492798 audio492798Activity,
                                    AudioItem item) {

            this.parentRef = new WeakReference<>(audio492798Activity);
            this.item = item;
        }

        @Override
        public void onResult(final StreamInfo info) {

            final Audio492798 parent = parentRef.get();

            if (parent != null) {

                if (info != null && info != StreamInfo.empty()) {
                    parent.showTrackInfo(item, info);
                } else {
                    // Remember the URL that gave no usable document
                    parent.lastBadHtml = item.url;
                    parent.handler.post(new TrackInfoFailure(parent, item));
                }
            }
        }

        @Override
        public void onError(String html, int code) {
        }
    }

    /**
     * Checks the cache records for this playlist's items on a background thread through the
     * activity field. Flags are matched to the files on disk, queued items are started on Wi-Fi,
     * stale playing states are marked stopped and the service's current item gets its live state.
     * The result says whether any row changed, and onPostExecute redraws the list if so.
     */
    final class CacheSyncTask
            extends AsyncTask<Void, Void, Boolean> {

        Audio492798 activity;

        @Override
        protected Boolean doInBackground(Void... params) {

            boolean isCurrentTrack;
            AudioItem currentItem;

            boolean refreshPlaylistAdapter = false;

            AudioCacheService audioCacheService = activity.audioCacheService;
            if (activity.playlist != null && audioCacheService != null) {
                int count;
                String key;
                CacheItem meta;
                // Downloads of queued items start only while Wi-Fi is connected.
                boolean batteryReady = NetworkChecker.isWifiConnected();

                if (activity.audioService != null) {

                    // With the service on another playlist this is false, so the current-item
                    // block below never runs.
                    isCurrentTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    currentItem = isCurrentTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    count = activity.playlist.size();

                    // The loop stops early when the task is cancelled, for example by onStop.
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        key = item.url;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (audioCacheService.contains(key)) {
                            meta = audioCacheService.getCacheItem(key);

                            // A downloaded entry keeps its flag only while the cache record names
                            // a file and that file exists. Otherwise the flag is cleared and the
                            // row is redrawn.
                            if (meta.available) {
                                // An item marked available loses the flag when its record names no
                                // file or the file is missing.
                                if (!(audioCacheService != null &&
                                        meta.fileName != null && meta.fileName.length() > 0 &&
                                        new File(audioCacheService.getFilePath(meta.fileName)).exists())) {

                                    audioCacheService.setAvailable(key, false);
                                    refreshPlaylistAdapter = true;
                                }
                            } else if (meta.state == CacheItem.CacheState.DOWNLOADED) {

                                boolean currentFileAvailable = audioCacheService != null &&
                                        meta.fileName != null && meta.fileName.length() > 0 &&
                                        new File(audioCacheService.getFilePath(meta.fileName)).exists();

                                if (currentFileAvailable) {
                                    audioCacheService.setAvailable(key, true);
                                } else {
                                    audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                }

                                refreshPlaylistAdapter = true;
                            }

                            CacheItem.CacheState state = meta.state;

                            // Start downloading items that are queued for download,
                            // if conditions are met.
                            if (batteryReady && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable()) {
                                    if (!item.type.isLiveStream()) {

                                        audioCacheService.downloadQuietly(item.url);
                                    }
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {

                                // Mark other playing items as stopped

                                if (!isCurrentTrack || !isCurrentItem) {
                                    // Only the service's current item may stay PLAYING or
                                    // STREAMING; any other record left in those states is set to
                                    // STOPPED.
                                    audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                                    refreshPlaylistAdapter = true;
                                }

                            }
                        }

                        // Runs whether or not the item has a cache record. While playing or paused
                        // it requests a redraw on every sync.
                        if (isCurrentTrack && isCurrentItem) {

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    audioCacheService.setState(key,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setState(key,
                                            CacheItem.CacheState.PLAYING);
                                }
                                refreshPlaylistAdapter = true;
                            } else if (activity.audioService.isPaused()) {
                                audioCacheService.setState(key,
                                        CacheItem.CacheState.PAUSED);
                                refreshPlaylistAdapter = true;
                            }
                        }
                    }
                } else {
                    // No audio service, so only check the downloaded files.
                    count = activity.playlist.size();

                    // Without a bound service only the file checks run, and the continue
                    // statements skip the redraw when nothing changed. For example, an available
                    // item whose file exists leaves the result unchanged.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        key = item.url;
                        if (audioCacheService.contains(key)) {
                            meta = audioCacheService.getCacheItem(key);
                            if (meta.available) {
                                if (!(audioCacheService != null &&
                                        meta.fileName != null && meta.fileName.length() > 0 &&
                                        new File(audioCacheService.getFilePath(meta.fileName)).exists())) {

                                    audioCacheService.setAvailable(key, false);
                                } else {
                                    continue;
                                }
                            } else if (meta.state == CacheItem.CacheState.DOWNLOADED) {

                                boolean currentFileAvailable = audioCacheService != null &&
                                        meta.fileName != null && meta.fileName.length() > 0 &&
                                        new File(audioCacheService.getFilePath(meta.fileName)).exists();

                                if (currentFileAvailable) {
                                    audioCacheService.setAvailable(key, true);
                                } else {
                                    audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }

                            refreshPlaylistAdapter = true;
                        }
                    }
                }
            }

            return Boolean.valueOf(refreshPlaylistAdapter);
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // No redraw after cancellation, or when the list is gone.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Nothing
        }
    }

    /**
     * Registered in onStart for both SetRingtoneService result actions and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // No feedback is shown for either result.
            if (!ACTION_RINGTONE_SET.equals(action)) {
                ACTION_SET_RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the local one with
     * the stored modes applied and is synced to the service; a missing saved file starts an
     * expansion; and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (PLAYLIST_LOADED.equals(action)) {

                // Update the service only if it holds no playlist or this one.
                boolean mustUpdateService = true;
                // Decided before the local playlist is replaced: the service is updated only if it
                // holds no playlist or the same playlist as the one held before this broadcast.
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    mustUpdateService = false;
                }
                Playlist.RepeatMode newRepeat = loadRepeatMode();
                Playlist.ShuffleMode newShuffle = loadShuffleMode();

                // The playlist comes through the manager's static getter rather than the intent.
                Playlist isolatedPlaylist = Audio492798_PlaylistManager.getPlaylist();
                if (isolatedPlaylist != null) {
                    playlist = isolatedPlaylist;
                    playlist.repeatMode = newRepeat;
                    playlist.shuffleMode = newShuffle;

                    // syncServicePlaylist already hands the new playlist to the service when the
                    // service holds a matching one, keeping its current track.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The loaded playlist, now carrying the stored modes, is saved again right
                    // away.
                    savePlaylist();

                    if (mustUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    // A sync starts only when the cache service is bound; otherwise the next
                    // connection starts one.
                    if (cacheBound) {
                        startCacheSync();
                    }

                    // Sync progress bar, buttons, etc. with service
                    refreshPlaybackUi();

                    // Restarts the blinking current time when the service is paused on the newly
                    // loaded playlist.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED.equals(action)) {

                // Same steps as the loaded case, except the playlist isn't saved here and the
                // controls aren't refreshed; the spinner is stopped whether or not a playlist
                // arrived.
                boolean mustUpdateService = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    mustUpdateService = false;
                }
                Playlist.RepeatMode newRepeat = loadRepeatMode();
                Playlist.ShuffleMode newShuffle = loadShuffleMode();

                Playlist isolatedPlaylist = Audio492798_PlaylistManager.getPlaylist();
                if (isolatedPlaylist != null) {
                    playlist = isolatedPlaylist;
                    playlist.repeatMode = newRepeat;
                    playlist.shuffleMode = newShuffle;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (mustUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    if (cacheBound) {
                        startCacheSync();
                    }
                }

                stopRefreshSpinner();

            } else if (PLAYLIST_SAVED.equals(action)) {
                // Nothing to do once the playlist is saved
            } else if (PLAYLIST_ERROR.equals(action)) {
                // The status extra is an enum name; only ERROR_EXPANDING needs action, stopping
                // the spinner. An unknown name makes valueOf throw.
                String statusString = intent.getStringExtra("com.misadex.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Applies the service's state, position, title and error broadcasts to the controls, but
         * only while the service is on this playlist. TRACK_CHANGED matches no branch and does
         * nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Ignore broadcasts unless the service is playing this playlist.

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if (STATE_CHANGED.equals(action)) {
                String stateStr = intent.getStringExtra("com.misadex.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // The state extra is an enum name; a missing extra would make valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {

                    // Preparing shows the now-playing text and the pause button and resets the
                    // time, so the controls look busy before audio starts.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTrackTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText(DEFAULT_DURATION_TIME);

                        break;
                    // Stopped resets the time and shows play. A real title is cleared to empty,
                    // while the no_track placeholder is left as it is.
                    case Stopped:

                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText(DEFAULT_DURATION_TIME);

                        updatePlayPauseButtons(false);
                        stopTrackTitleBlink();

                        // Clear the title unless it is already the "no track" text
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {

                            setTrackTitle("");
                        }

                        break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Playing runs a full refresh, which also restarts the one-second progress
                    // loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTrackTitleBlink();
                        break;
                    default:
                }

                // Every state change redraws the list so row states follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (POSITION_CHANGED.equals(action)) {

                if (seekBar != null) {
                    // Position updates arrive in the same units as the seek bar, so one value
                    // drives both the bar and the time text.
                    int seekPosition = intent.getIntExtra("com.misadex.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if (NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String title = intent.getStringExtra("com.misadex.extra.NOW_PLAYING_TEXT");

                // An empty title becomes the no_track placeholder. A non-empty one becomes empty
                // while the service is stopped and a real title is shown, which keeps the title
                // blank after a stop.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {

                    // Keep the title cleared after the service has stopped
                    if (audioService != null && audioService.getState() ==
                            AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }

                setTrackTitle(title);

            } else if (!TRACK_CHANGED.equals(action) && ERROR.equals(action)) {
                // The error message replaces the title only when the broadcast carries one.
                String errorMessage = intent.getStringExtra("com.misadex.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


}
