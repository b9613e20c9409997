/*
 * Activity that lists the tracks of one playlist and drives playback of them through a bound
 * AudioService, while a bound AudioCacheService tracks downloaded copies of the tracks. The
 * playlist is either built at once from resource arrays or, when it is expandable, loaded or
 * expanded by Audio492795_PlaylistManager, which hands the result back through its static
 * current-playlist slot plus a local broadcast. Three local broadcast receivers (playback,
 * playlist manager, ringtone) keep the controls in step, and shuffle and repeat modes are shared
 * through one preferences file. onCreate builds or requests the playlist, onStart binds both
 * services and registers the receivers, the service connections reconcile playlists and start any
 * pending playback, and onStop undoes the bindings and registrations. Context menu actions set
 * sounds (after system permission steps), share, cache tracks and open a track info dialog whose
 * metadata is fetched by background tasks.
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

public class Audio492795 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Name of the saved playlist file passed in every load, expand and save request to the
     * playlist manager, so all three act on the same stored copy.
     */
    private static final String AUDIO_FILENAME = "Audio492795_playlist.json";
    /**
     * Used as the name of every playlist this activity builds, both the static one in onCreate and
     * the empty seed handed to the manager in expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Audio492795/playlist_926935_700909_492795";
    private static boolean enabled = true;
    /**
     * Shared static helper that isParentReachable asks whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker andromoHelper = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu checks it and starts the spinner once the refresh item is found. Saved
     * in the instance state so a recreated activity resumes the spinner.
     */
    private boolean progressStartPending;

    /** True if we need a Refresh action */
    private boolean refreshNeeded;

    /** Playlist to display in the UI */
    private Playlist playlist;

    /** Cleared when the cache service disconnects */
    private CacheBinding pendingLoader;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; several
     * handlers compare it with the no-track string to decide whether to clear or refresh the
     * title.
     */
    private String statusText;

    /**
     * Set in playerConnection.onServiceConnected and cleared only in onDestroy, so it can still
     * refer to the service after onStop unbinds; almost every use is guarded by a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache service connects and cleared in onStop; context menu actions fall back to
     * starting the service with an intent while this is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * serviceBound turns true only after the connection callback; bindRequested turns true as soon
     * as bindService is called, so onStart does not bind twice while the connection is pending and
     * onStop still unbinds a binding that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Switches for the context menu entries and the share action; onCreateTrackContextMenu and
     * onContextItemSelected both test them, so turning one off hides the entry and also ignores a
     * selection of it.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Marked true when the activity is retained across a configuration change and reset in
     * onPause.
     */
    private boolean configChanging;

    /**
     * Updates the player controls from the playback service's broadcasts, which arrive in-process
     * through LocalBroadcastManager.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The service is shared, so its broadcasts may concern another screen's playlist;
            // without this guard a different playlist's state, position or errors would overwrite
            // this screen's controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.misadex.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.misadex.extra.STATE");
                intent.getIntExtra("com.misadex.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the extra is missing, so the sender must put a
                // PlaybackState constant name here.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
                switch (state) {
                    // A new track is starting: show its title from the service, show the pause
                    // button, stop any pause blinking and rewind the visible progress to 0:00
                    // before the first position update arrives.
                    case Preparing: {
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // On stop the title is cleared unless it currently shows the no-track text;
                    // for example a track title or an error message is blanked, while "no track"
                    // is left in place.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // updateControls reads duration and position from the service and starts the
                    // once-a-second progress updater, so playing needs more than a button change.
                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    // While paused the elapsed time blinks; the Playing, Preparing and Stopped
                    // cases each stop the blink again.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    }
                    default:
                        break;
                }

                // Every row is redrawn after a state change so the list reflects the new playback
                // state of the current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.misadex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.misadex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.misadex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.misadex.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string. A real text is replaced by "" when
                // the service is stopped and the title already shows something other than
                // no-track, matching what the Stopped case does.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.misadex.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.misadex.broadcast.ERROR".equals(action)) {
                // A null message is ignored so the current title stays visible; otherwise the
                // error text takes the title's place until the next title change.
                String errorMessage = intent.getStringExtra("com.misadex.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // The url for which metadata was last requested without success.
    volatile String lastBadHtml;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions; both are
     * received but cause no change on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.misadex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.misadex.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    // Persist state if the activity is destroyed and recreated while PlaylistManager
    // is loading or expanding the playlist.
    private boolean playlistExpandable;
    /**
     * True on first creation unless launched from a notification. Consumed by whichever of
     * refreshPlaylistView and onServiceConnected first has both a playlist and a bound service,
     * which then starts track 0 if the service is idle.
     */
    private boolean startPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; when set it takes
     * precedence over startPlayPending and is reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist, NOT_LOADED falls back to expanding, and only expansion errors stop the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.misadex.Audio492795.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when a bound service has no playlist or is on the same playlist; it stays
                // false while the service is not bound, which also protects the audioService use
                // below.
                boolean wasPlaylistPlaying = false;
                if (audioService != null) {
                    wasPlaylistPlaying = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist);
                }
                // Keep the current modes when taking over the loaded playlist.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                // The manager passes the loaded playlist through a static slot rather than in the
                // broadcast, so this reads whatever it last stored there; null leaves the current
                // list untouched.
                Playlist newPlaylist = Audio492795_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Gives the new instance to the service while keeping the service's current
                    // track, and only then rebuilds the list so the adapter sees the updated
                    // index.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // Writes the adopted playlist, now carrying the preserved modes, back to the
                    // playlist file.
                    savePlaylist();
                    if (wasPlaylistPlaying) {
                        // Safe because wasPlaylistPlaying can only be true when audioService is
                        // non-null; the resume position is zeroed so the new instance starts its
                        // track from the beginning.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            startBlink();
                        }
                    }
                }
            } else if ("com.misadex.Audio492795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports it could not provide the saved playlist, the activity
                // rebuilds it from the resource arrays by expanding.
                expandPlaylist();
            } else if ("com.misadex.Audio492795.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same takeover as PLAYLIST_LOADED, except that no save is sent here because
                // expandPlaylist already asked the manager to save after expanding.
                boolean wasPlaylistPlaying = false;
                if (audioService != null) {
                    wasPlaylistPlaying = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist);
                }
                // Preserve the modes from the old playlist when overwriting it with the new one.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio492795_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (wasPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner stops even when the manager's slot held no playlist, so a failed
                // handoff does not leave it spinning.
                stopRefreshAnimation();
            } else if ("com.misadex.Audio492795.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.misadex.Audio492795.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.misadex.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only expansion starts the refresh spinner, so only an expansion error
                        // needs to stop it; load and save errors leave the screen as it is.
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
     * Created each time the cache service connects and cancelled in onStop so its results do not
     * reach a stopped activity.
     */
    private SyncCacheTask cacheSyncTask;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Starts as STREAM and is reread from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Toggled on each blink tick; despite its name it governs the elapsed-time view, not the
     * title.
     */
    private boolean titleBlinkOn;

    /** Posts track info results to the UI thread */
    private final Handler handler = new Handler();

    /** Blinks the current time display while paused */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the elapsed-time view between visible and invisible; stopTitleBlink
            // forces it back to visible afterwards.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /** Updates the seek bar and elapsed time once a second while playing */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The chain ends when the service or the seek bar is gone; onStop sets seekBar to
            // null, so updates stop with the activity.
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int seekPosition = audioService.getPosition();
            // -1 means the service has no position; the seek bar clamps the value to its minimum
            // and the time reads 0:00.
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                String timeNow = TimeFormatter.format(seekPosition);
                setCurrentTimeText(timeNow);
            } else {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText("0:00");
            }
            // Keep updating while playing
            if (audioService.isPlaying()) {
                // Reposts itself only while the service reports playing, so pausing or stopping
                // ends the loop; updateControls starts it again.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Reuses a single Toast so quick successive messages replace the shown text instead of
     * queuing; null or empty messages show nothing.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Created lazily on the first non-empty message.
     */
    private Toast toast = null;

    /** Icon widget tint color - active */
    private int activeColor = 0xdfffffff;

    /** Icon widget tint color - inactive */
    private int inactiveColor = 0xdfffffff;
    /**
     * Last non-default toolbar color from onToolbarSwatchReady, used as the music controls'
     * background.
     */
    private int toolbarColor;

    /**
     * Seeds the manager's current-playlist slot with an empty playlist carrying this screen's
     * name, source, modes and id, then asks the manager to fill it from the four resource arrays
     * and save it to the playlist file. The result returns as a PLAYLIST_EXPANDED or ERROR
     * broadcast, and the refresh spinner runs until one of them arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.misadex.Audio492795.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio492795_PlaylistManager.class);

        Playlist.Builder playlistExpander;
        playlistExpander = new Playlist.Builder(this);
        playlistExpander.name = PLAYLIST_ID;
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();
        // The seed must be stored before startService, because the manager expands the playlist it
        // finds in this slot.
        Audio492795_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.misadex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492795_track_files);
        intent.putExtra("com.misadex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492795_track_titles);
        intent.putExtra("com.misadex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio492795_track_descriptions);
        intent.putExtra("com.misadex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492795_track_types);
        intent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", AUDIO_FILENAME);
        intent.putExtra("com.misadex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Attaches the adapter the first time and later only swaps its playlist, scrolls to the row
     * saved by savePlaybackState, then starts any pending playback. Example: autoPlayTrack 3 with
     * the service stopped plays track 3 and clears both pending values; with the service paused on
     * this same playlist nothing plays, but the pending values are still cleared.
     */
    void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio492795));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Reads the activity-private preferences, not the shared app file, because
        // savePlaybackState writes listIndex there.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Start any pending playback
        if (playlist == null || audioService == null) {
            // Without a playlist or a bound service the pending values are kept, so
            // onServiceConnected can start playback once the service arrives.
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Playback starts only when the service is idle, or paused on a different playlist, so
            // opening the screen does not interrupt what is already playing.
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (startPlayPending) {
            // Play the new playlist if not already playing
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        // Reached only after one of the two pending branches ran; the else branch returns first
        // because nothing is pending.
        startPlayPending = false;
    }

    /**
     * Applies the shuffle mode to this screen's playlist and to the service's playlist, which may
     * be a different instance, then updates the icon, stores the mode under PLAYLIST_MODE in the
     * app preferences that getShuffleMode reads first, and shows the optional message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
               playlist.shuffle();
            }
        }
        // The service may be playing a different playlist object, so its copy has to be updated as
        // well.
        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when it does not already have the order
                // just produced for the screen's playlist, so the two can end up in the same
                // order.
                if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // commit writes synchronously, so the mode is on disk before getShuffleMode is next
        // called.
        SharedPreferences prefs = getAppPrefs();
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
     * Tints the shuffle button with the active color for SHUFFLE and the inactive color otherwise,
     * setting the plain shuffle drawable for every mode except SHUFFLE.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int iconColor;

            // SHUFFLE keeps whatever drawable the button has and only changes its tint; the
            // default case tints and returns on its own.
            switch (shuffleMode) {
                case SHUFFLE:
                    iconColor = activeColor;
                    break;
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = inactiveColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Chooses the repeat drawable and tint from the mode: the single-track drawable for ONE_TRACK,
     * the plain repeat drawable otherwise, with the active tint for ALL_TRACKS and ONE_TRACK.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int iconColor;

            // In the ALL_TRACKS case the tint set from the theme's primary color is replaced by
            // activeColor after the switch.
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    iconColor = activeColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = activeColor;
                    break;
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = inactiveColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and the screen's playlist, updates the icon and stores
     * the mode under REPEAT_MODE in the app preferences, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPrefs();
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
     * Swaps the refresh menu item for a progress view; before the options menu exists there is no
     * item, so the request is kept in progressStartPending for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation() {
        boolean needStart = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
            needStart = false;
        }
        progressStartPending = needStart;
    }

    /**
     * Removing the action view restores the refresh item's icon; clearing the pending flag stops a
     * later menu creation from restarting the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressStartPending = false;
    }

    /** True if we're already playing audio from this playlist */
    private boolean isPlayingThisPlaylist() {
        // Compares by isSamePlaylist, so this is true whenever the bound service holds this
        // playlist, whether it is playing, paused or stopped.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Looks up the seek bar again if onStop had dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Guarded by a null check although the blinker is assigned at construction.
     */
    private void startBlink() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Reads both modes through the preference-first getters, so the icons show the stored modes
     * rather than any playlist's fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /** Hands the given playlist to the audio service, keeping the track it is playing */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no bound service or no new playlist nothing changes; a service without a playlist
        // simply receives the new one below.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The receivers assign the new playlist to the field before calling this method,
                // so this compares the service's list with the new instance; a different playlist
                // in the service is left alone by returning early.
                if (!servicePlaylist.isSameInstance((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's own index when it still points at the service's current
                    // item; otherwise searches the new playlist for that item, first by item and
                    // then by URL.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service plays item 4 of the old instance but that item sits at
                    // index 2 in the new list; indexOf returns 2, and 2 becomes the new list's
                    // current index.
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A -1 from the searches fails this check, so the new playlist keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's state into the new instance so it carries the service's
                // current playing, paused or stopped state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached whenever the service is bound and a new playlist was given, except when the
            // early return above kept the service on another playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Row taps play the tapped position; a negative position is ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Nothing is added for a missing playlist or an invalid position, so no menu is shown for
        // such a row.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Group ids encode the action and the item id carries the row position;
            // onContextItemSelected decodes both. Track info is offered only when the row has an
            // item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only on devices that report telephony.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, composer
     * "C", remote URL u gives "Song (A, C) u" inside the listening_to string; a remote item with
     * no title gives just its URL. A null item gives the listening_to string around an empty text.
     */
    private String getListeningToText(AudioItem audioItem) {
        String audioText = "";

        if (audioItem != null) {
            String audioTitle = audioItem.title;
            if (audioTitle != null && audioTitle.length() > 0) {
                audioText = audioTitle;

                String audioArtist = audioItem.artist;
                String audioAlbum = audioItem.album;
                String audioComposer = audioItem.composer;
                boolean hasArtist = audioArtist != null && audioArtist.length() > 0;
                boolean hasAlbum = audioAlbum != null && audioAlbum.length() > 0;
                boolean hasComposer = audioComposer != null && audioComposer.length() > 0;
                if (hasArtist || hasAlbum || hasComposer) {
                    audioText += " (";
                    if (hasArtist) {
                        audioText += audioArtist;
                        if (hasAlbum) {
                            audioText += ", " + audioAlbum;
                        }
                        if (hasComposer) {
                            audioText += ", " + audioComposer;
                        }
                    } else if (hasAlbum) {
                        audioText += audioAlbum;
                        if (hasComposer) {
                            audioText += ", " + audioComposer;
                        }
                    } else if (hasComposer) {
                        audioText += audioComposer;
                    }
                    audioText += ")";
                }
                // Remote items also share their URL, separated by a space when other text came
                // first.
                if (audioItem.isRemote()) {
                    String website = audioText.length() > 0 ? " " : "";
                    website += audioItem.url;
                    audioText += website;
                }
            } else {
                // Without a title the URL is used whether or not the item is remote.
                String website = audioItem.url;
                if (website != null && website.length() > 0) {
                    audioText = audioItem.url;
                }
            }
        }

        // The listening_to string resource wraps whatever text was built.
        String text = getString(R.string.listening_to, audioText);
        return text;
    }

    /** Get the event name for analytics */
    private static String getEventName() {
        // Yields "audio_event" from the lowercased activity type.
        String activityName = "Audio".toLowerCase();
        return activityName + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio492795_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared helper with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return andromoHelper.isReachable(this, "material");
    }

    /**
     * Resolves the repeat mode from the app preferences, defaulting to OFF when nothing was
     * stored; the fallbacks to the playlist and then the service run only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        // Use the most recently saved mode
        SharedPreferences prefs = getAppPrefs();
        String prefValue = null;
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            prefValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(prefValue);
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
     * Same resolution for the shuffle mode, defaulting to SEQUENTIAL when nothing was stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // Use the most recently saved mode
        SharedPreferences prefs = getAppPrefs();
        String prefValue = null;
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
            // constant.
            prefValue = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(prefValue);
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
     * Asks the manager to write the current playlist to the playlist file; the playlist is handed
     * over through the static slot, not in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.misadex.Audio492795.PlaylistManager.action.SAVE",
                null, this, Audio492795_PlaylistManager.class);

        intent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", AUDIO_FILENAME);
        // The manager gets the same object, so changes made to the playlist before the manager
        // writes it can appear in the saved file.
        Audio492795_PlaylistManager.setCurrentPlaylist(playlist); // passed by reference
        startService(intent);
    }

    /**
     * Stores the list position and the playlist's player state and current index in the
     * activity-private preferences; called from onPause and before a manual refresh.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        // No fully visible row gives -1, stored as 0 so refreshPlaylistView scrolls to the top.
        int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleIndex == -1) {
            firstVisibleIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleIndex);
                if (playlist != null) {
                    // playerState is dereferenced without a check, so the playlist must have a
                    // non-null player state here.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * App-wide preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
     * activity-private file used for the list position.
     */
    private SharedPreferences getAppPrefs() {
        return this.getSharedPreferences("com.misadex.AudioActivity", Context.MODE_PRIVATE);
    }

    /** True if the app may modify system settings */
    private boolean canWriteSettings() {
        // From API 23 writing system settings needs a special permission granted in the settings
        // screen; earlier versions allow it by default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts.
     */
    private String getSoundTypeName(int type) {
        int nameResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                // Callers pass only ringtone, notification and alarm types; anything else throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResId);
    }

    /**
     * Stores the text first so later comparisons see it even if the title view cannot be found.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Moves the playlist cursor, then, if the adapter has an item at that position and the service
     * is bound, hands the playlist to the service and sends a play command. The cursor moves even
     * when playback cannot start.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        // recyclerView is dereferenced directly, so this may run only after onCreate has set it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
        if (audioItem == null) {
            return;
        }
        if (audioService == null) {
            return;
        }

        // The service plays from the screen's instance, starting at the beginning of the track and
        // without auto-resume.
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        audioService.setAutoResume(false);

        // Sending the command with startService keeps the service running beyond the binding.
        Intent intent = new Intent(audioService.getPlayAction(), null, Audio492795.this, audioService.getClass());
        intent.putExtra("com.misadex.extra.TRACK_INDEX", pos);
        startService(intent); // Play

        // Dropping the cached title view makes updateControls treat the title as stale and replace
        // it with the service's now-playing text.
        trackTitleView = null;
        // A fresh bind makes onServiceConnected refresh the controls; an existing binding is
        // refreshed here directly.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            // update the Play/Pause buttons and such
            updateControls();
        }
    }

    void stopTitleBlink() {
        if (progressBlinker != null) {
            // The blinker is stopped only once the time view has been looked up; otherwise a
            // running blink keeps going until a later call finds the view.
            if (currentTimeView != null) {
                progressBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when the service is playing this playlist; every other combination
        // shows play, and exactly one of the two buttons is visible.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; cancelling
     * through back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Background pass that reconciles each track's cache entry with the files on disk and with the
     * service's playback state, returning whether any entry changed; onPostExecute then redraws
     * the list. It reads the activity's fields directly from the worker thread.
     */
    final class SyncCacheTask extends AsyncTask {
        Audio492795 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // When there is no playlist or no cache service the loops are skipped and the result
            // is false.
            Playlist playlist = activity.playlist;
            boolean updated = false;

            AudioCacheService audioCacheService = activity.audioCacheService;
            // Both branches run the same file checks; only the branch with a bound service also
            // handles queued downloads and playing markers.
            if (playlist != null && audioCacheService != null) {
                // Checked once per run, so a network change during the loop is not seen until the
                // next run.
                boolean wifiOn = NetworkChecker.isWifiConnected();

                boolean serviceIsPlayingThisPlaylist;
                AudioItem serviceItem;

                int trackCount;
                // With a bound service, each track's cache state is also compared with what the
                // service is playing.
                if (activity.audioService != null) {
                    serviceIsPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (serviceIsPlayingThisPlaylist) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        // Placeholder for the service's current item when it plays another
                        // playlist; currentItem is only acted on together with
                        // serviceIsPlayingThisPlaylist, which is then false.
                        serviceItem = AudioItem.empty();
                    }

                    // The loop checks for cancellation before each track, so cancel(true) from
                    // onStop ends the run early and onPostExecute is not called.
                    trackCount = activity.playlist.size();
                    for (int pos = 0; pos < trackCount; pos++) {
                        // Bail if we get cancelled
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(pos);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.url;
                        // True when this row is the item the service is currently playing.
                        boolean currentItem = audioItem.isSameAs(serviceItem);

                        // Only tracks with a cache entry take part in the file checks and state
                        // fixes that follow.
                        if (audioCacheService.contains(url)) {
                            CacheItem item = audioCacheService.getCacheItem(url);
                            // An entry marked available whose file is gone is marked unavailable
                            // so the row stops offering the cached copy.
                            if (item.available) {
                                boolean fileExists = audioCacheService != null && item.fileName != null &&
                                        item.fileName.length() > 0 && (new File(audioCacheService.getFilePath(item.fileName)).exists());
                                if (!fileExists) {
                                    // The cached file is gone - mark it unavailable
                                    audioCacheService.setAvailable(url, false);
                                    updated = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download becomes available when its file exists; when
                                // it does not, its state goes back to NONE so it can be downloaded
                                // again.
                                boolean fileExists = audioCacheService != null &&
                                        item.fileName != null && item.fileName.length() > 0 &&
                                        (new File(audioCacheService.getFilePath(item.fileName)).exists());
                                if (fileExists) {
                                    audioCacheService.setAvailable(url, true);
                                } else {
                                    audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            // Uses the state from the entry fetched above, so a DOWNLOADED entry
                            // reset to NONE in this pass still counts as DOWNLOADED for the checks
                            // below.
                            CacheItem.CacheState state = item.state;
                            // If on Wifi, download AudioItems that have been queued for download
                            if (wifiOn && state == CacheItem.CacheState.QUEUED) {
                                // Queued entries start downloading quietly only on Wi-Fi, and only
                                // for downloadable items that are not live streams.
                                if (audioItem.isDownloadable()) {
                                    if (!audioItem.type.isLiveStream()) {
                                        audioCacheService.downloadQuietly(audioItem.url);
                                    }
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // Leftover playing or streaming markers on rows the service is not
                                // playing are replaced by STOPPED.
                                if (!serviceIsPlayingThisPlaylist || !currentItem) {
                                    audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                        // The service's current track gets STREAMING, PLAYING or PAUSED from the
                        // service; a stopped service leaves the mark as it is.
                        if (serviceIsPlayingThisPlaylist && currentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            } else if (activity.audioService.isPaused()) {
                                audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a bound service only the file-existence checks apply.
                    trackCount = activity.playlist.size();
                    for (int pos = 0; pos < trackCount; pos++) {
                        // Bail if we get cancelled
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(pos);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.url;

                        // Rows with no cache entry are skipped.
                        if (!audioCacheService.contains(url)) {
                            // no corresponding cache item - ignore this track
                            continue;
                        }

                        CacheItem item = audioCacheService.getCacheItem(url);

                        if (item.available) {
                            boolean fileExists = audioCacheService != null && item.fileName != null &&
                                    item.fileName.length() > 0 && (new File(audioCacheService.getFilePath(item.fileName)).exists());
                            if (!fileExists) {
                                // The cached file is gone - mark it unavailable
                                audioCacheService.setAvailable(url, false);
                                updated = true;
                            }
                        } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = audioCacheService != null &&
                                    item.fileName != null && item.fileName.length() > 0 &&
                                    (new File(audioCacheService.getFilePath(item.fileName)).exists());
                            if (fileExists) {
                                audioCacheService.setAvailable(url, true);
                            } else {
                                audioCacheService.setState(url, CacheItem.CacheState.NONE);
                            }
                            updated = true;
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask returns an Object.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Unboxing a null result would throw, but doInBackground returns a Boolean on every
            // path.
            Boolean updated = (Boolean) result;

            // After cancellation AsyncTask calls onCancelled instead of this method; the check
            // guards the cancelled case all the same.
            boolean cancelled = isCancelled();

            if (cancelled) {
                return;
            }

            // Give the adapter a chance to refresh the view
            if (updated && activity.recyclerView != null) {
                // A full redraw, since any number of rows may have changed.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Nothing to undo on cancel; onStop already dropped the reference to the task.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Sets up the controls and list, restores the saved track info and title state, reads the
     * launch extras, and then either requests the playlist from the manager or builds it directly.
     * Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used by onStart and onStop to register and unregister the three receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio492795_activity_title);
        // Inflate the music controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls live in a stub filled with the music_controls layout; NO_ID as the
        // inflated id lets the inflated root keep its own id.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The control lookups need the stub inflated first, or the buttons would not be found.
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The RecyclerView is assumed present; later code calls recyclerView.getAdapter() without
        // null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app name resource has not been looked up yet.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameId(this);
        }

        // Restores what onSaveInstanceState wrote; the keys must match there, or the values come
        // back null or false.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Puts the restored title back at once, before any service broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restoring these keeps the refresh item and spinner after recreation even when the
            // playlist is not re-examined below.
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        // A launch intent may ask for a track to play and may say it came from a notification.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Playback starts automatically on first creation unless launched from a notification.
        startPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, the playlist is examined: an expandable
        // playlist is loaded in the background, while a static one is built here from the resource
        // arrays.
        if (!Audio492795_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio492795_track_types, R.array.Audio492795_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // One day is 86400000 ms (24 × 60 × 60 × 1000); a saved playlist younger than this
                // is reused.
                long maxAgeMillis = MILLISECOND_DAY;
                // A max age of 0 is used when the track info dialog was open or a track info fetch
                // was pending at recreation.
                if (showingTrackInfo) {
                    maxAgeMillis = 0;
                } else if (trackInfoItem != null) {
                    maxAgeMillis = 0;
                }
                loadPlaylistIfStale(maxAgeMillis);
            } else {
                // This is a static playlist of files that are loaded automatically when the
                // activity is created.

                Playlist.Builder playlistExpander;
                // Builder gets the same name, source, modes and id as the seed in expandPlaylist,
                // plus the tracks from the four arrays.
                playlistExpander = new Playlist.Builder(this);
                playlistExpander.name = PLAYLIST_ID;
                playlistExpander = playlistExpander.addTracks(this,
                        R.array.Audio492795_track_files,
                        R.array.Audio492795_track_titles,
                        R.array.Audio492795_track_descriptions,
                        R.array.Audio492795_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.id = getClass().getName();

                // Taking the modes from the preference-first getters keeps them in step with the
                // icons and menus.
                playlist = playlistExpander.build();

                // Attaches the list at once; playback waits if the service is not bound yet.
                refreshPlaylistView();
            }
        } else {
            // The PlaylistManager is still loading the playlist; its broadcast will deliver it.
            if (savedInstanceState == null) {
                // On recreation the restored flags are kept; only a first creation computes them
                // here.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio492795_track_types, R.array.Audio492795_track_files);
                refreshNeeded = playlistExpandable;
            }
            // A recreated activity picks the spinner back up while an expansion is still running.
            if (Audio492795_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // While this screen is in front the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Fills the content ad container through the app's ad helper.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current display rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 selects colors from the toolbar theme until onToolbarSwatchReady supplies a color.
        applyToolbarColor(-1);
    }

    /**
     * Inflates the menu, shows the share action with its icon or removes it, and keeps the refresh
     * item only for playlists that need it, restarting a spinner requested before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // 0x2 is the value of MenuItem.SHOW_AS_ACTION_ALWAYS, so share stays on the toolbar
        // instead of the overflow.
        if (shareOptionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                final int SHOW_AS_ACTION_ALWAYS = 0x00000002;
                menuItem.setShowAsAction(SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is remembered so the spinner methods can swap its action view later;
        // when refresh is not needed the field is cleared so those methods do nothing.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class receives the inflater and menu for its own additions.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries matching the stored modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode repeatMode;

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu shuffleMenu;
        if (menuItem != null) {
            shuffleMenu = menuItem.getSubMenu();
            if (shuffleMenu != null) {
                // SEQUENTIAL checks the off entry; every other mode checks the on entry.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                menuItem = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        SubMenu repeatModeMenu;
        if (menuItem != null) {
            repeatModeMenu = menuItem.getSubMenu();
            if (repeatModeMenu != null) {
                // An unexpected mode falls through to checking the off entry.
                repeatMode = getRepeatMode();
                switch (repeatMode) {
                case ALL_TRACKS:
                    menuItem = repeatModeMenu.findItem(R.id.repeat_mode_all);
                    break;
                case ONE_TRACK:
                    menuItem = repeatModeMenu.findItem(R.id.repeat_mode_single);
                    break;
                case OFF:
                default:
                    menuItem = repeatModeMenu.findItem(R.id.repeat_mode_off);
                    break;
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles refresh, share, repeat, shuffle, stop and go-to-current; anything not marked handled
     * goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                // Save the playback state and the list position
                savePlaybackState();

                // The list position is saved first so the rebuilt list can scroll back to it.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.share:
                String sharingText = "";
                // Share text comes from the service's now-playing text when it has a track, with
                // the URL appended for remote items; the no-track text itself is not shared.
                if (audioService != null && audioService.hasTrack()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
                        String text = getString(R.string.listening_to, audioTitle);
                        sharingText = text;
                    }
                    // Remote items add their URL after a space when there is already text.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (sharingText.length() > 0) {
                            sharingText += " ";
                        }
                        sharingText += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the screen playlist's current item supplies the
                    // text.
                    AudioItem audioItem = playlist.getCurrentItem();
                    sharingText = getListeningToText(audioItem);
                }
                // When nothing else produced text, the app's own name fills the listening_to
                // string.
                if (sharingText.length() == 0) {
                    sharingText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                // Plain-text ACTION_SEND lets the user choose any app that accepts shared text.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharingText);
                startActivity(intent);

                handled = true;
                break;
            // Repeat choices apply only when a playlist exists; otherwise the selection falls
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // Shuffle choices are applied but handled stays false, so the item still reaches the
            // superclass afterwards.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            // Stop is sent as a command to the service rather than called on it.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        // The final false is reached only when neither this method nor the superclass handled the
        // item.
        if (handled) {
            return true;
        } else {
            // Let the superclass handle anything else
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Handles the player controls. Play, pause and stop become service commands, prev and next act
     * on the service when it is on this playlist and otherwise only move the screen's cursor, and
     * the indicators cycle the modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the screen's playlist to the service and resumes at its current index, or
        // index 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // A playlist's current index is passed as it is, including -1 if no track is
                // selected.
                intent.putExtra("com.misadex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.misadex.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop do nothing until the service is bound.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // The service moves to the previous track itself when it is on this playlist.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            // Otherwise only the highlighted row moves; nothing starts playing.
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Reached only when there is neither a matching service playlist nor a local playlist.
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and reports the new state in a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
            // step.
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
                default:
                    break;
            }
        }
    }

    /**
     * The item id holds the row position and the group id the action; onCreateTrackContextMenu
     * adds groups 1 to 4 and 6, and every other group handled here performs a cache or playback
     * action on the row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = item.getItemId();
        // Items with no id belong to other menus and go straight to the superclass.
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups that break out of the switch end at the common true at the bottom, with an
        // optional analytics call.
        int groupId = item.getGroupId();
        Intent intent = null;
        boolean logEvent = false;
        switch (groupId) {
            // Setting a sound first needs permission to write system settings; without it the user
            // is sent to the settings screen and the pending type and row are kept for
            // onActivityResult.
            case 1:
                if (ringtoneMenuEnabled) {
                    // Group numbers 1 to 3 double as the pending request code that
                    // setSoundWithPermission and onRequestPermissionsResult map to ringtone,
                    // notification and alarm.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, pos);
                    } else {
                        requestWriteSettingsPermission(1, pos);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, pos);
                    } else {
                        requestWriteSettingsPermission(2, pos);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, pos);
                    } else {
                        requestWriteSettingsPermission(3, pos);
                    }
                    return true;
                }
                break;
            // Shares one row's text; a missing item or playlist gets an error toast instead.
            case 4:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            String sharingText = getListeningToText(audioItem);
                            if (sharingText.length() == 0) {
                                sharingText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sharingText);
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
            // Track info stores the item and opens the progress dialog; onPrepareDialog for that
            // dialog starts the metadata fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // trackInfoItem is also saved across recreation, so a fetch interrupted by
                        // a rotation is started again.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Downloads the track and plays it when the download completes, handing the cache
            // service a PendingIntent for the play command.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent needs its own request code, because intents differing
                        // only in extras would otherwise be merged into one PendingIntent.
                        int requestCode = IdGenerator.nextId();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        // The play command names the playlist and the manager's prefix so the
                        // service can find the playlist, and carries the title when the item has
                        // one.
                        Intent playIntent = new Intent("com.misadex.audio.action.PLAY", null, Audio492795.this, AudioService.class);
                        playIntent.putExtra("com.misadex.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.misadex.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.misadex.extra.PLAYLIST_ID", playlist.id);
                        }
                        // A second PendingIntent carrying a load request is attached so the
                        // playlist can be loaded from the playlist file when the play command
                        // fires.
                        playIntent.putExtra("com.misadex.extra.PLAYLIST_MANAGER_PREFIX", Audio492795_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.misadex.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio492795_PlaylistManager.createLoadIntent(this, AUDIO_FILENAME);

                        // Flags of 0 create the PendingIntent with default behavior.
                        playIntent.putExtra("com.misadex.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the cache
                            // service is started with an intent carrying the same URL, autoplay
                            // flag and play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.misadex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.misadex.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.misadex.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.misadex.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(Audio492795.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            // Downloads quietly without playing, only for downloadable items that are not live
            // streams.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadQuietly(audioItem.url);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.misadex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.misadex.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.misadex.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it the selection falls
            // through.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;
            // Both groups play the chosen row.
            case 14:
            case 15:
                playTrack(pos);
                logEvent = true;
                break;
            // Pauses only when the chosen row is the service's current track on this playlist.
            case 16:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, Audio492795.this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, Audio492795.this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            // Restarts a track from 0: for the service's current track it also seeks the player,
            // and for any row it resets the stored cache progress when the cache service is bound.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updateViews = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        // Resetting the resume position and auto-resume first keeps the seek from
                        // being overridden by a stored resume point.
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUrl(pos), 0);
                        }
                        updateViews = true;
                    } else if (audioCacheService != null) {
                        // Rows that are not playing only get their stored progress reset, which
                        // requires the bound cache service.
                        audioCacheService.setProgress2(playlist.getUrl(pos), 0);
                        updateViews = true;
                    }
                    if (updateViews) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.url);
                            return true;
                        }
                        // Without a bound cache service the delete request is sent as an intent
                        // for the service to handle.
                        Intent cacheMaintenanceIntent = new Intent("com.misadex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheMaintenanceIntent.putExtra("com.misadex.extra.FROM_URI", audioItem.url);
                        startService(cacheMaintenanceIntent);
                        return true;
                    }
                }
                break;
            // Unknown groups go to the superclass.
            default:
                return super.onContextItemSelected(item);
        }

        // Only the download-and-play and play actions set logEvent.
        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        // Groups that fell through without a return are still reported as handled.
        return true;
    }

    /**
     * Asks the manager to load the playlist file if it is younger than maxAgeMillis; the answer
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, the latter triggering an
     * expansion.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        String audioFilename = AUDIO_FILENAME;
        Intent intent = new Intent(
                "com.misadex.Audio492795.PlaylistManager.action.LOAD",
                null, this, Audio492795_PlaylistManager.class);
        intent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", audioFilename);
        // 0 requests a fresh result from the manager regardless of the file's age.
        intent.putExtra("com.misadex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Saves the track info dialog state, its metadata, the spinner and refresh flags, the
     * expandable flag and the current title so onCreate can restore them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item under a pending track info fetch is saved so onCreate can see a fetch was in
        // progress.
        AudioItem item = trackInfoItem;
        if (item != null) {
            outState.putParcelable("GettingTrackInfo", item);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        // Save whether we're showing a dialog box
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read from its view only while it is showing; otherwise the
        // last stored offset is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Save the dialog's scroll position.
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
        // These three flags let a recreated activity restore the refresh item and spinner without
        // re-examining the playlist.
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Returns the base class's retained object unchanged; only the marker is added.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * List position and playback state are saved each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Must run while layoutManager still reflects the visible rows.
        savePlaybackState();
        configChanging = false;
    }

    /**
     * A toolbar color of -1 leaves the controls' background unchanged; the text color goes to
     * applyToolbarColor, where -1 means using the toolbar theme's colors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        int lightColor = toolbarColor;
        // A real color is stored and applied as the music controls' background.
        if (lightColor != -1) {
            this.toolbarColor = lightColor;
            // Show the music controls with the toolbar's color
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        // Reapplies the tints with the supplied text color.
        applyToolbarColor(textColor);
    }

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;

    /**
     * Binds the playback service unless a bind is already pending or active, binds the cache
     * service, registers the three local receivers if they are not registered, and refreshes the
     * controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is reread each time the activity starts.
        playerType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service if needed; the connection callback arrives later,
        // so audioService may still be null at the end of this method.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.misadex.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.misadex.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; onStop unbinds it each time, keeping the two
        // calls paired.
        bindService(new Intent("com.misadex.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
        // Local broadcasts only reach receivers in this process; the null checks stop a second
        // registration if onStart runs without a matching onStop.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.misadex.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.misadex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.misadex.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.misadex.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.misadex.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        // Registered so the ringtone service's results reach this activity while it is started.
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(
                "com.misadex.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.misadex.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        // Register receivers for the Playlist Manager
        if (playlistManagerReceiver == null) {
            // Receives the manager's load, save, expand and error results for this playlist.
            IntentFilter filter = new IntentFilter(
                    "com.misadex.Audio492795.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.misadex.Audio492795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.misadex.Audio492795.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.misadex.Audio492795.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.misadex.Audio492795.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Shows the current state at once even before the service connects, in which case the
        // controls show no track.
        updateControls();
    }

    /** Update button states according to the state of the media player */
    private void updateControls() {
        // The seek bar is looked up again each time because onStop drops it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service holds this playlist, the controls mirror its track; otherwise
            // everything resets to the no-track state.
            boolean isPlaying = audioService != null && isPlayingThisPlaylist();
            if (isPlaying) {
                seekBar.setEnabled(true);
                // Example: a duration of 180000 sets the bar's maximum to 180000, and a position
                // of -1 shows progress 0 with 0:00.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced by the service's text only when it looks stale: no
                    // cached view, no text yet, or the no-track text.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    String timeNow = "0:00";
                    // -1 means the service has no position yet.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeNow = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeNow);

                    // A duration of -1 shows 0:00 as the total time.
                    int duration = audioService.getDuration();
                    String duration2 = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(duration2);

                    // Starts the once-a-second update loop only while actually playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each refresh; user drags seek the service only
                // while it holds this playlist, but the elapsed time follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Programmatic progress changes pass fromUser false, so the updater's own
                        // setProgress calls do not seek.
                        if (fromUser && audioService != null) {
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

                // Reflects whether the service is playing right now, not the last broadcast state.
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                // Not on this playlist: the bar is disabled and reset, the times read 0:00 and the
                // title shows no track.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");

                setTotalTimeText("0:00");

                // This also sets statusText to the no-track string, which later lets a broadcast
                // or updateControls show a real title.
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // Rows are redrawn so none still appears as playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Service connection
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder, refreshes the controls, then reconciles playlists and
        // starts any pending playback.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast assumes the binder is a ServiceBinder whose serviceRef refers to an
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateControls();

            // Set up the proper appearance depending on whether we're paused
            if (audioService != null && isPlayingThisPlaylist()) {
                // A service paused on this playlist resumes the blinking time.
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    startBlink();
                }
            }

            // Reconciliation needs this screen's playlist; if it has not been loaded yet,
            // refreshPlaylistView starts the pending playback later instead.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                // Computed before any handover. Example: a service paused on another playlist
                // gives true, so pending playback replaces it; a service playing anything gives
                // false.
                boolean autoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(newPlaylist));
                // True when the service already holds a non-empty playlist.
                boolean tracksAreNew = newPlaylist != null && newPlaylist.size() != 0;
                if (tracksAreNew) {
                    // A matching service playlist is adopted instead of replaced, so the screen
                    // shows the service's instance with its current index; a different non-empty
                    // service playlist is left alone.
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
                    // Use our playlist as the playback list in the service
                    audioService.setPlaylist(playlist);
                    // An empty or missing service playlist is replaced by this screen's, without
                    // auto-resume.
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }

                // A requested track wins over the generic pending start; both pending values are
                // cleared either way.
                if (autoPlayTrack >= 0) {
                    if (autoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlayPending = false;
                } else if (startPlayPending) {
                    // Track 0 plays only if autoPlay allowed it; the pending flag is cleared in
                    // both cases.
                    if (autoPlay) {
                        playTrack(0);
                    }
                    startPlayPending = false;
                }
            }

            // Icons follow the stored modes once the service is known.
            updateModeIcons();
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    // Service connection
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Takes the cache service from the binder, switches it to the audio cache file, loads this
        // activity's cache file and starts a sync pass over the playlist.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Switching happens before loading, so the per-activity cache data is read into the
            // audio cache.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.load("Audio492795_cache.dat");
            // A new task is created per connection because an AsyncTask can be executed only once.
            cacheSyncTask = new SyncCacheTask();
            cacheSyncTask.activity = Audio492795.this;
            cacheSyncTask.execute();
        }

        // Clears the flag and the pending loader.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    /**
     * When an expandable playlist comes back from the background, it is refreshed according to the
     * manager's stored status: re-expanded after an expansion, or reloaded from the playlist file
     * if older than a day after a save.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Static playlists are built in onCreate and need nothing here.
        if (playlistExpandable) {
            AdHelper.refresh();
            // Other statuses leave the playlist as it is.
            PlaylistStatus status = Audio492795_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            // A saved playlist is reloaded only if its file is older than a day.
            if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = MILLISECOND_DAY;
                loadPlaylistIfStale(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds both services, unregisters the
     * receivers and drops cached views; onStart redoes each of these.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is already saving.
        if (playlistExpandable && !Audio492795_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // cancel(true) may interrupt the worker; the task's loop also checks isCancelled between
        // tracks.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is done even when the bind was only requested, which also clears the pending
        // connection.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Unconditional because onStart binds the cache service on every start.
        unbindService(cacheConnection);
        cacheServiceBound = false;
        audioCacheService = null;
        // Unregistering and nulling each receiver lets onStart register a fresh one.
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

        // Dropping the views stops the progress updater at its next tick and makes the next start
        // look them up again.
        trackTitleView = null;
        seekBar = null;

        // A spinner left running would otherwise reappear on the next menu creation.
        stopRefreshAnimation();
    }

    /**
     * Cancels any track info fetch and drops the item and the service so a late result has nothing
     * to show.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // The binding itself was already released in onStop.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Keeps the sound type and row, then asks the user to open the system screen that grants the
     * write-settings permission; the answer comes back through onActivityResult.
     */
    private void requestWriteSettingsPermission(final int type, final int pos) {
        // These stay set while the settings screen is open; every refusal path resets them to -1.
        pendingRequestCode = type;
        pendingItemIndex = pos;
        String message = getString(R.string.write_settings_permission_request); showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK opens settings; cancel and any other button clear the pending
                        // request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the write-settings screen for this app's package, with the
                                // result tagged by REQUEST_CODE_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.misadex"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // $FALL_THROUGH$
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {
                    // Back or an outside touch also clears the pending request.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }

                }
        );
    }

    /**
     * Records the request, then checks storage write permission: if missing it asks, with an
     * explanation first when the system suggests one, using the sound type as request code; if
     * granted it sets the sound at once.
     */
    private void setSoundWithPermission(int type, int pos) {
        pendingRequestCode = type;
        pendingItemIndex = pos;

        // Requests pass the sound type (1 to 3) as the request code so onRequestPermissionsResult
        // can map the result back to the sound type.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show a UI explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The explanation dialog requests permission on OK, and clears the pending request
                // on cancel.
                String message =
                        getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Uses pendingRequestCode, which still holds the sound type
                                    // stored at the top of this method.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission.
                                        ActivityCompat.requestPermissions(Audio492795.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // $FALL_THROUGH$
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                            }
                        }
                );
                return;
            }
            // No explanation needed, just request the permission.
            ActivityCompat.requestPermissions(Audio492795.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }
        // Reached with permission granted; pendingRequestCode was just set from type, so it picks
        // the matching RingtoneManager type.
        switch (pendingRequestCode) {
            case 1:
                setSoundType(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSoundType(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSoundType(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Clears the request once handled.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Reports whether the device can take calls, which decides whether the ringtone entry is
     * offered and allowed.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // A wi-fi-only tablet's telephone service will report that the device is not a phone.
        boolean phoneOrPhablet = telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        // A missing telephony service counts as a phone; only PHONE_TYPE_NONE counts as no
        // telephony.
        return phoneOrPhablet;
    }

    /**
     * Checks that the chosen row can be used as the requested sound, then hands it to
     * SetRingtoneService; each failure is reported with a toast.
     */
    private void setSoundType(int pos, int type) {
        // External storage must be mounted; otherwise the toast names the sound type that could
        // not be set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            // An invalid position leaves audioItem null and leads to the could-not-get-item toast.
            if (playlist != null) {
                if (playlist.isValidIndex(pos)) {
                    audioItem = playlist.getItem(pos);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (audioItem != null) {
                // Live streams cannot be used as sounds.
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                        Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    // Ringtones are refused without telephony; notification and alarm sounds are
                    // still allowed.
                    Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                } else {
                    // The service receives the item, the playlist's folder and the type; its
                    // results arrive as broadcasts to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.misadex.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.misadex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.misadex.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                }
            } else {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps request codes 1, 2 and 3 back to ringtone, notification and alarm, setting the sound
     * only when the first result is granted; other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // A cancelled request has an empty results array, which the length checks treat as denied.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the results array is empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundType(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the results array is empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundType(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the results array is empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundType(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, including codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * After the user returns from the write-settings screen, the pending sound request resumes if
     * permission is now granted and is dropped otherwise.
     */
    @Override
    protected void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        // Other request codes go straight to the superclass.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values must still be set, because the dialog's cancel paths clear them.
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                // Still not allowed: the request is dropped.
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        // The superclass sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Supplies the base class with the audio layout, which contains the stub, list and controls
     * used in onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** The task that gets the metadata of the track whose info is being shown */
    TrackInfoTask trackInfoTask;

    /** True while the track info dialog is shown */
    boolean showingTrackInfo;

    // Item whose track info is being fetched
    AudioItem trackInfoItem;

    /**
     * -1 until onCreate resolves the app name resource used in share texts.
     */
    int appNameResId = -1;

    // Music metadata
    String trackInfoTitle;
    /**
     * These fields feed the track info dialog and are saved across recreation; an empty or null
     * value hides that section.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Dialog scroll offset, saved in onSaveInstanceState and restored after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    // Store this TrackInfo dialog view for onSaveInstanceState()
    private View trackInfoView;

    /**
     * -1 means no pending request; otherwise the sound type (1 to 3) and row awaiting a permission
     * result.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Kept distinct from the sound-type request codes 1 to 3 so onActivityResult can tell a
     * write-settings result apart.
     */
    final static private int REQUEST_CODE_WRITE_SETTINGS = 50;

    /** Shows the track info dialog for the given item and metadata */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo audioResult) {
        // Fetch state is cleared before posting, because the fetch is over and a later save should
        // not restart it.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler == null) {
            return;
        }
        // Results may arrive off the main thread, so the dialogs are changed on the handler's
        // thread.
        handler.post(new Runnable() {
            public void run() {
                removeDialog(3);

                String text;
                // StreamInfo.empty() or null means no stream data: the dialog shows the title and
                // description alone.
                if (audioResult == null || audioResult == StreamInfo.empty()) {
                    trackInfoTitle = audioItem.title;
                    text = "";
                } else {
                    // Example: title "Radio" and song title "Tune" give "Radio", a blank line,
                    // then "Tune".
                    String newline = System.getProperty("line.separator");
                    if (audioResult.getSongTitle().length() > 0) {
                        trackInfoTitle = audioItem.title + newline + newline + audioResult.getSongTitle();
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    // This local shadows the statusText field, so building the dialog text does
                    // not touch the player title.
                    String statusText;
                    // The stream-status text lists online state, current and unique listeners,
                    // peak, maximum and bitrate, one per line.
                    String onlineText = audioResult.online != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline);
                    statusText = onlineText + newline;

                    String listenersText = getString(R.string.metadata_current_listeners, audioResult.currentListeners, audioResult.uniqueListeners);
                    statusText += listenersText + newline;

                    String peakText = getString(R.string.metadata_peak_listeners, audioResult.peakListeners);
                    statusText += peakText + newline;

                    String maxText = getString(R.string.metadata_max_listeners, audioResult.maxListeners);
                    statusText += maxText + newline;

                    String bitrateText = getString(R.string.metadata_bitrate, audioResult.bitrate);
                    statusText += bitrateText;

                    text = statusText;
                }
                // The status block fills the stream section; artist, album and year are cleared
                // because stream metadata does not supply them.
                trackInfoShoutcast = text;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                trackInfoScrollY = 0;
                // Marked before showing so onPrepareDialog fills the view and a save during
                // display keeps it open.
                showingTrackInfo = true;
                showDialog(2);
                isNewHtml(audioItem.url);
            }
        });
    }

    /** Shows a file's tags under the item's title; a null result shows the title alone. */
    void showTrackInfo(final AudioItem item, final TrackInfo tags) {
        // Same handoff as the stream overload, for file tag results.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    trackInfoTitle = item.title;
                    // A null result shows empty artist, album and year, which hides those
                    // sections.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /** Handle dialog creation */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates the two managed dialogs: 2 shows track info and 3 is the progress dialog shown
        // while info is fetched.
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so the dialog is not reopened after
                // recreation.
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                }
            // An indeterminate progress dialog whose onPrepareDialog starts the fetch.
            case 3: {
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                // creates and prepares it again.
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The user manually cancelled the operation
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return trackInfoDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * For dialog 2 fills each section from the metadata fields, hiding empty ones; for dialog 3
     * starts the metadata fetch for trackInfoItem. The managed dialog API calls this before each
     * showing.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Filling happens only while showingTrackInfo is set and the view exists.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text share the same visibility: all shown
                // for a non-empty value, all hidden otherwise.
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
                // The stream-status text appears only for live streams that returned data.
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
                        // The saved scroll offset is applied after layout by posting, because
                        // scrolling before layout would have no effect.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Returns once the description is shown and scrolling is queued.
                        return;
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
                return;
            }
        } else if (id == 3) {
            // Chooses the fetch by item kind: live stream metadata by URL, tags from a bundled
            // asset, or tags from a remote file.
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                // Live streams are queried only if their URL is not the last one that failed;
                // otherwise the title-only dialog appears at once.
                if (audioItem.type.isLiveStream()) {
                    // A new URL starts a metadata request; the result shows the dialog through the
                    // stream overload.
                    if (isNewHtml(audioItem.url)) {
                        this.trackInfoItem = audioItem;
                        UrlMetadataTask.ResultListener listener = new UrlMetadataTask.ResultListener() {
                            @Override
                            public void onResult(StreamInfo result) {
                                showTrackInfo(audioItem, result);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Error codes -3 and -1 record the URL so the next request for it
                                // is skipped.
                                if (code == -3 || code == -1) lastBadHtml = audioItem.url;
                            }
                        };
                        // Kept in trackInfoTask so cancelling the progress dialog or onDestroy can
                        // cancel it.
                        UrlMetadataTask metadataTask = new UrlMetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.url});
                        return;
                    }
                    // The stream overload treats StreamInfo.empty() as no data and shows the title
                    // and description.
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                // Non-stream items read file tags and report through TrackInfoCallback.
                this.trackInfoItem = audioItem;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo result) {
                        showTrackInfo(audioItem, result);
                    }
                };
                // Asset items are opened from the app's assets, relative to the playlist's folder
                // when there is one.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = audioItem.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and file "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder uses the file name alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException for a missing or compressed asset, which lands
                        // in the catch below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // On failure the fetch state is cleared and the dialog falls back to the
                        // title and description.
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(audioItem, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Remaining items are treated as remote files whose tags are read from their URL.
                StreamInfoTask remoteTask = new StreamInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.url});
                return;
            }
            // No item to fetch: the progress dialog is removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * True unless the URL is null or the one recorded as failing.
     */
    private boolean isNewHtml(String newHtmlUrl) {
        if (newHtmlUrl == null || newHtmlUrl.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Chooses the active and inactive control colors and tints the player controls with them:
     * play, pause, prev, next, title and times take the active color, shuffle and repeat the
     * inactive one.
     */
    private void applyToolbarColor(int autoselectColor) {
        // -1 asks for the toolbar theme's primary color; with no toolbar theme the previous active
        // color stays.
        if (autoselectColor == -1) {
            int selectedTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (selectedTheme != 0) {
                int autoSelectedColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, selectedTheme));
                activeColor = autoSelectedColor;
            }
        } else {
            activeColor = autoselectColor;
        }
        // Without a toolbar theme the inactive color equals the active one.
        inactiveColor = activeColor;

        // The theme's secondary color is derived with the active color as input.
        int selectedTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (selectedTheme != 0) {
            int autoSelectedColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, selectedTheme), activeColor);
            inactiveColor = autoSelectedColor;
        }

        // Tint the player controls
        ImageView playIconView = (ImageView) findViewById(R.id.play);
        // These tints are the base that updateShuffleIcon and updateRepeatIcon later recolor per
        // mode.
        if (playIconView != null) {
            playIconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIconView = (ImageView) findViewById(R.id.pause);
        if (pauseIconView != null) {
            pauseIconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Mode indicators start tinted as inactive.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
    }

    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86400000, the default staleness limit for the
     * saved playlist.
     */
    static final int MILLISECOND_DAY = 86400000;
}
