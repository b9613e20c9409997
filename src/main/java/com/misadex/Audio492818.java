/*
 * Drives a one-screen audio player. It builds or loads a playlist, shows it in a RecyclerView, and
 * passes play, pause, seek and mode changes to a bound AudioService, then mirrors the service's
 * state back into the controls. The audio and cache services are bound in onStart and unbound in
 * onStop. While bound, local broadcasts from the service and the playlist manager update the
 * shared playlist field, seek bar and title. An expandable playlist is loaded, expanded and saved
 * through the playlist manager service under one JSON file name, while a fixed playlist is built
 * straight from resource arrays. Context-menu actions set a track as a system sound after
 * permission checks, share it, manage cached downloads or fetch metadata into a dialog; a
 * background CacheSyncTask reconciles cache records with files on disk and with playback whenever
 * the cache service connects.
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
 * Acts as its own click listener for the transport buttons and as the adapter's track-click and
 * context-menu callback, so PlaylistAdapter rows route back into playTrack,
 * onCreateTrackContextMenu and onContextItemSelected.
 */
public class Audio492818
    extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{

    /**
     * -1 means not yet resolved; onCreate fills it once from AppUtils.getAppNameId, and both share
     * paths pass it to AppUtils.getAppName to build the fallback text when no track text is
     * available.
     */
    int appLabelId = -1;

    private static boolean defaultFlag = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Together with pendingTrackIndex this remembers a ringtone, notification or alarm request
     * (types 1, 2, 3) and its track while a permission dialog or the system settings screen is
     * open. -1 in either field means nothing is pending, and each grant, refusal or cancel path
     * resets both.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set by onToolbarSwatchReady only when the swatch reports a color other than -1, and then
     * painted onto the music controls background.
     */
    private int toolbarColor;

    /**
     * Re-read from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Null until the bind connects and again after onDestroy. Almost every control path checks it
     * first and either does nothing or, for prev and next, changes only the local playlist when it
     * is null.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects and cleared in onStop. The cache actions in
     * onContextItemSelected call it directly when it is present and otherwise start
     * AudioCacheService with an explicit intent.
     */
    private AudioCacheService audioCacheService;

    /**
     * The last text given to setTrackTitle. It is saved across recreation, and updatePlaybackUi
     * and the Stopped handling compare it with the no_track string to decide whether a real track
     * name is on screen.
     */
    private String statusText;

    /**
     * Created once and reused by showToast, so repeated mode toggles update the text of one toast
     * instead of making a new toast each time.
     */
    private Toast toast = null;

    /**
     * Obtained in onCreate. All three receivers register and unregister through it, so they only
     * hear broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers a receiver only if its field is null, and onStop unregisters it and sets the field
     * back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The list shown in the RecyclerView. It is compared against audioService.getPlaylist() to
     * decide whether the service is playing this screen's list, and it is replaced when the
     * playlist manager broadcasts a loaded or expanded list.
     */
    private Playlist playlist;

    /**
     * Main color for active controls, with tintColor as the color for idle mode indicators.
     * applyTheme overwrites both, and the shuffle and repeat indicators pick one or the other by
     * mode.
     */
    private int normalColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * Root of the track-info dialog layout, kept from onCreateDialog so that onPrepareDialog can
     * fill its fields and onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * State of the track-info dialog. It is saved in onSaveInstanceState and restored in onCreate
     * so the dialog shows the same values after recreation; a null or empty field hides its
     * heading, divider and text.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is parcelled on save,
     * so onCreate can tell that a fetch was in progress and ask the manager for a fresh load with
     * age 0.
     */
    AudioItem pendingItem;
    /**
     * The running info task. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared when a result or an error arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * URL of the last live stream whose metadata request failed with code -1 or -3; isNewBadHtml
     * compares against it so that stream skips the network query next time. Volatile, so a write
     * made on any thread is seen by the next read.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe tracks that must be expanded through the playlist
     * manager. It gates the save in onStop and the reload in onRestart, and it is kept across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh start that was not launched from a notification. The first
     * point where both a playlist and the service exist plays track 0 and then clears it, unless
     * autoPlayTrack is set, which takes priority.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean activityRetained;
    /**
     * serviceBindRequested is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only if both are false, which keeps one audio binding per start, and
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Switches for the per-track context menu entries and the share action. All start true;
     * onCreateTrackContextMenu, onContextItemSelected and onCreateOptionsMenu check them before
     * offering or running each entry.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Flipped on every blink tick: a tick shows the current-time view when this is true and hides
     * it when it is false, then inverts it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so posting to it moves
     * info-task callbacks onto the UI thread before they touch dialogs or views.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Track index from the launch intent extra AutoPlayTrack, -1 for none. It outranks
     * autoPlayPending and is reset to -1 after the first attempt, whether or not playback actually
     * started.
     */
    private int autoPlayTrack = -1;

    /**
     * Rotation of the default display recorded at the end of onCreate; it stays -1 if no display
     * was returned.
     */
    private int displayRotation = -1;

    /**
     * Found in onCreate and assumed present afterwards: several methods call
     * playlistView.getAdapter() without a null check.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshMenuItem exists only while needRefresh keeps the refresh entry in the options menu.
     * progressPending records a spinner request made before the menu was built, and
     * onCreateOptionsMenu starts the spinner once the item exists.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    private boolean needRefresh;

    /**
     * These views are looked up lazily by the setters below. onStop nulls trackTitleView and
     * seekBar so they are found again in the layout after a restart, and updatePlaybackUi
     * refetches the seek bar on every call.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private CacheBinding cacheBinding;
    /**
     * True from a cache connection until a disconnect or onStop.
     */
    private boolean cacheServiceBound;

    /**
     * The running reconciliation task. A new one starts on every cache connection, and onStop
     * cancels it.
     */
    private Audio492818.CacheSyncTask cacheSyncTask;

    /**
     * On connect, the activity adopts the service's list when the service already holds the same
     * playlist, so indexes and states match, or hands its own list over when the service has none;
     * then it runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder carries a reference to the service; the null checks below cover the case
            // where get() returns null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Refreshes the seek bar, times, title and buttons first, so the blink check below
            // reads the same service state the controls now show.
            updatePlaybackUi();

            // A list that is already paused in the service shows its time blinking, the same as
            // when a Paused broadcast arrives.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist sp = audioService.getPlaylist();
                // Computed before any playlist swap. Autoplay happens only when the service is
                // stopped, or is paused on another list, so a session the user already has running
                // on this list is not restarted. Example: paused on this same list gives false;
                // paused on another list gives true.
                boolean autoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(sp));

                // A non-empty service list that matches this one replaces the local list, so the
                // adapter shows the service's current index and states. A non-matching list is
                // left alone, and an empty or missing one is replaced by this screen's list.
                if (sp != null && sp.size() != 0) {
                    if (playlist.isSamePlaylist(sp)) {
                        playlist = sp;
                        // Every hand-over in this class resets the resume position to 0 and turns
                        // auto-resume off before playback is started from here.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(sp);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }

                // autoPlayTrack wins over autoPlayPending. Both are cleared after one attempt, so
                // a later reconnection never autoplays again.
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
            // Runs even when no playlist exists yet; the modes then come from preferences.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding the cache service loads its records and then starts a reconciliation pass over the
     * current playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // Points the service at the shared cache file first and then loads this screen's own
            // file; the task started below does its contains and getCacheItem lookups only after
            // both calls.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.load("Audio492818_cache.dat");
            // A new task for each connection. The activity reference is set before execute because
            // doInBackground reads the playlist and both services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio492818.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Each tick toggles the current-time view between visible and invisible, which gives the
     * paused-time blink; stopTimeBlink stops the timer and forces the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays. It reschedules itself only while
     * isPlaying holds, so the loop ends on its own when playback stops or pauses.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int sp = audioService.getPosition();
                // A position of -1 means none is available: the label then reads 0:00 instead of a
                // formatted time.
                if (sp != -1) {
                    seekBar.setProgress(sp);
                    setCurrentTimeText(TimeFormatter.format(sp));
                } else {
                    seekBar.setProgress(sp);
                    setCurrentTimeText("0:00");
                }
                // updatePlaybackUi also posts this runnable, so the poll restarts whenever the UI
                // is refreshed during playback.
                if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Mirrors service broadcasts into the controls, but only while the service holds this screen's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another activity's list are dropped here, before any control
            // changes.
            if (!isPlaylistPlaying()) return;

            if ("com.misadex.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.misadex.extra.STATE");
                intent.getIntExtra("com.misadex.extra.PLAYER_TYPE", 0);

                // valueOf throws on a missing or unknown name, so the service must send one of the
                // PlaybackState constant names in the STATE extra.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // A full refresh sets the duration and title and starts the one-second poll;
                    // then the pause button shows and the time stops blinking.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        break;
                    // The play button shows and the time starts blinking; the position stays where
                    // the service left it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();

                        break;
                    // The bar and time go back to zero. The title is cleared unless it already
                    // reads no_track, so an old track name does not stay on screen.
                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // Shows the incoming track's text and the pause button at once, with position
                    // 0:00, before playback reports Playing.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so they reflect the new state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.misadex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int sp = intent.getIntExtra("com.misadex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(sp);
                    setCurrentTimeText(TimeFormatter.format(sp));
                }
            } else if ("com.misadex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.misadex.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.misadex.broadcast.TRACK_CHANGED".equals(action)
                    && "com.misadex.broadcast.ERROR".equals(action)) {
                // A present error message replaces the track title; a missing one leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.misadex.extra.ERROR_MESSAGE");
                if (errorMessage != null) setTrackTitle(errorMessage);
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
     * Handles results from the playlist manager. A loaded or expanded list becomes this screen's
     * list with the stored repeat and shuffle modes, a list that could not be loaded triggers an
     * expansion, and expansion errors stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String str = intent.getAction();
            if ("com.misadex.Audio492818.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str)) {
                // Decided before the field is replaced: the service is updated only if it had no
                // list or was holding the old version of this list, so playback of an unrelated
                // list is not taken over.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes come from preferences first, so the user's last choices are applied to a
                // freshly loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The list is read from the manager's static slot, not from the intent.
                Playlist playlist = Audio492818_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio492818.this.playlist = playlist;
                    Audio492818.this.playlist.repeatMode = repeatMode;
                    Audio492818.this.playlist.shuffleMode = shuffleMode;

                    // Carries the service's current index over to the new list when both describe
                    // the same playlist, so the highlighted row stays on the playing track.
                    syncServicePlaylist(Audio492818.this.playlist);

                    // Creates or updates the adapter, restores the saved scroll position and may
                    // start a pending autoplay.
                    bindPlaylistList();

                    updateModeIndicators();
                    // Written back through the manager with the modes just applied.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(Audio492818.this.playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }

            // No saved list could be loaded, so the tracks are expanded from the resource arrays
            // instead.
            if ("com.misadex.Audio492818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str)) {
                Audio492818.this.expandPlaylist();
                return;
            }

            // Same handling as a load except that nothing is saved here, because expandPlaylist
            // already asks the manager to save after expanding.
            if ("com.misadex.Audio492818.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str)) {
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio492818_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio492818.this.playlist = playlist;
                    Audio492818.this.playlist.repeatMode = repeatMode;
                    Audio492818.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio492818.this.playlist);

                    bindPlaylistList();
                    updateModeIndicators();

                    if (updateService) {
                        audioService.setPlaylist(Audio492818.this.playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The spinner stops even when the manager's slot held no list.
                stopRefreshAnimation();
                return;
            }

            // Only expansion errors change the UI, by stopping the spinner; save and load errors,
            // and a missing status, leave the screen as it is.
            if (!"com.misadex.Audio492818.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str)
                    && "com.misadex.Audio492818.PlaylistManager.broadcast.ERROR".equals(str)) {
                String status = intent.getStringExtra("com.misadex.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String str = intent.getAction();
            if (!"com.misadex.SetRingtoneService.RINGTONE_SET".equals(str)) {
                "com.misadex.SetRingtoneService.ERROR".equals(str);
            }
        }
    }

    /**
     * A negative index is ignored; any other index goes straight to playTrack.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices that report a phone type; hasPhoneService counts
            // a missing TelephonyManager as a phone.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio492818_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent activity is answered by the shared static checker for this
        // activity.
        return parentChecker.isReachable(this, "material");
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
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    startSaveWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this screen's list to the service first, so pressing play
                    // takes over from whatever list it held, then starts the current index, or 0
                    // when there is no list.
                    audioService.setPlaylist(Audio492818.this.playlist);
                    audioService.resumePosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio492818.this,
                            audioService.getClass());
                    intent.putExtra("com.misadex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.misadex.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();

                    return;
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent as intents with the service's own action names, and
                    // only while the service is bound.
                    startService(new Intent(audioService.getPauseAction(), null, Audio492818.this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio492818.this, audioService.getClass()));
                    return;
                }
            }
            else if (id == R.id.prev) {

                // When no list or another list is playing, only the highlighted row moves and
                // nothing sounds; with no playlist at all a toast explains why.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, Audio492818.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Audio492818.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                return;
            } else if (id == R.id.next) {

                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio492818.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Audio492818.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                return;
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and each change shows a toast.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                return;
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode curMode = getRepeatMode();

                switch (curMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();

        if (index != -1) {

            int id = menuItem.getGroupId();
            // Group 6 (track info) is handled in the else branch below: it stores the item and
            // shows progress dialog 3, whose preparation starts the fetch.
            if (id != 6) {
                switch (id) {
                    // Each sound type needs write-settings access first: with it, the
                    // storage-permission step starts at once; without it, the user is sent to the
                    // system screen and the request waits in the pending fields.
                    case 1:
                        if (ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                startSaveWithPermission(1, index);
                                return true;
                            }
                            requestWriteSettingsPermission(1, index);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                startSaveWithPermission(2, index);
                                return true;
                            }
                            requestWriteSettingsPermission(2, index);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                startSaveWithPermission(3, index);
                                return true;
                            }
                            requestWriteSettingsPermission(3, index);
                            return true;
                        }
                        break;
                    // Shares the item's now-playing text as plain text; a null item or a missing
                    // playlist shows a toast and nothing is sent.
                    case 4:
                        if (shareMenuEnabled) {
                            Intent intent = null;

                            if (playlist != null) {
                                AudioItem item = playlist.getItem(index);
                                if (item != null) {
                                    String sharedText = buildNowPlayingText(item);
                                    if (sharedText.length() == 0) {
                                        String appName = AppUtils.getAppName(Audio492818.this, appLabelId);
                                        sharedText = getString(R.string.listening_to, appName);
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                                } else {
                                    Toast.makeText(Audio492818.this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(Audio492818.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                startActivity(intent);

                                return true;
                            }
                        }
                        break;
                    default:
                        // Groups 11 to 19 are cache and playback actions; any other group goes to
                        // the base class.
                        switch (id) {
                            // Download, then play: the play intent for this index is wrapped in a
                            // PendingIntent and passed to the cache download as its autoplay
                            // intent. It carries the playlist id, the manager prefix, the title
                            // and a PendingIntent for a manager load of the saved JSON file.
                            case 11:
                                if (playlist != null) {
                                    AudioItem item = playlist.getItem(index);
                                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Fresh request codes keep each PendingIntent distinct.
                                        // With a repeated code and an equivalent intent,
                                        // getService with flag 0 returns the existing
                                        // PendingIntent, which still carries its old extras.
                                        int requestCode = IdGenerator.nextId();
                                        Playlist parentPlaylist = playlist;
                                        String friendlyName = item.title;

                                        Intent playObj = new Intent("com.misadex.audio.action.PLAY", null, Audio492818.this, AudioService.class);
                                        playObj.putExtra("com.misadex.extra.TRACK_INDEX", index);
                                        playObj.putExtra("com.misadex.extra.PLAYER_TYPE", 0);

                                        if (parentPlaylist != null) {
                                            playObj.putExtra("com.misadex.extra.PLAYLIST_ID", parentPlaylist.id);
                                        }

                                        playObj.putExtra("com.misadex.extra.PLAYLIST_MANAGER_PREFIX", Audio492818_PlaylistManager.getActionPrefix());

                                        if (friendlyName != null && !friendlyName.isEmpty()) {
                                            playObj.putExtra("com.misadex.extra.TITLE", friendlyName);
                                        }

                                        Intent loadIntent = Audio492818_PlaylistManager.createLoadIntent(Audio492818.this, "Audio492818_playlist.json");
                                        playObj.putExtra("com.misadex.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(Audio492818.this, IdGenerator.nextId(), loadIntent, 0));

                                        PendingIntent pendingIntentObj = PendingIntent.getService(Audio492818.this, requestCode, playObj, 0);

                                        if (pendingIntentObj != null) {
                                            // A bound cache service is called directly; otherwise
                                            // the same request is sent as a DOWNLOAD intent, which
                                            // starts the service.
                                            if (audioCacheService != null) {
                                                audioCacheService.download(item.url, false, true, pendingIntentObj);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.misadex.AudioCache.action.DOWNLOAD", null, Audio492818.this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.misadex.extra.FROM_URI", item.url);
                                            downloadIntent.putExtra("com.misadex.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.misadex.extra.AUTOPLAY_INTENT", pendingIntentObj);

                                            startService(downloadIntent);
                                            break;
                                        }

                                        // Reached only if getService returned null; the download
                                        // is not started.
                                        Toast.makeText(Audio492818.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                return true;

                            // Download only: the same downloadable, non-live check applies, but
                            // nothing is queued to play afterwards.
                            case 12:
                                if (playlist != null) {
                                    AudioItem item = playlist.getItem(index);

                                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.downloadQuietly(item.url);
                                            return true;
                                        }
                                        Intent intent = new Intent("com.misadex.AudioCache.action.DOWNLOAD", null, Audio492818.this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.misadex.extra.FROM_URI", item.url);
                                        intent.putExtra("com.misadex.extra.AUTOPLAY", false);

                                        startService(intent);

                                        return true;
                                    }
                                }
                                return true;

                            // Cancelling needs a bound cache service; without one the selection is
                            // consumed and nothing happens.
                            case 13:
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem item = playlist.getItem(index);

                                    if (item != null) {
                                        audioCacheService.cancelDownload(item.url);
                                        return true;
                                    }
                                }
                                return true;

                            // Both groups play the row; analytics then run below and the selection
                            // is consumed.
                            case 14:
                            case 15:
                                playTrack(index);
                                break;

                            // Pause and stop from a row act only on the row that is the service's
                            // current track in this list; other rows are ignored.
                            case 16:
                                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(index)) {
                                    audioService.resumePosition = 0;
                                    audioService.setAutoResume(false);
                                    startService(new Intent(audioService.getPauseAction(), null, Audio492818.this, audioService.getClass()));

                                    return true;
                                }
                                return true;

                            case 17:
                                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(index)) {
                                    audioService.resumePosition = 0;
                                    audioService.setAutoResume(false);
                                    startService(new Intent(audioService.getStopAction(), null, Audio492818.this, audioService.getClass()));

                                    return true;
                                }
                                return true;

                            // Restart from the beginning. The playing row is sought to 0 and its
                            // cached progress reset; any other row only has its stored progress
                            // reset, which needs the cache service. Example: row 2 while row 5
                            // plays resets row 2's progress only.
                            case 18:
                                if (audioService != null && playlist != null) {
                                    boolean updated = false;

                                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                        audioService.resumePosition = 0;
                                        audioService.setAutoResume(false);
                                        audioService.seekTo(0);

                                        if (audioCacheService != null) {
                                            audioCacheService.setProgress2(playlist.getUrl(index), 0);
                                        }

                                        updated = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setProgress2(playlist.getUrl(index), 0);

                                        updated = true;
                                    }

                                    // Redraws the rows so the reset progress shows.
                                    if (updated) {
                                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                return true;

                            // Deleting goes through the bound service when present and otherwise
                            // through a DELETE intent that starts it.
                            case 19:
                                if (playlist != null) {
                                    AudioItem item = playlist.getItem(index);

                                    if (item != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCachedFile(item.url);
                                            return true;
                                        }
                                        Intent intent = new Intent("com.misadex.AudioCache.action.DELETE", null, Audio492818.this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.misadex.extra.FROM_URI", item.url);

                                        startService(intent);

                                        return true;
                                    }
                                }
                                return true;

                            default:
                                return super.onContextItemSelected(menuItem);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    item.type.isLiveStream();
                    pendingItem = item;
                    showDialog(3);
                }
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio492818_activity_title);

        // The controls layout replaces the stub; NO_ID as the inflated id leaves the root with the
        // id declared in its own layout file.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is wired only if the layout has it, so layouts without some controls still
        // work.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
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
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // The list is assumed present in the layout; later methods use it without a null check.
        this.playlistView = (RecyclerView) findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);

        // The app-name resource id is resolved only once.
        if (appLabelId == -1) appLabelId = AppUtils.getAppNameId(this);

        boolean gettingTrackInfo = false;

        // Restores the dialog fields, title and refresh flags. A parcelled pendingItem means an
        // info fetch was in progress when the activity was destroyed.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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

            // The saved title goes back on screen at once, before the service reconnects.
            if (statusText != null) setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        // AutoPlayTrack and fromNotification come from the launching intent; a notification launch
        // suppresses the default play-from-start.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a first launch from the launcher gives true, while a rotation (saved state
        // present) or a notification tap gives false.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // No new load starts while the manager is already loading or expanding; that run's
        // broadcast will deliver the list.
        if (!Audio492818_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean isExpandable = Playlist.isExpandable(this, R.array.Audio492818_track_types, R.array.Audio492818_track_files);
            playlistExpandable = isExpandable;

            if (isExpandable) {

                needRefresh = true;

                // The maximum age is 0 while the info dialog is showing or being fetched, and
                // otherwise 86,400,000 ms, which is 24 hours; the value goes to the manager's LOAD
                // as MAX_AGE_MILLISECS.
                refreshPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
            } else {
                // Fixed list: built directly from the four parallel resource arrays, with the
                // stored modes and the activity class name as id, then bound at once.
                Playlist.Builder plb = new Playlist.Builder(this);
                plb.name = "Audio492818/playlist_926935_700909_492818";

                Playlist.Builder tracks = plb.addTracks(this, R.array.Audio492818_track_files, R.array.Audio492818_track_titles, R.array.Audio492818_track_descriptions, R.array.Audio492818_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = this.getClass().getName();

                playlist = tracks.build();

                bindPlaylistList();
            }
        } else {
            // While a manager run is in flight, a fresh start still learns whether the list is
            // expandable so the refresh action appears; a recreation keeps its restored flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio492818_track_types, R.array.Audio492818_track_files);
                this.needRefresh = playlistExpandable;
            }

            // An expansion already under way shows the spinner, or defers it until the menu
            // exists.
            if (Audio492818_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad goes into its container at creation, and again from onDelayedAdLoad.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // getDefaultDisplay may return null, in which case the rotation stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 picks the text color from the toolbar theme
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the dialog builder supplies the container.
                View layout = inflater.inflate(R.layout.audio_track_info, null);
                trackInfoView = layout;

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(layout)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                return dialog;

            // The progress dialog can be cancelled, which is the only way to abort a running fetch
            // from the UI.
            case 3:
                ProgressDialog pd = new ProgressDialog(Audio492818.this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        // Cancelling stops the fetch and removes dialog 3, so the next
                        // showDialog(3) builds it again and onPrepareDialog starts a fresh fetch.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                return dialog;
            default: return super.onCreateDialog(id);
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        activityRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                // An empty or missing title shows the track_has_no_title text instead.
                if (tv != null) tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));

                View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                View artist_line = trackInfoView.findViewById(R.id.artist_line);

                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream statistics and description all follow this pattern:
                // a non-empty value shows its heading, divider and text, and an empty or null one
                // hides all three, so sections from a previous track do not stay visible.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artist_heading != null) {
                        artist_heading.setVisibility(View.VISIBLE);
                    }

                    if (artist_line != null) {
                        artist_line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artist_heading != null) {
                        artist_heading.setVisibility(View.GONE);
                    }

                    if (artist_line != null) {
                        artist_line.setVisibility(View.GONE);
                    }

                    if (tv != null) tv.setVisibility(View.GONE);

                }

                View album_heading = trackInfoView.findViewById(R.id.album_heading);
                View album_line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (album_heading != null) {
                        album_heading.setVisibility(View.VISIBLE);
                    }

                    if (album_line != null) {
                        album_line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (album_heading != null) {
                        album_heading.setVisibility(View.GONE);
                    }

                    if (album_line != null) {
                        album_line.setVisibility(View.GONE);
                    }
                    if (tv != null) tv.setVisibility(View.GONE);

                }

                View year_heading = trackInfoView.findViewById(R.id.year_heading);
                View year_line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (year_heading != null) {
                        year_heading.setVisibility(View.VISIBLE);
                    }

                    if (year_line != null) {
                        year_line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (year_heading != null) {
                        year_heading.setVisibility(View.GONE);
                    }

                    if (year_line != null) {
                        year_line.setVisibility(View.GONE);
                    }

                    if (tv != null) tv.setVisibility(View.GONE);

                }

                View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcast_heading != null) {
                        shoutcast_heading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcast_line != null) {
                        shoutcast_line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcast_heading != null) {
                        shoutcast_heading.setVisibility(View.GONE);
                    }

                    if (shoutcast_line != null) {
                        shoutcast_line.setVisibility(View.GONE);
                    }

                    if (tv != null) tv.setVisibility(View.GONE);

                }

                View description_heading = trackInfoView.findViewById(R.id.description_heading);
                View description_line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (description_heading != null) {
                        description_heading.setVisibility(View.VISIBLE);
                    }

                    if (description_line != null) {
                        description_line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is restored in a posted runnable so it runs after the new
                        // text is laid out; scrolling before layout could be clamped to the old
                        // content height.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (description_heading != null) {
                        description_heading.setVisibility(View.GONE);
                    }

                    if (description_line != null) {
                        description_line.setVisibility(View.GONE);
                    }

                    if (tv != null) tv.setVisibility(View.GONE);

                }
            }
        }

        else if (id == 3) {
            // A null pendingItem falls through to the error toast at the end.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // A live stream is queried with UrlMetadataTask unless its URL matches the last
                // failed one, in which case the dialog opens at once with empty stream statistics.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.url)) {
                        this.pendingItem = item;

                        UrlMetadataTask.ResultListener listener = new UrlMetadataTask.ResultListener() {
                            @Override
                            public final void onError(String html, int code) {
                                // Codes -1 and -3 mark the URL as bad, so the next request skips
                                // the network query; other error codes leave it eligible.
                                if (code == -3 || code == -1) lastBadHtml = item.url;
                            }

                            @Override
                            public final void onResult(StreamInfo streamInfo) {
                                showStreamInfo(item, streamInfo);
                            }
                        };

                        UrlMetadataTask task = new UrlMetadataTask(listener);
                        pendingTask = task;
                        task.execute(item.url);
                        return;
                    }

                    showStreamInfo(item, StreamInfo.empty());
                    return;
                }

                this.pendingItem = item;

                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(TrackInfo simpleTrackInfo) {
                        showTrackInfo(item, simpleTrackInfo);
                    }

                    public final void onStreamInfoResult(AudioItem audioItem, StreamInfo streamInfo) {
                        showStreamInfo(item, streamInfo);
                    }
                };

                // Bundled assets are opened by path, prefixed with the playlist folder when one is
                // set. Example: folder "music" and url "a.mp3" give "music/a.mp3"; a null or empty
                // folder gives "a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;

                    try {
                        String str = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + str : str;

                        AssetFileDescriptor afd = getAssets().openFd(path);
                        task.execute(afd);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        pendingTask = null;
                        pendingItem = null;

                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {

                                    removeDialog(3);

                                    Toast.makeText(Audio492818.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }

                // Any item that is neither a live stream nor an asset is read by URL with
                // StreamInfoTask.
                StreamInfoTask task = new StreamInfoTask(listener);
                pendingTask = task;
                task.execute(item.url);
                return;
            }

            // With no item to fetch, the progress dialog is removed and an error is shown.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {

                        removeDialog(3);

                        Toast.makeText(Audio492818.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem share = menu.findItem(R.id.share);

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

        // Capturing the item here is what lets startRefreshAnimation swap in the progress layout
        // later.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        boolean result = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio492818.this,
                            audioService.getClass()));
                }
                result = true;

                break;

            case R.id.goto_current_track:

                // This entry always shows the no_current_track toast.
                Toast.makeText(Audio492818.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;

                break;

            // Prefers the service's now-playing text and adds the URL for remote items; with no
            // service track it builds text from the current playlist item, and if that is still
            // empty it falls back to the app name. Example: title "Song" and a remote URL give
            // listening_to("Song"), a space, then the URL.
            case R.id.share:
                String name = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        name = getString(R.string.listening_to, title);
                    }

                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isRemote()) {
                        if (name.length() > 0) name += " ";
                        name += ai.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    name = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (name.length() == 0) {
                    String appName = AppUtils.getAppName(Audio492818.this, appLabelId);
                    name = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, name);
                startActivity(intent);

                result = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;

            // These set the mode without a toast and leave result false, so the base class also
            // sees the selection.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            // Saves the scroll position and player state, then expands the list again from
            // resources, which also starts the spinner.
            case R.id.refresh:
                savePlaylistState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;

                break;

            default:
                break;
        }

        return ((result) ? (true) : (super.onOptionsItemSelected(item)));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleModeMenuSub = shuffleModeMenu.getSubMenu();
            if (shuffleModeMenuSub != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int sp = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem shuffleModeItem = shuffleModeMenuSub.findItem(sp);
                if (shuffleModeItem != null) shuffleModeItem.setChecked(true);
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatModeMenuSub = repeatModeMenu.getSubMenu();
            if (repeatModeMenuSub != null) {
                int repeatModeId;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;

                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatModeItem = repeatModeMenuSub.findItem(repeatModeId);
                if (repeatModeItem != null) repeatModeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Request type 3 becomes sound type 4, the value getSoundTypeName maps to
                    // alarm_sound.
                    setTrackAs(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio492818_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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
        activityRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only while a fetch is pending; its presence on restore marks the fetch as
        // interrupted.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);


        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);

        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // The START action and player type 0 go with the bind intent; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.misadex.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.misadex.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.misadex.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Receivers are registered only if they are not already, so a repeated onStart cannot
        // register one twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.misadex.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.misadex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.misadex.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.misadex.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.misadex.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            this.audioServiceReceiver = new Audio492818.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.misadex.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.misadex.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            this.setRingtoneReceiver = new Audio492818.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.misadex.Audio492818.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.misadex.Audio492818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.misadex.Audio492818.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.misadex.Audio492818.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.misadex.Audio492818.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            this.playlistManagerReceiver = new Audio492818.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        boolean needPlaylistSave = playlistExpandable;

        // Skipping the save while the manager is busy avoids starting a second write of the same
        // JSON file.
        if (needPlaylistSave && !Audio492818_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds once a bind was requested, connected or not. Both flags are reset so the next
        // onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = serviceBindRequested = false;
        }
        // The cache service is bound in every onStart, so it is unbound in every onStop.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        audioCacheService = null;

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

        // Nulled so the next start finds these views in the current layout.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int tabsSeparatorColor, int headerTextColor)
    {
        if (tabsSeparatorColor != -1)
        {
            toolbarColor = tabsSeparatorColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(headerTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Track info results callback methods

    void showTrackInfo(AudioItem ai, TrackInfo ti) {

        pendingItem = null;
        pendingTask = null;

        if (uiHandler != null) {
            final TrackInfo _ti = ti;
            final AudioItem _ai = ai;

            // Posting to uiHandler runs the dialog swap on the main thread, whichever thread the
            // callback arrives on.
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {

                    removeDialog(3);

                    trackInfoTitle = _ai.title;

                    trackInfoArtist = _ti != null ? _ti.artist : "";
                    trackInfoAlbum = _ti != null ? _ti.album : "";
                    trackInfoYear = _ti != null ? _ti.year : "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = _ai.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);
                }
            });
        }
    }

    /**
     * Builds the stream statistics block and shows dialog 2; the title gains the current song,
     * after two line breaks, when the stream reports one.
     */
    void showStreamInfo(AudioItem ai, StreamInfo si) {

        final AudioItem _ai = ai;
        final StreamInfo _si = si;

        pendingTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {

                    removeDialog(3);

                    String desc;

                    // StreamInfo.empty() is compared by identity, so only that shared instance
                    // counts as no data.
                    if (_si != null && _si != StreamInfo.empty()) {
                        // The platform line separator joins the title, song and each statistics
                        // line.
                        String br = System.getProperty("line.separator");
                        if (_si.getSongTitle().length() > 0)
                            trackInfoTitle = _ai.title + br + br + _si.getSongTitle();
                        else
                            trackInfoTitle = _ai.title;

                        // One line per statistic: online status, current and unique listeners,
                        // peak, maximum and bitrate.
                        desc = getString(_si.online != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + br +
                                getString(R.string.metadata_current_listeners, _si.currentListeners, _si.uniqueListeners) + br +
                                getString(R.string.metadata_peak_listeners, _si.peakListeners) + br +
                                getString(R.string.metadata_max_listeners, _si.maxListeners) + br +
                                getString(R.string.metadata_bitrate, _si.bitrate);
                    } else {
                        trackInfoTitle = _ai.title;
                        desc = "";
                    }

                    trackInfoShoutcast = desc;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = _ai.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    isNewBadHtml(_ai.url);
                }
            });
        }
    }

    /**
     * True only when the service is present, the stored name is non-empty and the file that the
     * service maps it to exists; the reconciliation task uses it to check cache records against
     * disk.
     */
    private static boolean cachedFileExists(AudioCacheService audioCacheService, String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    // Hands the playlist to the service, keeping the service's current track selected when the playlists match
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist sp = audioService.getPlaylist();

            if (sp != null) {
                Playlist.prepare();

                // When the service already holds this very object there is nothing to copy;
                // otherwise, for a matching list, the service's position is looked up by item and
                // then by URL.
                if (!sp.isSameInstance((Object) this.playlist)) {
                    if (!sp.isSamePlaylist(playlist)) {
                        return;
                    }

                    int n = sp.getCurrentIndex();

                    // The service's index is trusted only if its item matches the current item; if
                    // not, the current item is found in the new list. Example: the service is at
                    // index 3, but the playing item sits at index 5 in the new list, so 5 is used.
                    if (n == -1 || !AudioItem.same(sp.getItem(n), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            n = playlist.indexOf(current);
                            if (n == -1) {
                                n = playlist.indexOfUrl(current.url);
                            }
                        } else {
                            // With no current item n becomes -1, which isValidIndex rejects, so
                            // the list's index stays unchanged.
                            n = -1;
                        }
                    }
                    if (playlist.isValidIndex(n)) {
                        playlist.setCurrentIndex(n);
                    }
                }

                // The list takes the service's playback state, which savePlaylistState later
                // stores.
                playlist.playerState = audioService.getState();
            }

            // Reached when the service has no list, holds this object, or holds a matching list; a
            // different list returns above and leaves the service untouched.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Example: if rows 0 and 1 are partly hidden and row 2 is the first fully shown, 2 is stored;
     * with no fully visible row, -1 becomes 0. Uses the activity's own preferences, separate from
     * the mode preferences in getPrefs.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and its list is the same playlist as this screen's, as judged
     * by isSamePlaylist; most UI updates are gated on this.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Creates the adapter once and afterwards only swaps its list, so the RecyclerView keeps a
     * single adapter; the scroll position comes from the saved listIndex.
     */
    void bindPlaylistList() {
        if (playlistView == null) return;

        // The adapter is created with this activity as both its track-click and context-menu
        // listener.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio492818));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        int listIndex;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        // Autoplay fires only while the service is stopped or is paused on a different list.
        // Playback the user already started on this list is not restarted.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(0);
                }
            } else
                return;

            autoPlayPending = false;
        }
    }

    /**
     * Selects the index locally; then, if the adapter has an item there and the service is known,
     * hands over this list and sends a play intent for that index.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);

        AudioItem ai = null;
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null) ai = (AudioItem) adapter.getItem(index);

        if (ai != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio492818.this,
                    audioService.getClass());
            intent.putExtra("com.misadex.extra.TRACK_INDEX", index);

            startService(intent);

            // Forgetting the title view makes updatePlaybackUi set the new now-playing text, since
            // it treats a null view as stale.
            trackTitleView = null;

            // If the binding dropped, the same play intent is used to bind again and the
            // connection callback refreshes the UI; otherwise the UI refreshes now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON file with the given maximum age; the receiver
     * handles the LOADED or NOT_LOADED broadcast that answers it.
     */
    private void refreshPlaylist(long maxAgeInMillisecs) {
        Intent intent = new Intent("com.misadex.Audio492818.PlaylistManager.action.LOAD", null, this, Audio492818_PlaylistManager.class);
        intent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", "Audio492818_playlist.json");
        intent.putExtra("com.misadex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);

        startService(intent);
    }

    /**
     * The list goes through the manager's static slot because the SAVE intent carries only the
     * file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.misadex.Audio492818.PlaylistManager.action.SAVE", null, this, Audio492818_PlaylistManager.class);
        intent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", "Audio492818_playlist.json");

        Audio492818_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // An unavailable telephony service counts as a phone, so the ringtone entry stays offered.
        if (tm == null)
            return true;

        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Second permission step: with storage writing granted it sets the sound now; otherwise it
     * asks, showing a rationale dialog first when the platform says one is due. The request type
     * doubles as the permission request code, so onRequestPermissionsResult can tell the sound
     * types apart.
     */
    private void startSaveWithPermission(int pendingRequestType, int pendingTrackIndex) {
        this.pendingRequestType = pendingRequestType;
        this.pendingTrackIndex = pendingTrackIndex;

        // The sound file is written to external storage, so that permission is checked before
        // SetRingtoneService is started.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio492818.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio492818.this.pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio492818.this.pendingRequestType = -1;
                                Audio492818.this.pendingTrackIndex = -1;

                                return;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio492818.this.pendingRequestType = -1;
                        Audio492818.this.pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);

                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);

            return;
        }

        // Reached only with the permission already granted; request type 3 becomes sound type 4,
        // as in onRequestPermissionsResult.
        switch (pendingRequestType) {
            case 1: setTrackAs(pendingTrackIndex, 1); break;
            case 2: setTrackAs(pendingTrackIndex, 2); break;
            case 3: setTrackAs(pendingTrackIndex, 4); break;
            default: break;
        }

        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * One listener serves both buttons and branches on which button was pressed; a cancel by back
     * or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Preferences win, and the stored name defaults to OFF, so the playlist and service fallbacks
     * are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws if the stored name is not a RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else {
                if (audioService != null)
                    repeatMode = audioService.getRepeatMode();
                else
                    repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored PLAYLIST_MODE name defaults to SEQUENTIAL, and the
     * fallbacks apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else {
                if (audioService != null)
                    shuffleMode = audioService.getShuffleMode();
                else
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Sets the mode on both the local list and the service's list, updates the indicator and
     * stores the choice under PLAYLIST_MODE; a toast shows only when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist p = (audioService != null ? audioService.getPlaylist() : null);

        if (p != null) {
            p.shuffleMode = shuffleMode;

            // The service's list is shuffled only when it does not already have the same order as
            // the local list, or when there is no local list.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !p.hasSameOrder(playlist) : true))
                p.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Applies the mode to the service and the local list, updates the indicator and stores the
     * choice under REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Redraws both indicators from the effective modes, preferences first.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Refetches the seek bar on each call. When the service plays this list it enables seeking,
     * sets the maximum to the duration, fills both times and starts the once-a-second poll;
     * otherwise it resets everything to 0:00 and no_track.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                int sp;
                String text;

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Show the proper track title if the UI still says "no track"
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    sp = audioService.getPosition();
                    if (sp != -1) {
                        seekBar.setProgress(sp);
                        text = TimeFormatter.format(sp);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }

                    setCurrentTimeText(text);

                    sp = audioService.getDuration();
                    text = (sp != -1 ? TimeFormatter.format(sp) : "0:00");

                    setTotalTimeText(text);

                    if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000L);
                } else
                    seekBar.setProgress(0);

                // A new listener is attached on each refresh, replacing the previous one.
                SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this screen's list; progress set by
                        // the poll or by broadcasts never feeds back into seekTo.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                };

                seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

                updatePlayPauseButtons(audioService.isPlaying());
            } else {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                // Rows are redrawn so none still shows a playing state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            }
        }
    }

    /**
     * Looks the bar up if onStop cleared it, so a Stopped broadcast after a restart still resets
     * it.
     */
    private void resetSeekBar() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }


    /**
     * True for any non-null URL other than the last failed one; a null URL is never treated as
     * new.
     */
    private boolean isNewBadHtml(String content) {
        return content != null && !content.equals(lastBadHtml);
    }

    // Request write settings permission
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system page where the user lets this package modify system
                        // settings; the result comes back to onActivityResult with code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.misadex"));

                        startActivityForResult(intent, 50);

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Before API 23 writing settings needs no runtime grant, so the check passes at once.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < 23)
            return true;

        return Settings.System.canWrite(this);
    }

    /**
     * Empty or null messages are ignored without touching the shared toast.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Swaps the refresh item for a progress layout; with no item yet, it records the request so
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);

            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clearing progressPending also cancels a spinner that was waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);

        progressPending = false;
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * The pause button shows only when the caller reports playing and this list is the service's;
     * exactly one of the two buttons is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean isPlaylistItemPlaying) {
        boolean showPause = (isPlaylistItemPlaying && isPlaylistPlaying());

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The text is recorded even when the view is missing, so it still reaches the saved state and
     * later comparisons.
     */
    private void setTrackTitle(String text) {

        statusText = text;

        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Colors the playback buttons, title and both times with a main color, and the shuffle and
     * repeat indicators with a tint derived from it through the toolbar theme.
     */
    private void applyTheme(int actionBarTextColor) {
        int color;
        // -1 takes the primary color of the toolbar theme when one is set, and otherwise keeps the
        // current normalColor; any other value becomes the main color directly.
        if (actionBarTextColor == -1) {
            color = this.normalColor;

            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context context = ThemeUtils.getThemedContext(this, theme);

                color = ThemeUtils.getPrimaryColor(context);
                this.normalColor = color;
            }
        } else {
            this.normalColor = actionBarTextColor;
            color = actionBarTextColor;
        }

        this.tintColor = color;

        // With a toolbar theme the tint is the theme's secondary color for the main color; without
        // one the tint equals the main color.
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context context = ThemeUtils.getThemedContext(this, theme);
            this.tintColor = ThemeUtils.getSecondaryColor(context, color);
        }

        ImageView pb = (ImageView) findViewById(R.id.play);
        if (pb != null) {
            pb.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        pb = (ImageView) findViewById(R.id.pause);
        if (pb != null) {
            pb.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(color);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(color);
        }

        pb = (ImageView) findViewById(R.id.prev);
        if (pb != null) pb.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        pb = (ImageView) findViewById(R.id.next);
        if (pb != null) pb.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        pb = (ImageView) findViewById(R.id.indicator_shuffle);
        if (pb != null) pb.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        pb = (ImageView) findViewById(R.id.indicator_repeat);
        if (pb != null) pb.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(color);
        }
    }


    /**
     * SHUFFLE uses the main color and SEQUENTIAL the tint, so the indicator shows whether shuffle
     * is on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.tintColor;
                    break;
                case SHUFFLE:
                    color = this.normalColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starting is left to the timer; each tick then toggles the time view.
     */
    private void startTimeBlink() {
        if (blinkTimer != null) blinkTimer.start();
    }

    /**
     * Does nothing until the time view has been looked up; after that it stops the timer and
     * leaves the view visible, whatever phase the blink was in.
     */
    void stopTimeBlink() {
        if (blinkTimer == null || currentTimeView == null) return;

        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * OFF shows the plain repeat icon in the tint; ONE_TRACK shows the single-repeat icon and
     * ALL_TRACKS the plain icon, both in the main color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.tintColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.normalColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = this.normalColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and a phone type for a ringtone. Then SetRingtoneService gets the item, the folder
     * and the type; each failure shows a toast, most of them naming the sound type.
     */
    private void setTrackAs(int index, int type) {

        String storageStatus = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so any other storage state stops
        // here.
        if (!"mounted".equals(storageStatus)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audio = null;
            if (playlist.isValidIndex(index)) audio = playlist.getItem(index);
            if (audio != null) {
                if (audio.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // A ringtone needs a phone; notification and alarm sounds are allowed without one.
                if (!hasPhoneService() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.misadex.SetRingtoneService.AUDIO_ITEM", audio);
                    intent.putExtra("com.misadex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.misadex.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts types 1, 2 and 4 only; request type 3 is turned into 4 before it reaches here, and
     * any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int titleResId;
        switch (type) {
            case 1:
                titleResId = R.string.ringtone;
                break;

            case 2:
                titleResId = R.string.notification_sound;
                break;

            case 4:
                titleResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(titleResId);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        String eventName = "Audio".toLowerCase();
        eventName += "_event";

        return eventName;
    }

    /**
     * Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)"; a remote
     * item then gains a space and its URL. With no title the URL alone is used, and the result is
     * always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem ai) {
        String trackDisplayName = "", description;

        if (ai != null) {
            String name = ai.title;
            if ((name != null) && (name.length() > 0)) {
                String artist = ai.artist;
                String album = ai.album;
                String year = ai.year;

                boolean has_artist = (artist != null && artist.length() > 0);
                boolean has_album = (album != null && album.length() > 0);
                boolean has_year = (year != null && year.length() > 0);

                if (has_artist || has_album || has_year) {
                    description = name + " (";
                    if (has_artist) {
                        description += artist;
                        if (has_album) {
                            description += (", " + album);
                            if (has_year) {
                                description += (", " + year);
                            }
                        } else if (has_year) {
                            description += (", " + year);
                        }
                    } else if (has_album) {
                        description += album;
                        if (has_year) {
                            description += (", " + year);
                        }
                    } else {
                        description += year;
                    }

                    description += ")";
                } else {
                    description = name;
                }

                // Remote items get their URL appended, so the shared text points to the source.
                if (ai.isRemote()) {
                    if (description.length() > 0)
                        description += " ";

                    description += ai.url;
                }

                trackDisplayName = description;
            } else {
                // no name: use the URL instead
                String url = ai.url;
                // With neither a title nor a URL the name is empty, and the listening_to text is
                // formatted with an empty string.
                if (url != null && url.length() > 0)
                    trackDisplayName = ai.url;
                else
                    trackDisplayName = "";
            }
        }

        return getString(R.string.listening_to, trackDisplayName);
    }

    /**
     * Puts a list built without tracks into the manager's slot, carrying this screen's name, id
     * and modes, then sends EXPAND with the four resource array ids and asks for a save
     * afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.misadex.Audio492818.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio492818_PlaylistManager.class);

        Playlist.Builder plb = new Playlist.Builder(this);
        plb.name = "Audio492818/playlist_926935_700909_492818";
        plb.source = Playlist.PlaylistSource.AUTOMATIC;
        plb.shuffleMode = getShuffleMode();
        plb.repeatMode = getRepeatMode();
        plb.id = this.getClass().getName();

        // The manager reads this list from its static slot before the EXPAND intent arrives with
        // the array ids.
        Audio492818_PlaylistManager.setCurrentPlaylist(plb.build());

        intent.putExtra("com.misadex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492818_track_files);
        intent.putExtra("com.misadex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492818_track_titles);
        intent.putExtra("com.misadex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio492818_track_descriptions);
        intent.putExtra("com.misadex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492818_track_types);
        intent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", "Audio492818_playlist.json");
        intent.putExtra("com.misadex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner starts at once and is stopped by the EXPANDED broadcast or an expansion
        // error.
        startRefreshAnimation();
    }

    /**
     * getSharedPreferences returns the same file for this name anywhere in the app; it holds
     * REPEAT_MODE and PLAYLIST_MODE, separate from the getPreferences file that holds scroll and
     * track state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.misadex.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Walks the playlist off the main thread and brings each cached URL's record in line with disk
     * and playback: it fixes the available flag against the file, resumes queued downloads on
     * Wi-Fi, marks the current item as playing, streaming or paused and stops others, then redraws
     * the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio492818 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist and cache service are read once at the start; the loops below use them
            // through the activity fields.
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                boolean online = NetworkChecker.isWifiConnected();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another list playing, the current item is AudioItem.empty(), so no row
                    // here matches as current.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on every pass, so the cancel in onStop ends the walk
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (cacheService.contains(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                // Flagged as available but the file is gone: the flag is cleared.
                                if (cacheItem.available) {
                                    // Marked downloaded, but the file is gone, so the flag is
                                    // cleared.
                                    if (!cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setAvailable(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setAvailable(url, true);
                                    } else {
                                        cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads resume on Wi-Fi. Without it they
                                // stay queued.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.downloadQuietly(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state its record is
                            // left as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the available flag and DOWNLOADED records are
                    // checked; playback states are left untouched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (cacheService.contains(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.available) {
                                    if (cachedFileExists(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setAvailable(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setAvailable(url, true);
                                    } else {
                                        cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result reaches onPostExecute, which redraws only when this is true.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
