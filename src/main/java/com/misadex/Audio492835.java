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
import java.util.concurrent.TimeUnit;

/**
 * Implements the click, track-click and context-menu listener interfaces itself, so
 * refreshPlaylistView can pass the activity three times to the PlaylistAdapter and all music
 * control buttons share the one onClick dispatcher.
 */
public class Audio492835 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Non-null only while registered with broadcastManager: onStart creates and registers it when
     * null, and onStop unregisters it and sets it back to null, so repeated starts do not register
     * it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Turns the audio service's local broadcasts (state, position, now-playing text, track change,
     * error) into updates of the controls; each action string must match one added to the filter
     * in onStart or it never arrives.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // isPlayingThisPlaylist is also false while the service is unbound or no playlist has
            // been built yet, so broadcasts arriving that early are dropped as well.
            final String action = intent.getAction();
            // Ignore broadcasts if we're not the current playlist
            if (isPlayingThisPlaylist() == false) {
                return;
            }

            if ("com.misadex.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.misadex.extra.STATE");
                intent.getIntExtra("com.misadex.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant;
                // Enum.valueOf throws on a null or unrecognised name, and that exception would
                // leave onReceive.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing is treated like playing for the buttons (pause visible), while the
                    // seek bar and time restart at zero and the title is reread from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so the view may need to be looked up again
                        // before its progress can be reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The no_track placeholder is left in place; any real title is blanked
                        // because nothing is playing.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshControls rereads duration and position from the service and posts
                    // progressUpdater, which keeps the seek bar moving while playback lasts.
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows the play button and starts titleBlinker, whose runnable toggles
                    // the current-time view between visible and invisible until stopTitleBlink
                    // runs on a later Preparing, Stopped or Playing state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the row of the current track can reflect
                // the new state; playlistView is set in onCreate and is used here without a null
                // check.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.misadex.broadcast.POSITION_CHANGED".equals(action)) {
                // The position goes straight into the seek bar, whose max refreshControls sets
                // from audioService.getDuration, and TimeFormatter turns it into the current-time
                // text; a missing extra gives 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.misadex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.misadex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.misadex.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no_track placeholder. A real text is blanked
                // when the service is stopped and a real title is already on screen, matching the
                // Stopped branch so a stopped player shows no stale title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.misadex.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.misadex.broadcast.ERROR".equals(action)) {
                // A broadcast without a message leaves the title unchanged.
                String error = intent.getStringExtra("com.misadex.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions and unregistered in
     * onStop; null means not registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.misadex.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.misadex.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Next visibility the blink runnable applies to the current-time view; it is flipped on every
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * When true the share menu item is pinned to the toolbar with its icon; when false
     * onCreateOptionsMenu removes the item.
     */
    private boolean shareMenuVisible = true;
    private static boolean enabled = true;

    /** Indicates which actions are supported. */
    private boolean ringtoneAllowed = true;

    // Save the now playing text to restore after a stop/play cycle
    private String statusText;

    /**
     * Set once onServiceConnected has the service and cleared on disconnect and in onStop.
     * Together with audioServiceBinding it decides whether onStart and playTrack must call
     * bindService again.
     */
    private boolean audioServiceBound;
    /**
     * Set when the cache service connects and cleared on disconnect or in onStop; the shown code
     * tests audioCacheService for null rather than this flag.
     */
    private boolean cacheBound;

    /**
     * Same lifetime as audioServiceReceiver: created and registered in onStart, unregistered and
     * set to null in onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Receives the playlist manager's results. A load or an expansion replaces the playlist field
     * with the manager's static loaded playlist, a failed load starts an expansion, and an
     * expansion error removes the refresh progress view.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.misadex.Audio492835.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be worked out before the playlist field is replaced. Afterwards
                // isSamePlaylist would compare the service's list against the newly loaded one. It is
                // also true when the service has no playlist at all, so a service with nothing
                // loaded is handed the new list.
                boolean isPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                // Restore repeat and shuffle modes from the preferences and apply those to the new playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands playlists over through static state instead of the intent;
                // expandPlaylist and savePlaylistToFile write that state too. A null result leaves
                // the current playlist and the views untouched.
                Playlist loadedPlaylist = Audio492835_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored shuffle and repeat preferences win over whatever modes the loaded
                    // file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs after the field swap and before the view refresh, so the new list
                    // already holds the service's current index and player state when the adapter
                    // draws it, and the service is moved to the new list when it held the same
                    // playlist.
                    transferPlaybackState(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the adopted list back through the manager; savePlaylistToFile also
                    // publishes it as the manager's loaded playlist.
                    savePlaylistToFile();
                    // isPlaying was worked out against the old list, so the service gets the new
                    // instance when it was playing the old one or had none.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshControls();
                    // refreshControls does not start the blink, so a paused service playing this
                    // list gets its blinking time back here, the same way onServiceConnected does
                    // it.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.misadex.Audio492835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays; expandPlaylist
                // also shows the refresh progress.
                expandPlaylist();
            }
            else if ("com.misadex.Audio492835.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED, except that no save is sent here, because
                // expandPlaylist asked the manager to save after expanding, and refreshControls is
                // not called.
                boolean isPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                // Restore repeat and shuffle modes from the preferences and apply those to the new playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio492835_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferPlaybackState(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Runs even when no playlist was handed over, so the refresh progress view is
                // removed after every expansion broadcast.
                hideProgress();
            }
            else if ("com.misadex.Audio492835.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.misadex.Audio492835.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Broadcasts without a STATUS extra are ignored; a present value must be a
                // PlaylistStatus constant name or valueOf throws.
                final String status = intent.getStringExtra("com.misadex.PlaylistManager.extra.STATUS");
                if (status != null) {
                    boolean errorExpanding = false;
                    switch (PlaylistStatus.valueOf(status)) {
                        // ERROR_EXPANDING sets the flag and falls through to the shared break;
                        // saving and loading errors reach the same break without it. Only an
                        // expansion error removes the progress view, since expansion is what shows
                        // it.
                        case ERROR_EXPANDING:
                            errorExpanding = true;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Any other status returns without touching the progress view.
                        default:
                            return;
                    }
                    if (errorExpanding) {
                        hideProgress();
                    }
                }
            }
        }
    }

    private CacheBinding cacheStatusListener;
    /**
     * Started each time the cache service connects and cancelled in onStop; the task reads the
     * activity's playlist and services from a background thread.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * In-process broadcasts only; obtained in onCreate so it exists before onStart registers the
     * receivers with it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Taken from the binder in onServiceConnected and released only in onDestroy;
     * onServiceDisconnected and onStop leave it set, so callers test it for null instead of
     * relying on audioServiceBound.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects and set to null in onStop; several menu actions fall
     * back to starting the cache service with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    protected RecyclerView playlistView;
    /**
     * Serves both the list and savePlaybackState, which records the first fully visible row that
     * refreshPlaylistView later scrolls back to.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Held only when needRefreshAction kept the refresh item; updateRefreshItem gives it a
     * progress action view and hideProgress removes it again.
     */
    private MenuItem refreshMenuItem;
    /**
     * The list shown and handed to the service. It can be replaced by the manager's loaded list,
     * or by the service's own instance when both describe the same playlist, so references to an
     * older instance go stale.
     */
    private Playlist playlist;
    /**
     * Reread from the player-type preference on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    // Dialog ids
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    // Info dialog data
    private View trackInfoView;

    // Permission dialog data cached so that it can be enabled when accepted
    private int pendingPermissionType = -1;
    /**
     * -1 means no pending request; the type and the index are set and cleared together.
     */
    private int pendingTrackIndex = -1;
    /**
     * These values are also the request codes given to requestPermissions, so
     * onRequestPermissionsResult can tell which sound type to set for the stored track.
     */
    private static final int PERMISSION_TYPE_RINGTONE = 1;
    private static final int PERMISSION_TYPE_NOTIFICATION = 2;
    private static final int PERMISSION_TYPE_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult continues the pending
     * sound request when the user comes back.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Preferences holding the shuffle and repeat modes
    private static final String PREFS_NAME = "com.misadex.AudioActivity";

    /**
     * Keys in the PREFS_NAME file; each holds the name() of an enum constant and is read back with
     * valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /** Content controls */
    private ImageButton playButton;
    /**
     * Play and pause are shown one at a time by updatePlayPauseButtons; both buttons are cached
     * after their first lookup.
     */
    private ImageButton pauseButton;

    // Toast instance reused for the mode messages
    private Toast toast = null;

    // Primary color applied to the player controls
    private int primaryColor = -536870913;

    // Indicator color for the shuffle/repeat mode icons
    private int indicatorColor = -536870913;

    /**
     * Vibrant swatch color applied to the music control bar background in onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * True from a bindService call until onStop, so onStart does not bind again while a connection
     * is pending; the bind in playTrack sets it too.
     */
    private boolean audioServiceBinding = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread; task callbacks
     * use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Resource id of the app name, resolved once in onCreate and used for the fallback share text.
     */
    int appLabelId = -1;

    /**
     * Connection for the audio service; on connect it syncs the controls, reconciles the service's
     * playlist with this screen's, and performs any pending startup auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the audio service, so get its instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;
            // The controls are refreshed first so the seek bar, times and buttons reflect the
            // service before any auto-play changes its state.
            refreshControls();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                // See if the service has a playlist, and if not then assign it to the service
                Playlist servicePlaylist = audioService.getPlaylist();
                // Auto-play may start only when the service is stopped, or paused on some other
                // playlist; a service paused on this same playlist keeps its position and the
                // requested track is not started.
                boolean autoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
                // A service with no list, or an empty one, is handed this playlist without
                // auto-resume.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // When both describe the same playlist the screen switches to the service's
                    // instance, so index and state changes the service makes show up in the list;
                    // the adapter is pointed at it too.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // autoPlayTrack comes from the launch intent's AutoPlayTrack extra. It is consumed
                // here even when autoPlay is false, so a later reconnect does not start it.
                if (autoPlayTrack >= 0) {
                    if (autoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (autoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }

            }
            // The icons follow the stored modes whether or not a playlist exists yet.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            audioServiceBound = false;
        }
    };

    /**
     * Connection for the cache service; on connect it opens the cache data and starts a
     * CacheSyncTask that reconciles cache records with files and with playback state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the cache service, so get its instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // switchTo and load run before the sync task starts, so the task reads the records of
            // this screen's cache file.
            audioCacheService.switchTo(CACHE_BASE_FILENAME);
            audioCacheService.load("Audio492835_cache.dat");
            // A new task is created per connection because an AsyncTask can execute only once; its
            // activity field must be set before execute since doInBackground reads it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio492835.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheStatusListener = null;
        }
    };

    /**
     * Moves the seek bar and current-time text to the service's position and reposts itself every
     * 1000 ms while the service reports playing; once playback pauses or stops the chain ends
     * until refreshControls posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    // -1 from getPosition means no position is known, so the text reads 0:00.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying() == true) {
                        int delay = 1000;
                        seekBar.postDelayed(progressUpdater, delay);
                    }
                }
            }
        }
    };

    private int displayRotation = -1;

    // The SeekBar and related controls
    private SeekBar seekBar;
    /**
     * The time and title views are looked up lazily by their setters; onStop and playTrack clear
     * some of these caches so the next use looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Track index from the launch intent, or -1 for none; consumed by refreshPlaylistView or
     * onServiceConnected, whichever first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification; asks once for
     * track 0 to be played.
     */
    private boolean autoPlayPending;

    private boolean retainingInstance;

    // Fields for track info dialog
    boolean showingTrackInfo;
    /**
     * Text of the track info dialog, saved and restored with the instance state so a recreated
     * dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;      // The last scrolling position of the track info dialog
    /**
     * URL of the last live stream whose metadata lookup failed with code -3 or -1; isNewHtml
     * compares against it so that URL gets an empty result without a new request. It persists
     * under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched; non-null means the progress dialog is pending. It is
     * parcelled into the saved state and cleared when a result is shown or the fetch is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Cache data set selected with switchTo before the screen's own cache file is loaded.
     */
    private static final String CACHE_BASE_FILENAME = "audio_cache.dat";

    /**
     * True when the track resources must be expanded by the playlist manager; it selects the load,
     * expand and save path over building the playlist directly, and it is kept in the instance
     * state.
     */
    private boolean playlistExpandable;
    /**
     * Records a progress request made before refreshMenuItem existed; onCreateOptionsMenu applies
     * it later.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;

    // TrackClickListener interface implementation
    @Override
    public void onTrackClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a detached row, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only for an existing item; the other actions appear
                // whenever their allow flag is set.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone action also needs a device with telephony.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        saveWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        // The base class sees every result after this handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio492835_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public void onClick(View v)
    {
        if (v == null) {
            return;
        }
        Intent intent;
        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service even if it was playing another one, then
                // starts at the playlist's current index, or at 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                // The action strings come from the service instance and the component is its
                // class, so startService delivers the command to the running service.
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                if (playlist != null) {
                    intent.putExtra("com.misadex.extra.TRACK_INDEX", playlist.getCurrentIndex());
                } else {
                    intent.putExtra("com.misadex.extra.TRACK_INDEX", 0);
                }
                intent.putExtra("com.misadex.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When another list is playing, only the local current index moves and the list is
            // redrawn to move the highlight; nothing starts playing.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Without a playlist there is nothing to move, so an error toast is shown.
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE starting from the stored preference, not from
            // the playlist's own field.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap advances from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a
            // toast for the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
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

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track position set in onCreateTrackContextMenu. -1 means the item did not
        // come from a track row.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        Intent intent = null;
        switch (item.getGroupId()) {
            // Records the item and shows the progress dialog; onPrepareDialog then picks the
            // lookup task for it.
            case 6:
                // Track info
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 1:
                // Ringtone
                if (ringtoneAllowed) {
                    // Without permission to write system settings the user is first sent to the
                    // settings screen; onActivityResult continues with the stored type and
                    // position.
                    if (canWriteSettings()) {
                        saveWithPermission(PERMISSION_TYPE_RINGTONE, position);
                    } else {
                        requestWriteSettings(PERMISSION_TYPE_RINGTONE, position);
                    }
                }
                break;
            case 2:
                // Notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        saveWithPermission(PERMISSION_TYPE_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(PERMISSION_TYPE_NOTIFICATION, position);
                    }
                }
                break;
            case 3:
                // Alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        saveWithPermission(PERMISSION_TYPE_ALARM, position);
                    } else {
                        requestWriteSettings(PERMISSION_TYPE_ALARM, position);
                    }
                }
                break;
            // Builds the share text from the chosen row rather than the playing track, falling
            // back to the app-name text when it is empty.
            case 4:
                // Share
                if (shareAllowed) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, appLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        // The no-playlist case still reports the item as handled after its toast.
                        return true;
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Queues a background download of a downloadable, non-live item: directly through the
            // bound cache service when available, otherwise by starting the service with a
            // DOWNLOAD intent and AUTOPLAY false.
            case 12:
                // Queue for caching
                AudioItem audioItem1 = null;
                if (playlist != null) {
                    audioItem1 = playlist.getItem(position);
                    if (audioItem1 != null && audioItem1.isDownloadable() && audioItem1.type.isLiveStream() == false) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadQuietly(audioItem1.url);
                        } else {
                            intent = new Intent("com.misadex.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.misadex.extra.FROM_URI", audioItem1.url);
                            intent.putExtra("com.misadex.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the group falls through to the
            // final return true.
            case 13:
                // Cancel caching
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem2 = playlist.getItem(position);
                    if (audioItem2 != null) {
                        audioCacheService.cancelDownload(audioItem2.url);
                        return true;
                    }
                }
                break;
            // Deletes the cached file directly when the service is bound, otherwise through a
            // DELETE intent to the cache service.
            case 19:
                // Delete the cached media
                if (playlist != null) {
                    AudioItem audioItem2 = playlist.getItem(position);
                    if (audioItem2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem2.url);
                            return true;
                        }
                        intent = new Intent("com.misadex.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.misadex.extra.FROM_URI", audioItem2.url);
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Downloads an item and plays it when the download completes. A play intent for
            // AudioService carrying the position, playlist id, manager prefix and title is wrapped
            // in a PendingIntent and given to the cache service to fire later.
            case 11:
                // Download and play
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
                        // A PendingIntent's identity includes its request code, so fresh ids from
                        // IdGenerator keep each download's play command from matching an earlier
                        // one built from an equal intent.
                        final int requestCode = IdGenerator.nextId();
                        final Playlist mediaPlaylist = playlist;
                        final String title = audioItem.title;
                        intent = new Intent("com.misadex.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.misadex.extra.TRACK_INDEX", position);
                        intent.putExtra("com.misadex.extra.PLAYER_TYPE", 0);
                        if (mediaPlaylist != null) {
                            intent.putExtra("com.misadex.extra.PLAYLIST_ID", mediaPlaylist.id);
                        }
                        intent.putExtra("com.misadex.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio492835_PlaylistManager.getActionPrefix());
                        if (title != null && title.isEmpty() == false) {
                            intent.putExtra("com.misadex.extra.TITLE", title);
                        }
                        // Carries a load request for the saved playlist file, so the service can
                        // rebuild the playlist it is told to play from.
                        final Intent queueIntent = Audio492835_PlaylistManager.createLoadIntent(this,
                                "Audio492835_playlist.json");
                        PendingIntent pendingPlaylistLoadIntent = PendingIntent.getService(
                                this, IdGenerator.nextId(),
                                queueIntent, 0);

                        // Lets the audio service load the playlist it plays from
                        intent.putExtra("com.misadex.extra.PLAYLIST_LOAD_INTENT",
                                pendingPlaylistLoadIntent);

                        final PendingIntent resultPendingIntent =
                                PendingIntent.getService(this, requestCode, intent, 0);

                        // A null PendingIntent ends the request with an error toast.
                        if (resultPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, resultPendingIntent);
                            } else {
                                intent = new Intent("com.misadex.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.misadex.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.misadex.extra.AUTOPLAY", true);
                                intent.putExtra("com.misadex.extra.AUTOPLAY_INTENT", resultPendingIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            // Both groups start the chosen track through playTrack.
            case 14:
            case 15:
                // Play or resume
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // See if this item is the one playing, then pause it
                if (audioService != null && playlist != null) {
                    // Pause applies only when the service holds this playlist and the chosen row
                    // is its current track; otherwise the group falls to the final return true.
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (isPlaying) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Stop follows the same rule as pause.
            case 17:
                // See if this item is the one playing, then stop it
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                      playlist.isCurrentIndex(position);
                    if (isPlaying) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Resets the listening progress the cache keeps for a track. For the current track it
            // also seeks to 0; for any other track it needs the bound cache service. Any change
            // redraws the list.
            case 18:
                // Mark as unplayed
                boolean itemChanged = false;
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (isPlaying) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUrl(position), 0);
                        }
                        itemChanged = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUrl(position), 0);
                            itemChanged = true;
                        }
                    }
                    if (itemChanged) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Handled groups that did nothing still report the item as consumed.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            // Share item should be shown in toolbar
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // If an expansion started before the menu existed, the progress view is put on the refresh
        // item now.
        if (needRefreshAction) {
            // Refresh item is a refresh selector to show progress
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = true;
        Intent intent = null;

        // Handle all of the possible menu actions.
        switch (item.getItemId()) {
            // This action only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The shuffle items change the mode but still pass the item on to the base class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            // Repeat items need a playlist; without one the mode stays unchanged and the item goes
            // to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            // The scroll position and player state are saved before expanding, so
            // refreshPlaylistView can scroll back to the same row once the expanded list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
                String text = "";
                String mediaTitle = "";
                // If there is a current track then use that in the share action, otherwise use the app name
                if (audioService != null && audioService.hasTrack()) {
                    // Builds the text from the service's now-playing text, skipping the
                    // placeholder, plus the URL of a remote item. For example, text "Song" and a
                    // remote item give listening_to formatted with "Song", then a space and the
                    // item's URL.
                    mediaTitle = audioService.getNowPlayingText();
                    if (mediaTitle != null && mediaTitle.length() > 0 &&
                            mediaTitle.equals(getString(R.string.no_track)) == false) {
                        text = getString(R.string.listening_to, mediaTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }
                // With neither a playing track nor a current playlist item, the text names the
                // app.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appLabelId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;
            default:
                processed = false;
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio492835_activity_title);

        // Inflate the music controls
        ViewStub viewStubMusicControls = (ViewStub) findViewById(R.id.music_controls);
        if (viewStubMusicControls != null) {
            viewStubMusicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            viewStubMusicControls.setInflatedId(View.NO_ID);
            View viewInflated = viewStubMusicControls.inflate();
            if (viewInflated == null) {
                viewStubMusicControls.setVisibility(View.GONE);
            }
        }

        // Set the local listeners
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (appLabelId == -1) {
            appLabelId = AppUtils.getAppNameId(this);
        }

        boolean restoringTrackInfo;
        // These keys must match those written in onSaveInstanceState, including the LastBad7Html
        // spelling.
        if (savedInstanceState != null) {
            // Restore the track info dialog state after a configuration change
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A parcelled item means an info lookup was in progress; it counts as restoring the
            // dialog, which makes the load below use a maximum age of 0.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again at once instead of waiting for the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        boolean fromNotification = false;
        // See if we were launched with any information about where to start the stream
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh start that did not come from a notification auto-plays; a recreated
        // activity, which has saved state, or a notification tap does not.
        autoPlayPending = savedInstanceState == null && fromNotification == false;

        // When Audio492835_PlaylistManager.isLoading returns false, the expandable check picks the
        // path: load the saved playlist file through the manager, or build the playlist now from
        // the resource arrays.
        if (Audio492835_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio492835_track_types,
                    R.array.Audio492835_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is 86,400,000 ms, sent to the manager as the MAX_AGE_MILLISECS extra; 0
                // is sent instead when the track info dialog is being restored.
                long maxLoadAge = TimeUnit.DAYS.toMillis(1);
                // Load immediately when the track info was showing or being fetched
                if (showingTrackInfo || restoringTrackInfo) {
                    maxLoadAge = 0;
                }
                loadPlaylist(maxLoadAge);
            } else {
                // The built playlist's id is the activity class name; expandPlaylist gives its
                // builder the same name, source and id.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.name = "Audio492835/playlist_926935_700909_492835";
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Audio492835_track_files,
                        R.array.Audio492835_track_titles,
                        R.array.Audio492835_track_descriptions,
                        R.array.Audio492835_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // isLoading reported true, so no load request is sent; the expandable flags are
            // recomputed only on a fresh start, since a recreation restored them above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio492835_track_types,
                        R.array.Audio492835_track_files);
                needRefreshAction = playlistExpandable;
            }
            // updateRefreshItem only sets startProgressWhenReady here because the menu does not
            // exist yet; onCreateOptionsMenu then shows the progress.
            if (Audio492835_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Set the volume control behavior.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    private String buildNowPlayingText(AudioItem audioItem)
    {
        String nowPlaying = "";

        if (audioItem != null &&
                audioItem.title != null && audioItem.title.length() > 0) {
            nowPlaying = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String genre = audioItem.genre;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasGenre = genre != null && genre.length() > 0;
            if (hasAlbum || hasArtist || hasGenre) {
                nowPlaying += " (";
                if (hasAlbum) {
                    nowPlaying += album;
                    if (hasArtist) {
                        nowPlaying += ", " + artist;
                    }
                    if (hasGenre) {
                        nowPlaying += ", " + genre;
                    }
                } else if (hasArtist) {
                    nowPlaying += artist;
                    if (hasGenre) {
                        nowPlaying += ", " + genre;
                    }
                } else if (hasGenre) {
                    nowPlaying += genre;
                }
                nowPlaying += ")";
            }
            boolean hasLink = audioItem.isRemote();
            if (hasLink) {
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                nowPlaying += audioItem.url;
            }
        } else {
            if (audioItem != null &&
                    audioItem.url != null && audioItem.url.length() > 0) {
                nowPlaying = audioItem.url;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    private boolean isNewHtml(String html)
    {
        if (html != null && html.equals(lastBadHtml) == false) {
            return true;
        }
        return false;
    }

    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.misadex.Audio492835.PlaylistManager.action.SAVE", null, this,
                Audio492835_PlaylistManager.class);
        intent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", "Audio492835_playlist.json");
        Audio492835_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private static String getEventName()
    {
        return ("Audio").toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    private void hideProgress()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service is set and holds a playlist that isSamePlaylist matches with this
        // screen's list.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void loadPlaylist(long maxLoadAge)
    {
        Intent serviceIntent = new Intent("com.misadex.Audio492835.PlaylistManager.action.LOAD", null, this,
                Audio492835_PlaylistManager.class);
        serviceIntent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", "Audio492835_playlist.json");
        serviceIntent.putExtra("com.misadex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLoadAge);
        startService(serviceIntent);
    }

    private void transferPlaybackState(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (oldPlaylist.isSameInstance(playlist) == false) {
                    if (oldPlaylist.isSamePlaylist(newPlaylist) == false) {
                        return;
                    }
                    // Carry the current track over to the new playlist
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            AudioItem.same(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem()) == false) {
                        AudioItem oldAudioItem = audioService.getCurrentItem();
                        if (oldAudioItem != null) {
                            currentIndex = newPlaylist.indexOf(oldAudioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUrl(oldAudioItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Also set the state
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the dialog clears showingTrackInfo so a recreated
                                // activity does not show it again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and removes the dialog,
                        // so the next request creates a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // Release our reference to the service
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the list position and playback state
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    String title = trackInfoTitle;
                    if (titleText != null) {
                        // An empty or missing title shows the track_has_no_title string.
                        titleText.setText(title != null && title.length() > 0 ? title : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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


                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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


                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

                            final ScrollView scrollView = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
                            if (scrollView != null) {
                                // Posting delays the scroll until the description has been laid
                                // out, so the restored offset can be reached.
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
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Non-live assets use AssetInfoTask on the asset's file descriptor, other non-live
                // items use StreamInfoTask on the URL, and live streams use UrlMetadataTask unless
                // their URL is the last bad one.
                if (trackInfoItem != null) {
                    final AudioItem audioItem = trackInfoItem;
                    if (audioItem.type.isLiveStream() == false) {
                        trackInfoItem = audioItem;
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(
                                    new TrackInfoCallback() {
                                        @Override
                                        public void onTrackInfo(final TrackInfo audioResult) {
                                            showTrackInfo(audioItem, audioResult);
                                        }
                                    });
                            trackInfoTask = task;
                            try {
                                String filename = audioItem.url;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder prefixes the asset name; for example
                                // folder "audio" and url "a.mp3" open "audio/a.mp3".
                                if (assetFolder != null && "".equals(assetFolder) == false) {
                                    filename = assetFolder + "/" + filename;
                                }
                                task.execute(getAssets().openFd(filename));
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // The asset can't be opened, so show the item without metadata
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, (TrackInfo) null);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(
                                    new TrackInfoCallback() {
                                        @Override
                                        public void onTrackInfo(final TrackInfo audioResult) {
                                            showTrackInfo(audioItem, audioResult);
                                        }
                                    });
                            trackInfoTask = task;
                            task.execute(audioItem.url);
                        }
                    } else {
                        // Live stream: only fetch the stream info if its source differs from the last bad one
                        if (isNewHtml(audioItem.url)) {
                            trackInfoItem = audioItem;
                            UrlMetadataTask task = new UrlMetadataTask(
                                new UrlMetadataTask.ResultListener() {
                                    @Override
                                    public void onResult(final StreamInfo audioResult) {
                                        showTrackInfo(audioItem, audioResult);
                                    }
                                    @Override
                                    public void onError(final String html, final int code) {
                                        // Only codes -3 and -1 mark the URL as bad; other codes
                                        // leave lastBadHtml unchanged.
                                        if (code == -3 || code == -1) {
                                            lastBadHtml = audioItem.url;
                                        }
                                    }
                                });
                            trackInfoTask = task;
                            task.execute(audioItem.url);
                        } else {
                            // StreamInfo.empty() makes showTrackInfo skip the stream lines, so the
                            // dialog shows only title and description.
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    }
                } else {
                    // Without an item the progress dialog is removed on a later main-thread turn
                    // rather than inside this callback.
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
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Update the shuffle and repeat menu checkboxes
        MenuItem shuffleSubmenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubmenuItem != null) {
            SubMenu subShuffleMenu = shuffleSubmenuItem.getSubMenu();
            if (subShuffleMenu != null) {
                int checkedItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = subShuffleMenu.findItem(checkedItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatSubmenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatSubmenuItem != null) {
            SubMenu subRepeatMenu = repeatSubmenuItem.getSubMenu();
            if (subRepeatMenu != null) {
                // OFF is the default when the switch matches no case.
                int checkedItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkedItem = subRepeatMenu.findItem(checkedItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // The request code is the permission type passed by saveWithPermission, so each case
            // sets the matching sound for the stored track.
            case PERMISSION_TYPE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, run the operation
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_TYPE_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, run the operation
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_TYPE_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, run the operation
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are cleared after every result, granted or not.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio492835_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    final long maxLoadAge = TimeUnit.DAYS.toMillis(1);
                    loadPlaylist(maxLoadAge);
                }
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save current track info in case we're being shown
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
    protected void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (audioServiceBound == false && audioServiceBinding == false) {
            // The flag is set before bindService so another onStart arriving before
            // onServiceConnected does not bind a second time.
            audioServiceBinding = true;
            Intent serverIntent = new Intent("com.misadex.audio.action.START", null, this, AudioService.class);
            serverIntent.putExtra("com.misadex.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type 0
            // travel in the binding intent.
            bindService(serverIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a guard, and onStop unbinds it without
        // one to match.
        bindService(new Intent("com.misadex.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Receivers are created and registered only when not already held, pairing with the
        // unregistration in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter dlFilter = new IntentFilter("com.misadex.broadcast.STATE_CHANGED");
            dlFilter.addAction("com.misadex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            dlFilter.addAction("com.misadex.broadcast.POSITION_CHANGED");
            dlFilter.addAction("com.misadex.broadcast.TRACK_CHANGED");
            dlFilter.addAction("com.misadex.broadcast.ERROR");
            dlFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, dlFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter dlFilter = new IntentFilter("com.misadex.SetRingtoneService.RINGTONE_SET");
            dlFilter.addAction("com.misadex.SetRingtoneService.ERROR");
            dlFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, dlFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter dlFilter = new IntentFilter("com.misadex.Audio492835.PlaylistManager.broadcast.PLAYLIST_LOADED");
            dlFilter.addAction("com.misadex.Audio492835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            dlFilter.addAction("com.misadex.Audio492835.PlaylistManager.broadcast.PLAYLIST_SAVED");
            dlFilter.addAction("com.misadex.Audio492835.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            dlFilter.addAction("com.misadex.Audio492835.PlaylistManager.broadcast.ERROR");
            dlFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, dlFilter);
            }
        }

        refreshControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the expandable playlist unless a save is already running
        if (playlistExpandable && !Audio492835_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        // The sync task is cancelled before the cache service is unbound and audioCacheService
        // cleared; the task keeps its own copy of the service reference.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        unbindService(cacheServiceConnection);
        cacheBound = false;
        audioCacheService = null;
        if (audioServiceReceiver != null) {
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
        // These caches are dropped so the next use looks the views up again.
        trackTitleView = null;
        seekBar = null;

        hideProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int primaryColor)
    {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout musicControlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlLayout != null) {
                musicControlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private void applyThemeColors(int primaryColor)
    {
        if (primaryColor == -1) {
            // Get the toolbar theme (if any) and derive the primary color from it
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context value = ThemeUtils.getThemedContext(this, toolbarTheme);
                primaryColor = ThemeUtils.getPrimaryColor(value);
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }
        indicatorColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context value = ThemeUtils.getThemedContext(this, toolbarTheme);
            indicatorColor = ThemeUtils.getSecondaryColor(value, this.primaryColor);
        }

        // Apply primary color where necessary
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }

        // Secondary icons
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences settings = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (settings != null) {
            String value = settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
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

    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences settings = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (settings != null) {
            String value = settings.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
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

    private void playTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.misadex.extra.TRACK_INDEX", index);
            startService(intent);

            // Drop the cached title view so that it is looked up again
            trackTitleView = null;

            // If the service wasn't bound to begin with then bind it after starting
            if (audioServiceBound == false) {
                audioServiceBinding = true;
                // Binding with the play intent keeps the service connected and lets
                // onServiceConnected refresh the controls; when already bound they are refreshed
                // right away.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    private void savePlaybackState()
    {
        // Save the current track index and the index of the first visible track in the list view
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before
                    // savePlaybackState returns.
                    editor.commit();
                }
            }
        }
    }

    private void setAsSound(int trackIndex, int soundType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        CharSequence text = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() == false && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Let the service set the track as the requested sound
                        final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.misadex.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.misadex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.misadex.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorText = getString(R.string.unable_to_set_no_external_storage,
                                        getSoundTypeName(soundType));
            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
        }
    }

    private void saveWithPermission(int permissionType, int trackIndex)
    {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Either explain why write storage access is needed, or just request it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show the explanation; the permission is requested when the user accepts it
                String promptTitle = getString(R.string.file_save_permission_request);
                // Accepting the explanation requests the permission; the Cancel button or
                // dismissing the dialog drops the pending request.
                showPermissionDialog(promptTitle,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:{
                                // The pending type becomes the request code, read back in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio492835.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        } else {
            // A type other than the three known ones sets nothing.
            switch (permissionType) {
                case PERMISSION_TYPE_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_TYPE_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_TYPE_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String title, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(Audio492835.this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    private void requestWriteSettings(int permissionType, int trackIndex)
    {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        // Request the permission
        final String promptTitle = getString(R.string.write_settings_permission_request);
        showPermissionDialog(promptTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI names the app whose setting the screen shows, so it has
                        // to equal the app's package name.
                        intent.setData(Uri.parse("package:com.misadex"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    default: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void setCurrentTimeText(String currentTime)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private String getSoundTypeName(int soundType)
    {
        int strResId;
        String name;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                strResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                strResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_ALL:
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        name = getString(strResId);
        return name;
    }

    private void setTotalTimeText(String totalTime)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void showToast(String message)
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

    void showTrackInfo(final AudioItem audioItem, final StreamInfo audioResult)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastInfo = "";

                    // StreamInfo.empty() is compared by reference; only a real result adds the
                    // stream status lines.
                    if (audioResult != null && audioResult != StreamInfo.empty()) {

                        String lineSeparator = System.getProperty("line.separator");
                        if (audioResult.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + audioResult.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        shoutcastInfo = getString(audioResult.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo += lineSeparator;

                        shoutcastInfo += getString(R.string.metadata_current_listeners,
                                audioResult.currentListeners,
                                audioResult.uniqueListeners);
                        shoutcastInfo += lineSeparator;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners,
                                audioResult.peakListeners);
                        shoutcastInfo += lineSeparator;
                        shoutcastInfo += getString(R.string.metadata_max_listeners,
                                audioResult.maxListeners);
                        shoutcastInfo += lineSeparator;
                        shoutcastInfo += getString(R.string.metadata_bitrate,
                                audioResult.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }

                    // Stream results carry no artist, album or year, so those sections stay
                    // hidden; the description comes from the item itself.
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(audioItem.url);
                }
            });
        }
    }

    /** Shows a file's tags under the item's title; a null result shows the title alone. */
    void showTrackInfo(final AudioItem item, final TrackInfo tags)
    {
        // Cleared before posting, so the progress dialog's cancel listener and a saved state no
        // longer see a running lookup.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    trackInfoTitle = item.title;
                    // A null tags result leaves artist, album and year empty, which hides their
                    // sections.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    private void expandPlaylist()
    {
        // Start the service that will expand the playlist
        Intent serverIntent = new Intent("com.misadex.Audio492835.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio492835_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(Audio492835.this);
        builder.name = "Audio492835/playlist_926935_700909_492835";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;

        // Restore repeat and shuffle modes from the preferences and apply those to the new playlist
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = Audio492835.this.getClass().getName();
        // Published before the intent is sent.
        Audio492835_PlaylistManager.setLoadedPlaylist(builder.build());

        serverIntent.putExtra("com.misadex.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio492835_track_files);
        serverIntent.putExtra("com.misadex.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio492835_track_titles);
        serverIntent.putExtra("com.misadex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio492835_track_descriptions);
        serverIntent.putExtra("com.misadex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio492835_track_types);
        serverIntent.putExtra("com.misadex.PlaylistManager.extra.FILENAME",
                "Audio492835_playlist.json");
        serverIntent.putExtra("com.misadex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serverIntent);
        updateRefreshItem();
    }

    void refreshPlaylistView()
    {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio492835));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a service the auto-play request stays pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && isPlaying == false) {
                    // Play the track that was requested on startup
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && isPlaying == false) {
                    // Play the first track
                    playTrack(0);
                }
            } else {
                // With nothing pending it returns early, skipping the reset below.
                return;
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        final int mode = Context.MODE_PRIVATE;
        return getSharedPreferences(PREFS_NAME, mode);
    }

    private void refreshControls()
    {
        boolean playing = false;
        SeekBar seekBar = (SeekBar)findViewById(R.id.seekbar);
        this.seekBar = seekBar;
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when none is shown yet or the
                    // placeholder is showing, so an error or restored title survives.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        // Only update the title from the service if no title is shown yet
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekTime = audioService.getPosition();
                    String seekPos = "0:00";
                    if (seekTime != -1) {
                        seekBar.setProgress(seekTime);
                        seekPos = TimeFormatter.format(seekTime);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(seekPos);
                    // A duration of -1 shows 0:00.
                    int totalTime = audioService.getDuration();
                    String totalPos = "0:00";
                    if (totalTime != -1) {
                        totalPos = TimeFormatter.format(totalTime);
                    }
                    setTotalTimeText(totalPos);
                    if (audioService.isPlaying() == true) {
                        // If the player is playing then update the displayed time
                        int delay = 1000;
                        seekBar.postDelayed(progressUpdater, delay);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is reinstalled on each refresh. Only user drags seek, and only
                // while this playlist is the one playing; the time text follows the thumb either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Only seek when this playlist is the one the service is using
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                // Not playing this list
                seekBar.setEnabled(false);
                // With another playlist playing, the seek bar is disabled and cleared.
                seekBar.setProgress(0);
                playing = false;
                updatePlayPauseButtons(playing);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String updatedMessage)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        // Save the modes so that they can be restored when the app restarts
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (updatedMessage != null && updatedMessage.length() > 0) {
            showToast(updatedMessage);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String updatedMessage)
    {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null || servicePlaylist.hasSameOrder(playlist) == false)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(newShuffleMode);
        // Save the modes so that they can be restored when the app restarts
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, newShuffleMode.name());
                editor.commit();
            }
        }
        if (updatedMessage != null && updatedMessage.length() > 0) {
            showToast(updatedMessage);
        }
    }

    void stopTitleBlink()
    {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Only show the pause button while this playlist is the one playing
        playing = playing && isPlayingThisPlaylist();

        // The pause button shows only when playing is true and the service holds this playlist;
        // the play button shows in every other case.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateRefreshItem()
    {
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
            startProgressWhenReady = false;
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int colorId;
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorId = indicatorColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = primaryColor; // Indicate active icon color
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    colorId = primaryColor; // Indicate active icon color
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int colorId;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorId = indicatorColor;
                    break;
                // SHUFFLE keeps whatever drawable is set and only changes the tint.
                case SHUFFLE:
                    colorId = primaryColor; // Indicate active icon color
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Background pass that reconciles the cache service's record for each playlist item with the
     * files on disk and with the audio service's playback state, then redraws the list if anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground and onPostExecute reach the playlist,
         * services and view through it.
         */
        Audio492835 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] p1)
        {
            boolean dataChanged = false;

            Playlist playlist = activity.playlist;
            // onStop clears the activity's field on the main thread, so the loops use this copy.
            final AudioCacheService cacheService = activity.audioCacheService;
            if (playlist != null && cacheService != null) {
                // Queued downloads are started only while Wi-Fi is connected.
                final boolean wifiEnabled = NetworkChecker.isWifiConnected();
                if (activity.audioService != null) {
                    // Figure out how to sync the playing status with the cache
                    final boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist AudioItem.empty() is compared, so no row counts as the
                    // playing one.
                    AudioItem playingTrack = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on each item so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < trackCount && isCancelled() == false; i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String contentUri = audioItem.url;
                        boolean isPlayingItem = audioItem.isSameAs(playingTrack);
                        if (cacheService.contains(contentUri)) {
                            // Check the cached item
                            CacheItem cacheItem = cacheService.getCacheItem(contentUri);
                            boolean fileExists = true;
                            // A record marked available whose file is missing is marked
                            // unavailable. A DOWNLOADED record that is not available is marked
                            // available when its file exists and reset to NONE when it does not.
                            if (cacheItem.available) {
                                String cachedFilename = cacheService != null && cacheItem != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 ?
                                        cacheService.getFilePath(cacheItem.fileName) :
                                        null;
                                if (cacheService == null || cacheItem == null ||
                                        cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                        !new File(cachedFilename).exists()) {
                                    fileExists = false;
                                }
                                if (!fileExists) {
                                    cacheService.setAvailable(contentUri, false);
                                    dataChanged = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    String cachedFilename = cacheService != null && cacheItem != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 ?
                                            cacheService.getFilePath(cacheItem.fileName) :
                                            null;
                                    if (cacheService == null || cacheItem == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                            !new File(cachedFilename).exists()) {
                                        fileExists = false;
                                    }
                                    if (fileExists) {
                                        cacheService.setAvailable(contentUri, true);
                                    } else {
                                        cacheService.setState(contentUri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                            // state comes from the record fetched before the updates above, so a
                            // reset made in this iteration is not seen here.
                            final CacheItem.CacheState state = cacheItem.state;
                            // A queued downloadable, non-live item starts downloading; a record
                            // still in PLAYING or STREAMING for an item that is not the playing
                            // one is set to STOPPED.
                            if (wifiEnabled && state == CacheItem.CacheState.QUEUED) {
                                // Start the queued download
                                if (audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
                                    cacheService.downloadQuietly(audioItem.url);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (playingThisPlaylist == false || isPlayingItem == false)) {
                                // The item is no longer the current one, so mark it as stopped
                                cacheService.setState(contentUri, CacheItem.CacheState.STOPPED);
                                dataChanged = true;
                            }
                        }
                        // Sync the item in the playlist with the one currently playing in the service
                        if (playingThisPlaylist && isPlayingItem) {
                            // The playing item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheService.setState(contentUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setState(contentUri, CacheItem.CacheState.PLAYING);
                                }
                                dataChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                cacheService.setState(contentUri, CacheItem.CacheState.PAUSED);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; playback states are left
                    // alone.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && isCancelled() == false; i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String contentUri = audioItem.url;
                        if (cacheService.contains(contentUri)) {
                            boolean fileExists = true;
                            // If the item is marked as cached, see whether the file
                            // actually exists. If not, then mark the item as no longer cached.
                            CacheItem cacheItem = cacheService.getCacheItem(contentUri);
                            if (cacheItem.available) {
                                String cachedFilename = cacheService != null && cacheItem != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 ?
                                        cacheService.getFilePath(cacheItem.fileName) :
                                        null;
                                if (cacheService == null || cacheItem == null ||
                                        cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                        new File(cachedFilename).exists() == false) {
                                    fileExists = false;
                                }
                                if (fileExists == false) {
                                    cacheService.setAvailable(contentUri, false);
                                    dataChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                String cachedFilename = cacheService != null && cacheItem != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 ?
                                        cacheService.getFilePath(cacheItem.fileName) :
                                        null;
                                if (cacheService == null || cacheItem == null ||
                                        cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                        new File(cachedFilename).exists() == false) {
                                    fileExists = false;
                                }
                                if (fileExists) {
                                    // The file is present, so mark the item as cached
                                    cacheService.setAvailable(contentUri, true);
                                } else {
                                    cacheService.setState(contentUri, CacheItem.CacheState.NONE);
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            // The Boolean tells onPostExecute whether any record changed.
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task skips the redraw.
            if (isCancelled() != true) {
                if (changed) {
                    if (activity.playlistView != null) {
                        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Blinks the current-time view while paused: each tick applies the visibility held in
     * blinkVisible and flips it. The Paused handling starts it and stopTitleBlink ends it.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int newVisibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(newVisibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
}
