/*
 * Shows a fixed audio playlist in a RecyclerView with play, pause, seek, previous, next, shuffle
 * and repeat controls, and drives playback through a bound AudioService and per-track caching
 * through a bound AudioCacheService. The playlist is either built directly from resource arrays or
 * loaded, expanded and saved by the Audio492814_PlaylistManager service, which answers with local
 * broadcasts that replace the playlist field and push it to the player. onStart binds both
 * services and registers the broadcast receivers, and onStop undoes all of it, so
 * service-dependent code checks audioService and cacheService for null. Shuffle and repeat modes
 * persist in shared preferences and are copied into both the local playlist and the service's
 * playlist. A per-track context menu handles track info dialogs, set-as-sound with a two-step
 * permission flow, sharing, downloads, pause, stop, seek and cache deletion.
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

public class Audio492814 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * Group IDs for track context-menu items. Each item's ID carries the track index, so
     * onContextItemSelected switches on the group and reads the track from getItemId.
     * onCreateTrackContextMenu adds the track info, ringtone, notification, alarm and share
     * groups; the download, playback, seek and delete groups are also handled in
     * onContextItemSelected.
     */
    final static int MENU_GROUP_ID_SET_AS_RINGTONE = 1;
    final static int MENU_GROUP_ID_SET_AS_NOTIFICATION_SOUND = 2;
    final static int MENU_GROUP_ID_SET_AS_ALARM_SOUND = 3;
    final static int MENU_GROUP_ID_SHARE = 4;
    final static int MENU_GROUP_ID_SHOW_TRACK_INFO = 6;
    final static int MENU_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    final static int MENU_GROUP_ID_DOWNLOAD = 12;
    final static int MENU_GROUP_ID_STOP_DOWNLOAD = 13;
    final static int MENU_GROUP_ID_PLAY = 14;
    final static int MENU_GROUP_ID_RESTART = 15;
    final static int MENU_GROUP_ID_PAUSE = 16;
    final static int MENU_GROUP_ID_STOP = 17;
    final static int MENU_GROUP_ID_SEEK_TO_BEGINNING = 18;
    final static int MENU_GROUP_ID_DELETE = 19;
    /**
     * Text for the track info dialog. Either showTrackInfo overload fills these on the main
     * thread, onPrepareDialog reads them and hides any section whose value is null or empty, and
     * onSaveInstanceState and onCreate carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(TRACK_INFO_TASK_DIALOG_ID),
     * cleared when a result is shown or the progress dialog is cancelled, and saved as
     * GettingTrackInfo so a recreated activity knows a fetch was pending.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch (asset, stream or URL metadata task), kept so the progress dialog's
     * cancel and onDestroy can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Stays -1 until onCreate fills it from AppUtils.getAppNameId; the share actions pass it to
     * AppUtils.getAppName for the fallback message.
     */
    int themeIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it live,
     * onPrepareDialog restores it, and each new info result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog should be showing. Only the OK button and cancel clear it,
     * onPrepareDialog fills the dialog only when it is set, and onCreate loads the playlist with a
     * max age of 0 when it survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. It is replaced when the playlist manager broadcasts a loaded
     * or expanded list, and onServiceConnected swaps in the service's own instance when the two
     * describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Whether the track resources need expanding by the playlist manager. It chooses between
     * loading and building in onCreate, gates the save in onStop and the reload in onRestart, and
     * is kept across recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Dialog IDs for the managed-dialog API: 2 is the finished info dialog, 3 the indeterminate
     * progress dialog shown while info is fetched.
     */
    final static int TRACK_INFO_DIALOG_ID = 2;
    final static int TRACK_INFO_TASK_DIALOG_ID = 3;
    /**
     * Cache reconciliation task started each time the cache service connects and cancelled in
     * onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Background color last applied to the music controls by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Obtained in onCreate; every receiver below is registered with it in onStart and unregistered
     * in onStop, and each field is set back to null so the next onStart registers a fresh
     * receiver.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceBound follows the connection callbacks. serviceStarting is set whenever a bind is
     * requested and is cleared only in onStop; together they stop onStart from binding twice and
     * tell onStop whether an unbind is owed.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    /**
     * URL of the last live stream whose metadata fetch returned nothing. It is written from the
     * URL task's result callback, hence volatile, and isNewBadHtml uses it to skip refetching that
     * URL.
     */
    volatile String lastBadHtml;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Binding callbacks for AudioService. Connecting first redraws the player UI, then reconciles
     * the service's playlist with ours, then runs any pending auto-play once, and finally
     * refreshes the shuffle and repeat icons from preferences.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder holds a reference to the service rather than the service itself; its get
            // may give null, which the later checks on audioService allow for.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();

            // A paused player on our playlist makes the elapsed time blink, matching what the
            // STATE_CHANGED broadcast does for Paused.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Decided before the playlist handoff below, from the service's state at connect
                // time. Stopped gives true; paused on another playlist gives true; paused on ours
                // or playing gives false, so a running session is never interrupted by auto-play.
                boolean autoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
                // An empty service takes our playlist. A service already on the same playlist
                // keeps playing its own instance, and we adopt that instance and give it to the
                // adapter so both sides share one current index and state. Either way
                // resumePosition is reset and auto-resume is switched off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Hand our playlist to the audio service.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Use the audio service playlist when it matches ours.
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track index from the launch intent wins over auto-playing the first track;
                // both flags are cleared even when autoPlay is false, so auto-play is attempted
                // only once per launch.
                if (autoPlayTrack >= 0) {
                    if (autoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (autoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayFirst = false;
                }
            }
            // Icons follow the stored preferences, not the service's modes, because the
            // preferences are what setPlaylistMode and setRepeatMode write.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;
    /**
     * Binding callbacks for AudioCacheService. On connect the service is switched to the shared
     * cache file and loads this activity's cache file, in that order, then a CacheSyncTask
     * reconciles cache states with the files on disk and the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            cacheService.switchTo("audio_cache.dat");
            cacheService.load("Audio492814_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads the activity's playlist, cacheService and audioService from this
            // reference on its worker thread, so it must be set before execute and after
            // cacheService is assigned above.
            cacheTask.activity = Audio492814.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheHandle = null;
        }
    };
    private CacheBinding cacheHandle;
    private boolean shareMenuEnabled = true;
    /**
     * Reads REPEAT_MODE from the app preferences, defaulting to OFF. Enum valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant. The fallback
     * chain (playlist, then service, then OFF) runs only when no preferences object comes back.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored as StatusText and compared with the no_track string to decide whether a title may
     * be replaced.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView totalTimeView;

    /**
     * Each of these setters looks its view up lazily and does nothing when the layout has no such
     * view.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }
    private TextView currentTimeView;

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }
    /**
     * onStop and playTrackAt set this to null. refreshPlayerUi treats a null title view as leave
     * to overwrite the title with the service's now-playing text, so clearing it forces a fresh
     * title.
     */
    private TextView titleView;

    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }
    /**
     * Inflated in onCreateDialog for the info dialog and searched by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The refresh menu item when the menu has one. refreshAnimating records a spin requested while
     * the item did not exist yet, so onCreateOptionsMenu can start it later; needRefreshAction
     * decides whether the item stays in the menu at all.
     */
    private MenuItem refreshItem;
    private boolean refreshAnimating;
    private boolean needRefreshAction;
    /**
     * Set when the activity is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean configChanging;
    /**
     * Built with the activity, so its posts run on the main thread; result callbacks use it to
     * move dialog work onto the UI.
     */
    private final Handler handler = new Handler();
    private boolean blinkVisible = false;
    /**
     * Each tick toggles the elapsed-time view between visible and invisible. It is started when
     * playback pauses and stopped by startBlinking, which also leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Carry the sound type request code and track index across the asynchronous permission dialogs
     * and screens. -1 means no request is pending, and every path that ends a request, whether
     * granted, denied or cancelled, sets both back to -1.
     */
    private int permissionRequestCode = -1;

    /**
     * 50 identifies the return from the system write-settings screen in onActivityResult. 1 to 3
     * are both runtime permission request codes and the sound type selector in
     * startSetSoundWithPermission and onRequestPermissionsResult, so they must stay distinct from
     * each other and from 50.
     */
    private static final int SET_SETTINGS_PERMISSION_REQUEST_CODE = 50;
    private static final int SET_RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE = 2;
    private static final int SET_ALARM_SOUND_PERMISSION_REQUEST_CODE = 3;
    private int pendingTrackIndex = -1;

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * Preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from the per-activity
     * getPreferences file that savePlaybackState uses for the list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.misadex.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. A stored name that is not a ShuffleMode
     * constant makes valueOf throw IllegalArgumentException. The playlist, service and SEQUENTIAL
     * fallbacks run only when no preferences object comes back.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String shuffleMode = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(shuffleMode);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }
    /**
     * True only when the service is known and holds a playlist that isSamePlaylist matches with
     * ours; the player controls and broadcasts act on the service only in that case.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Stores the list position, the player state and the current track in the activity's own
     * preferences; refreshPlaylistAdapter scrolls back to listIndex.
     */
    private void savePlaybackState() {
        // Save the list position, the player state and the current track so we
        // can restore this state later.
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example a single row taller than the screen;
            // it is stored as 0 so the restore scrolls to the top.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns or the refresh starts expanding.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Before API 23 there is no write-settings grant to check, so the answer is always true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * First step of the set-as-sound flow when writing system settings is not allowed. The pending
     * request is recorded first, then OK opens the system write-settings screen for this package
     * and onActivityResult resumes with code 50. Cancel, back or any other button clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(final int setTypeRequestCode, int trackIndex) {
        permissionRequestCode = setTypeRequestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent changeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI is written out literally and has to match the
                        // application's package for the settings screen to open on this app.
                        changeSettingsIntent.setData(Uri.parse("package:com.misadex"));
                        startActivityForResult(changeSettingsIntent, SET_SETTINGS_PERMISSION_REQUEST_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Counts the device as phone-capable unless TelephonyManager reports PHONE_TYPE_NONE; a
     * missing TelephonyManager also counts as capable.
     */
    private boolean isPhoneCapable() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Second step of the set-as-sound flow. It records the pending request, then either applies
     * the sound at once when storage writing is already granted, or asks for
     * WRITE_EXTERNAL_STORAGE (after a rationale dialog when the system says one should be shown)
     * and lets onRequestPermissionsResult finish with the recorded track.
     */
    private void startSetSoundWithPermission(final int setTypeRequestCode, int trackIndex) {
        permissionRequestCode = setTypeRequestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored field as the request code; it equals
                                // setTypeRequestCode unless another request replaced it while the
                                // dialog was open.
                                ActivityCompat.requestPermissions(Audio492814.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The sound type code doubles as the permission request code, which is how
                // onRequestPermissionsResult knows which sound to set.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        setTypeRequestCode);
            }
        } else {
            // Maps the request code to a RingtoneManager type. A code outside the three known ones
            // sets nothing but still clears the pending state below.
            switch (setTypeRequestCode) {
                case SET_RINGTONE_PERMISSION_REQUEST_CODE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_ALARM_SOUND_PERMISSION_REQUEST_CODE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Builds the share text for one item. With a title, any of album, artist and year are added in
     * parentheses, comma separated; for example title "Song", no album, artist "Band" and year
     * "1999" give "Song (Band, 1999)". Remote items also get a space and their URL. Without a
     * title only the URL is used. The result is always wrapped in the listening_to string.
     */
    private String describeNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The same listener gets both buttons, so callers tell OK from Cancel by the which argument;
     * the cancel listener covers back and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Shows exactly one of play and pause. A true argument still shows play unless the service
     * holds our playlist, so another playlist's playback never shows a pause button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False for a null URL and for the URL last recorded as giving no metadata; true otherwise,
     * which tells onPrepareDialog to fetch.
     */
    private boolean isNewBadHtml(String url) {
        boolean result = (url != null);
        if (result) {
            result = !url.equals(lastBadHtml);
        }
        return result;
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;

    private void showToast(String message) {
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Tint for the player controls and texts (normalColor) and for the shuffle and repeat
     * indicators (activeColor); applyToolbarColors replaces both.
     */
    private int normalColor = 0xdfffffff;
    private int activeColor = 0xdfffffff;

    /**
     * Works out the two tints and applies them. -1 takes the primary color of the toolbar theme;
     * when the theme has no toolbar style, normalColor keeps its old value. activeColor is the
     * theme's secondary color, with normalColor passed in as its fallback, or normalColor itself
     * without a theme. Play, pause, previous, next and the time and title texts use normalColor,
     * the shuffle and repeat indicators activeColor.
     */
    private void applyToolbarColors(int barColor) {
        int resolvedColor = 0;
        if (barColor == -1) {
            resolvedColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resolvedColor != 0) {
                Context style = ThemeUtils.getThemedContext(this, resolvedColor);
                // Just use the primary color for this theme
                barColor = ThemeUtils.getPrimaryColor(style);
                normalColor = barColor;
            }
        } else {
            normalColor = barColor;
        }
        activeColor = normalColor;
        resolvedColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resolvedColor != 0) {
            Context style = ThemeUtils.getThemedContext(this, resolvedColor);
            activeColor = ThemeUtils.getSecondaryColor(style, normalColor);
        }
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(normalColor);
        }
        TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(normalColor);
        }
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalText = (TextView)findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(normalColor);
        }
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio492814_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A background of -1 leaves the music controls' background alone; the status bar color goes to
     * applyToolbarColors, where -1 again means the theme's primary color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int statusBarColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(statusBarColor);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Completes the storage permission step using the track recorded before the request. Only the
     * first result is checked because one permission was asked for, and an empty array counts as
     * denied. Other request codes go to the base class, and the pending request is cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SET_ALARM_SOUND_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Cancel the running info task and release references.
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Return from the system write-settings screen. canWriteSettings is checked again rather than
     * resultCode; with the grant in place the flow goes on to the storage permission step with the
     * recorded type and track, otherwise the pending request is dropped. Other request codes only
     * reach the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SET_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1
                        && pendingTrackIndex != -1) {
                    startSetSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Applies a repeat mode to the service and the local playlist, redraws the icon, stores it as
     * REPEAT_MODE and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Chooses the repeat drawable and tint per mode: OFF and unknown modes use the plain icon in
     * activeColor, ONE_TRACK the repeat-one icon in normalColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // Only the last color filter set stays in effect, so ALL_TRACKS ends up tinted
                    // with normalColor like ONE_TRACK, and tells apart from it by the drawable.
                    repeatIcon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes set the shuffle drawable with activeColor; SHUFFLE keeps
     * whatever drawable is shown and changes only the tint to normalColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, then to the service's playlist, redraws the
     * icon, stores it as PLAYLIST_MODE and shows the message when one is given. Turning shuffle on
     * reshuffles the local list at once.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null) {
                    // When the service's playlist already has the same order as ours, for instance
                    // because it is the instance just shuffled above, it is not shuffled again, so
                    // the order shown and the order played stay the same.
                    if (servicePlaylist.hasSameOrder(playlist)) {
                        shuffle = false;
                    }
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stops the blink and shows the time. Requires currentTimeView to be looked up already, so
     * until setCurrentTimeText has run once nothing changes.
     */
    private void startBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With the refresh item present, swaps in the progress layout as its action view; otherwise
     * remembers the request in refreshAnimating so onCreateOptionsMenu can start the spin once the
     * item exists.
     */
    private void startRefreshSpin() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.audio_refresh_progress);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Clears the action view and any spin request still pending.
     */
    private void stopRefreshSpin() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshAnimating = false;
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and for ringtones a phone-capable device. Each failure shows its own long toast.
     * Otherwise SetRingtoneService gets the item, the playlist's asset folder and the
     * RingtoneManager type. getSoundTypeName only accepts the three RingtoneManager types used
     * here.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream())                 {
                        int duration = Toast.LENGTH_LONG;
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, duration).show();
                    } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        int duration = Toast.LENGTH_LONG;
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, duration).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.misadex.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.misadex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.misadex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    int duration = Toast.LENGTH_LONG;
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, duration).show();
                }
            } else {
                int duration = Toast.LENGTH_LONG;
                Toast.makeText(this, R.string.error_no_playlist, duration).show();
            }
        } else {
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), duration).show();
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. The manager is
     * seeded with an empty playlist that carries this activity's name, stored modes and class name
     * as ID, and SAVE_AFTER_EXPANDING asks it to write the result to PLAYLIST_FILE. The
     * PLAYLIST_EXPANDED or ERROR broadcast later stops the refresh spin started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.misadex.Audio492814.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio492814_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = PLAYLIST_CACHE_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.id = getClass().getName();
        Audio492814_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.misadex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492814_track_files);
        intent.putExtra("com.misadex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492814_track_titles);
        intent.putExtra("com.misadex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio492814_track_descriptions);
        intent.putExtra("com.misadex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492814_track_types);
        intent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.misadex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }

    /**
     * Creates the adapter on first use and only swaps its playlist later, then scrolls to the
     * saved index. Pending autoplay fires only when the service is stopped or is paused on a
     * different playlist. The flags are cleared in every case, so autoplay is tried once.
     */
    void refreshPlaylistAdapter() {
        // Called from onCreate before the layout setup would be skipped; without the list there is
        // nothing to show or scroll.
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio492814);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll the list to the saved position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Position written by savePlaybackState, 0 when none was saved.
        if (prefs != null) {
            int firstVisiblePosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
        // Start any pending auto-play track.
        if (playlist != null && audioService != null) {
            // Same rule as onServiceConnected: auto-play only when the service is stopped, or
            // paused on a different playlist.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean matches = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !matches)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean matches = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !matches)) {
                    playTrackAt(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Asks the playlist manager to read PLAYLIST_FILE. maxDataAge is passed as MAX_AGE_MILLISECS;
     * the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver expands
     * the playlist on the latter.
     */
    private void loadPlaylist(long maxDataAge) {
        Intent intent = new Intent("com.misadex.Audio492814.PlaylistManager.action.LOAD", null, this,
                Audio492814_PlaylistManager.class);
        intent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.misadex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxDataAge);
        startService(intent);
    }

    /**
     * Loads the content ad into the same container onCreate already fills.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Share is promoted to an always-visible action with its icon, or removed when disabled. The
     * refresh item stays only when needRefreshAction is set, and is kept in refreshItem so a spin
     * requested earlier can start now. The base class's three-argument overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Name given to every playlist this activity builds, both directly in onCreate and in the seed
     * passed to the playlist manager.
     */
    private final static String PLAYLIST_CACHE_KEY = "Audio492814/playlist_926935_700909_492814";
    /**
     * File the playlist manager loads, saves and expands into; the same name goes into the retry
     * intent of download-and-play.
     */
    private final static String PLAYLIST_FILE = "Audio492814" + "_playlist.json";

    /**
     * Checks the shuffle and repeat submenu items from the stored preferences each time the menu
     * opens. Any shuffle mode other than SEQUENTIAL checks shuffle on; a repeat mode other than
     * ONE_TRACK or ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem checkedItem = shuffleMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int selectedMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedMenuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selectedMenuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem checkedItem = repeatMenu.findItem(selectedMenuItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs on every showDialog. For the info dialog it copies the stored text into the views; for
     * the progress dialog it starts the fetch whose result later replaces it with the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // After recreation the managed dialog is re-prepared, and the restored flag and
                // text decide whether it is filled.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // Each optional section is made of a heading, a divider line and a text view;
                    // all three are shown with the value, or all three are hidden when the value
                    // is null or empty.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                            // Scroll to the last known scroll position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll applies after the dialog has been laid out
                                // with the new text; scrolling earlier would be limited by the old
                                // content height.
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

            // The progress dialog picks one fetch: URL metadata for live streams, tags read from
            // an asset file, or a stream tag task for other URLs. Each stores its task in infoTask
            // so cancelling the dialog can stop it, and each ends in a showTrackInfo overload.
            case TRACK_INFO_TASK_DIALOG_ID:
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    if (item.type.isLiveStream()) {
                        // A URL that last gave no metadata skips the network and shows the basic
                        // info directly.
                        if (isNewBadHtml(item.url)) {
                            trackInfoItem = item;
                            UrlMetadataTask.ResultListener infoListener = new UrlMetadataTask.ResultListener() {
                                @Override
                                public void onResult(StreamInfo info) {
                                    // A null result records the URL as giving no metadata and
                                    // shows the basic info with an empty StreamInfo.
                                    if (info == null) {
                                        lastBadHtml = item.url;
                                        info = StreamInfo.empty();
                                    }
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String html, int code) {
                                }
                            };
                            UrlMetadataTask urlTask = new UrlMetadataTask(infoListener);
                            infoTask = urlTask;
                            urlTask.execute(new String[]{item.url});
                        } else {
                            // Just show the track info for now.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoCallback infoListener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        // Asset paths are prefixed with the playlist's asset folder when it is
                        // set; for example folder "audio" and URL "a.mp3" open "audio/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                            infoTask = assetTask;
                            try {
                                String url = item.url;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                final String assetName = (assetFolder != null && !"".equals(assetFolder))
                                        ? (assetFolder + "/" + url) : url;
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // Show what little info we have.
                                e.printStackTrace();
                                // On failure the pending state is cleared and the basic info is
                                // shown after this method returns, via the main-thread handler.
                                infoTask = null;
                                trackInfoItem = null;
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
                            // Any other track reads its tags from the URL on a background task.
                            StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // No track to show info for.
                    if (handler != null) {
                        // Without a pending track there is nothing to fetch, so the progress
                        // dialog is removed once preparation has finished.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_TASK_DIALOG_ID);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Each dialog is built once and reused until removeDialog. The info dialog keeps its inflated
     * view in trackInfoView, and its OK and cancel clear showingTrackInfo. Cancelling the progress
     * dialog cancels the running fetch and removes the dialog so the next request builds a new
     * one; without a running task the cancel changes nothing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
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
                break;

            case TRACK_INFO_TASK_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(TRACK_INFO_TASK_DIALOG_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Moves the seek bar and elapsed time to the service's position and reposts itself every 1000
     * ms while the service is playing, so the loop ends on its own once playback stops. A position
     * of -1 is passed to the seek bar as is and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Clears the pending fetch state at once, then does all dialog work on the main thread through
     * the handler, replacing the progress dialog with the info dialog. Album, artist and year are
     * always blank for streams.
     */
    void showTrackInfo(AudioItem item, StreamInfo info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            final StreamInfo streamInfo = info;
            final AudioItem audioItem = item;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcast;
                    removeDialog(TRACK_INFO_TASK_DIALOG_ID);
                    // Only a StreamInfo other than the shared empty instance counts as real
                    // metadata; the empty one, passed for failures and known-bad URLs, gives just
                    // the item's title and no stream statistics.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A current song title goes below the station title after a blank line;
                        // for example "Radio" and "Tune" give "Radio", an empty line, then "Tune".
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator +
                                    streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // The statistics block lists online status (0 means offline), current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, one per
                        // line.
                        shoutcast = getString(streamInfo.online == 0 ? R.string.metadata_status_offline
                                : R.string.metadata_status_online);
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                streamInfo.currentListeners, streamInfo.uniqueListeners);
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewBadHtml(audioItem.url);
                }
            });
        }
    }

    /** Shows a file's tags under the item's title; a null result shows the title alone. */
    void showTrackInfo(final AudioItem item, final TrackInfo tags) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_TASK_DIALOG_ID);
                    trackInfoTitle = item.title;
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                }
            });
        }
    }

    /**
     * Localized name of a RingtoneManager type for the toast texts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * The item ID carries the track index, so -1 marks an item that is not from the track menu and
     * goes straight to the base class. Unknown groups are also passed on.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        boolean result = true;
        switch (item.getGroupId()) {
            // Storing the item and showing the progress dialog is enough: onPrepareDialog starts
            // the fetch for trackInfoItem.
            case MENU_GROUP_ID_SHOW_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(TRACK_INFO_TASK_DIALOG_ID);
                    }
                }
                break;

            // Each set-as-sound entry first needs permission to write system settings; when that
            // is missing the settings screen is shown first and onActivityResult resumes with the
            // storage permission step.
            case MENU_GROUP_ID_SET_AS_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        startSetSoundWithPermission(
                                SET_RINGTONE_PERMISSION_REQUEST_CODE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST_CODE,
                                trackIndex);
                    }
                }
                break;

            case MENU_GROUP_ID_SET_AS_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startSetSoundWithPermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE,
                                trackIndex);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE,
                                trackIndex);
                    }
                }
                break;

            case MENU_GROUP_ID_SET_AS_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startSetSoundWithPermission(SET_ALARM_SOUND_PERMISSION_REQUEST_CODE,
                                trackIndex);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_SOUND_PERMISSION_REQUEST_CODE,
                                trackIndex);
                    }
                }
                break;

            // Shares the track description as plain text through the system chooser flow, falling
            // back to the app name when the description comes out empty.
            case MENU_GROUP_ID_SHARE:
                if (shareEnabled) {
                    int duration = Toast.LENGTH_LONG;
                    Intent messageIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String message = describeNowPlaying(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                            }
                            messageIntent = new Intent(Intent.ACTION_SEND);
                            messageIntent.setType("text/plain");
                            messageIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    duration).show();
                        }
                    }  else {
                        Toast.makeText(this, R.string.error_no_playlist, duration).show();
                    }
                    if (messageIntent != null) {
                        startActivity(messageIntent);
                    }
                }
                break;

            case MENU_GROUP_ID_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // Download the track and let the cache start playback once it is ready.
                        int requestCode = IdGenerator.nextId();
                        // The PLAY intent for AudioService is wrapped in a PendingIntent that the
                        // cache fires once the download completes. A fresh request code from
                        // IdGenerator keeps it from matching and reusing an earlier PendingIntent
                        // built for another track. A second PendingIntent lets the player reload
                        // PLAYLIST_FILE through the playlist manager.
                        Playlist cachePlaylist = playlist;
                        String title = audioItem.title;
                        Intent serviceIntent = new Intent("com.misadex.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.misadex.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.misadex.extra.PLAYER_TYPE", 0);
                        if (cachePlaylist != null) {
                            serviceIntent.putExtra("com.misadex.extra.PLAYLIST_ID", cachePlaylist.id);
                        }
                        serviceIntent.putExtra("com.misadex.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio492814_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.misadex.extra.TITLE", title);
                        }
                        Intent retryIntent = Audio492814_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        PendingIntent retryPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), retryIntent, 0);
                        serviceIntent.putExtra("com.misadex.extra.PLAYLIST_LOAD_INTENT", retryPendingIntent);
                        PendingIntent audioServicePendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (audioServicePendingIntent != null) {
                            // A bound cache service gets the download directly; otherwise the
                            // cache service is started with a DOWNLOAD intent carrying the URL,
                            // the auto-play flag and the PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true, audioServicePendingIntent);
                            } else {
                                serviceIntent = new Intent("com.misadex.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.misadex.extra.FROM_URI", audioItem.url);
                                serviceIntent.putExtra("com.misadex.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.misadex.extra.AUTOPLAY_INTENT", audioServicePendingIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Downloads without playing, through the bound cache when available, else by starting
            // the cache service with AUTOPLAY false.
            case MENU_GROUP_ID_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadQuietly(audioItem.url);
                        } else {
                            Intent serviceIntent = new Intent("com.misadex.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.misadex.extra.FROM_URI", audioItem.url);
                            serviceIntent.putExtra("com.misadex.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the item is ignored.
            case MENU_GROUP_ID_STOP_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            case MENU_GROUP_ID_PLAY:
            case MENU_GROUP_ID_RESTART:
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service holds our playlist and the chosen track is
            // its current one, so a menu on another row never stops what is playing.
            case MENU_GROUP_ID_PAUSE:
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean matches = playlist.isSamePlaylist(servicePlaylist);
                    if (matches) {
                        matches = playlist.isCurrentIndex(trackIndex);
                    }
                    if (matches) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            case MENU_GROUP_ID_STOP:
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean matches = playlist.isSamePlaylist(servicePlaylist);
                    if (matches) {
                        matches = playlist.isCurrentIndex(trackIndex);
                    }
                    if (matches) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            // For the current track the player seeks to 0 and the cached progress is reset; for
            // any other track only the cached progress is reset, which needs the bound cache. The
            // list redraws when either happened.
            case MENU_GROUP_ID_SEEK_TO_BEGINNING:
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean seek = false;
                    boolean matches = playlist.isSamePlaylist(servicePlaylist);
                    if (matches) {
                        matches = playlist.isCurrentIndex(trackIndex);
                    }
                    if (matches) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUrl(trackIndex), 0);
                        }
                        seek = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUrl(trackIndex), 0);
                        seek = true;
                    }
                    if (seek) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
               }
                break;

            // Removes the cached file, through the bound cache or by starting the cache service
            // with a DELETE intent.
            case MENU_GROUP_ID_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String url = audioItem.url;
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(url);
                        } else {
                            Intent serviceIntent = new Intent("com.misadex.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.misadex.extra.FROM_URI", url);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onTrackClick(int trackIndex) {
        // Negative indexes, such as a row that no longer has a position, are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrackAt(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // An invalid index adds nothing, so the menu stays empty. A missing item still gets the
        // sound and share entries but no info entry; the ringtone entry also needs a phone-capable
        // device.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_ID_SHOW_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(MENU_GROUP_ID_SET_AS_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_ID_SET_AS_NOTIFICATION_SOUND, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ID_SET_AS_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_ID_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Moves the playlist to the track, hands the playlist to the service and starts it with the
     * PLAY action and the track index. The item is read from the adapter, so the list must already
     * have one. With no service connection yet only the current index changes; onServiceConnected
     * handles auto-play later.
     */
    private void playTrackAt(int trackIndex) {
        AudioItem audioItem = null;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                serviceIntent.putExtra("com.misadex.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);
                // Clearing the title view lets refreshPlayerUi take the new now-playing text
                // instead of keeping the old title.
                titleView = null;
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * True only with a cache service and a non-empty file name whose path from getFilePath exists
     * on disk.
     */
    private static boolean cachedFileExists(AudioCacheService cacheService, String filePath) {
        return cacheService != null && filePath != null && filePath.length() > 0
                && new File(cacheService.getFilePath(filePath)).exists();
    }

    /**
     * Reconciles each playlist track's cache entry with the files on disk and with the player, on
     * a worker thread. The result is a Boolean telling whether anything changed; onPostExecute
     * redraws the list for true. The loops stop early once the task is cancelled in onStop.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio492814 activity;

        // Syncs the cache states of the playlist tracks with the cached files and the player.
        @Override
        protected Object doInBackground(Object[] args) {
            // activity must be assigned before execute. Its fields are read once here on the
            // worker thread, and the local copies are used from then on. A true result means some
            // cache state changed and the list needs a redraw.
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService cacheService = activity.cacheService;
            AudioService audioService = activity.audioService;
            boolean result = false;
            if (currentPlaylist != null && cacheService != null) {
                // Queued downloads are only restarted while Wi-Fi is connected.
                boolean networkAvailable = NetworkChecker.isWifiConnected();
                if (audioService != null) {
                    boolean isPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isPlaying) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        // When the service plays another playlist, a placeholder item stands in
                        // for the current item; the checks below also require isPlaying, so no
                        // track of this playlist is treated as current.
                        currentItem = AudioItem.empty();
                    }
                    int size = currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String audioUrl = audioItem.url;
                            boolean isCurrentTrack = audioItem.isSameAs(currentItem);
                            if (cacheService.contains(audioUrl)) {
                                CacheItem cacheItem = cacheService.getCacheItem(audioUrl);
                                // Availability needs the file on disk. An available entry loses
                                // availability when it is missing.
                                if (cacheItem.available) {
                                    // An entry marked available loses availability once its file
                                    // is gone.
                                    if (!cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setAvailable(audioUrl, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setAvailable(audioUrl, true);
                                    } else {
                                        cacheService.setState(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                // Queued downloads restart quietly whenever Wi-Fi is up,
                                // skipping live and unplayable items. A PLAYING or STREAMING state
                                // left on an entry that is no longer the current track of this
                                // playlist becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued download takes this branch whenever Wi-Fi is up, even
                                // when the restart is skipped for a live or undownloadable item,
                                // so the stale-state check below does not run for it.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cacheService.downloadQuietly(audioItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !isCurrentTrack)) {
                                    cacheService.setState(audioUrl, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track's entry mirrors the player: playing gives
                            // STREAMING or PLAYING, paused gives PAUSED, and any other player
                            // state leaves the entry as it is.
                            if (isPlaying && isCurrentTrack) {
                                CacheItem.CacheState state;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setState(audioUrl, state);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only availability is reconciled, using the same file rules
                    // as above.
                    int size = currentPlaylist.size();
                    // Same availability rules as the loop above; entries that need no change skip
                    // the result flag through continue.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String audioUrl = audioItem.url;
                            if (cacheService.contains(audioUrl)) {
                                CacheItem cacheItem = cacheService.getCacheItem(audioUrl);
                                if (cacheItem.available) {
                                    if (cachedFileExists(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setAvailable(audioUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setAvailable(audioUrl, true);
                                    } else {
                                        cacheService.setState(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(result);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * A cancelled task or an unchanged cache leaves the list alone; a missing list or adapter
         * also skips the redraw.
         */
        @Override
        protected void onPostExecute(Object results) {
            Boolean result = (Boolean)results;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static current playlist before the SAVE
     * intent starts, so the manager writes this list to PLAYLIST_FILE.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.misadex.Audio492814.PlaylistManager.action.SAVE", null, this,
                Audio492814_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio492814_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    @Override
    public void onClick(View clickedView) {
        if (clickedView != null) {
            int viewId = clickedView.getId();
            // Play resumes the local playlist at its current index, or index 0 without a playlist,
            // after handing the playlist to the service.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    serviceIntent.putExtra("com.misadex.extra.TRACK_INDEX", playlist != null
                            ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.misadex.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                // While the service plays our playlist it moves tracks itself; otherwise only the
                // local current index moves and the list redraws to show it.
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the stored
                // mode.
                Playlist.ShuffleMode old = loadShuffleMode();
                if (old == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, based on
                // the stored mode.
                Playlist.RepeatMode old = loadRepeatMode();
                switch (old) {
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

    /**
     * Items that set handled are consumed here and may start a share intent; everything else,
     * including the shuffle items after they apply their mode and the repeat items when there is
     * no playlist, goes to the base class, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int itemId = item.getItemId();
        boolean handled = false;
        Intent featuredIntent = null;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        switch (itemId) {
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                repeatMode = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                    // The item always reports that there is no current track.
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            // Prefers the service's now-playing text unless it is the no_track text, appending the
            // URL for remote items. Without a service track it describes the local current item,
            // and an empty message falls back to the app name.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String description = audioService.getNowPlayingText();
                    if (description != null && description.length() > 0
                            && !description.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, description);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    message = describeNowPlaying(audioItem);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                }
                featuredIntent = new Intent(Intent.ACTION_SEND);
                featuredIntent.setType("text/plain");
                featuredIntent.putExtra(Intent.EXTRA_TEXT, message);
                handled = true;
                break;

            // Saves the list position first so the refreshed list can scroll back, then expands
            // the playlist and starts the refresh spin.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            default:
                break;
        }
        if (handled) {
            if (featuredIntent != null) {
                startActivity(featuredIntent);
            }
            result = true;
        } else {
            // If we didn't handle the item, then let the superclass try it.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The seek bar is looked up on every call, since onStop clears it. Player-bound UI appears
     * only when the service holds this playlist. Otherwise everything resets to 0:00 and the
     * no_track title, the time stops blinking and the list redraws. The title is replaced only when
     * unset or showing no_track, so a title set by a broadcast survives. A position or duration of
     * -1 shows 0:00.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    String timeText;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeText = TimeFormatter.format(seekPosition);

                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);
                    if (audioService.isPlaying()) {
                        // The updater keeps reposting itself while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag always updates the elapsed time, but only seeks the player while it
                // holds our playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeText = TimeFormatter.format(progress);
                            setCurrentTimeText(timeText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Passes a loaded playlist to the audio service, keeping the current track if the service plays it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds our current playlist instance, its index is kept;
                // only a different instance needs its current track found in the new list.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    // If the service's playlist has no current index, or that index no longer
                    // points at the item being played, the new list is searched for the playing
                    // item, first by identity and then by URL; for example the playing track
                    // moving from index 3 to 5 after a reload ends at 5. An index that stays -1
                    // leaves the new list's current index unchanged.
                    if (servicePlaylistIndex == -1
                            || !AudioItem.same(servicePlaylist.getItem(servicePlaylistIndex),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // Try to get the position from the identity first, then the URL.
                            servicePlaylistIndex = newPlaylist.indexOf(audioItem);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = newPlaylist.indexOfUrl(audioItem.url);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // Keep the service player state.
                newPlaylist.playerState = audioService.getState();
            }
            // A service without any playlist also receives the new one; only a service on a
            // different playlist is left alone by the early return.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the player UI. Every broadcast is ignored while the
     * service is not on our playlist. STATE_CHANGED needs a valid PlaybackState name, because
     * valueOf throws for null or unknown names.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.misadex.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.misadex.extra.STATE");
                intent.getIntExtra("com.misadex.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                // Paused shows play and makes the time blink; Preparing shows the new title and
                // resets the time; Playing redraws the whole player; Stopped resets the time and
                // clears a real title to empty. Any state change also redraws the list so rows
                // show the new state.
                switch (playbackState) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startBlinking();
                        // Clear the track title.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.misadex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing.
                    int position = intent.getIntExtra("com.misadex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.misadex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. A new text while the service is stopped and a real
                // title is shown becomes empty, matching how the Stopped state clears the title.
                String text = intent.getStringExtra("com.misadex.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Make sure the text is empty so the user knows the player is stopped.
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.misadex.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.misadex.broadcast.ERROR".equals(action)) {
                // A player error message replaces the track title.
                String text = intent.getStringExtra("com.misadex.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded playlist replaces ours, takes
     * the stored shuffle and repeat modes, is synced into the service, shown and refreshed in the
     * icons. A missing saved playlist triggers an expansion, and an expansion error stops the
     * refresh spin.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.misadex.Audio492814.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: true when the service has no
                // playlist or holds the previous one, which is when the loaded list may be handed
                // over below.
                boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode loadedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = loadShuffleMode();
                Playlist currentPlaylist = Audio492814_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // Update the mode icons.
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // The loaded list, with the stored modes applied, is written back to
                    // PLAYLIST_FILE.
                    savePlaylist();

                    // Hand the loaded playlist to the audio service if it was playing this playlist.
                    if (playingPlaylist) {
                        // Runs after syncServicePlaylist, so the service ends up on the same
                        // instance the adapter shows.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.misadex.Audio492814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.misadex.Audio492814.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode loadedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = loadShuffleMode();
                Playlist currentPlaylist = Audio492814_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // Update the mode icons.
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // Hand the expanded playlist to the audio service if it was playing this playlist.
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spin stops even when the manager gave no playlist.
                stopRefreshSpin();
            } else if ("com.misadex.Audio492814.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.misadex.Audio492814.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.misadex.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant;
                    // saving and loading errors change nothing here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.misadex.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.misadex.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Sets up the controls and the list first, then restores the saved dialog and title state,
     * reads auto-play requests from the launch intent, and either starts or waits for the playlist
     * manager or builds the playlist directly. It ends with the ad, the display rotation and the
     * default tints.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio492814_activity_title);
        // The stub is replaced by the music controls layout; NO_ID lets the inflated root keep its
        // own ID. A stub that gives no view is hidden.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list view is required: the code below and most handlers use it without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = AppUtils.getAppNameId(this);
        }
        // Restore the saved track info state.
        boolean haveDialogId = false;
        // The restored flags and texts let onPrepareDialog refill a dialog the system re-shows; a
        // pending info item marks that a fetch was interrupted.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Key must stay identical to the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                haveDialogId = true;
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
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Check if the activity was started by a notification.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack index in the launch intent is played once the service and playlist
            // are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // The first track auto-plays only on a fresh launch that did not come from a notification.
        autoPlayFirst = savedInstanceState == null && !fromNotification;
        // While the manager is busy its broadcast will deliver the playlist, so nothing is loaded
        // or built here.
        if (!Audio492814_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio492814_track_types,
                    R.array.Audio492814_track_files);
            if (playlistExpandable) {
                // Display a "refresh" item in the options menu.
                needRefreshAction = true;
            }
            if (playlistExpandable) {
                // A showing or pending info dialog demands a fresh load (max age 0); otherwise a
                // saved playlist up to 86400000 ms old is accepted.
                long maxAge = (showingTrackInfo || haveDialogId) ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // Without expansion the playlist comes straight from the resource arrays and is
                // shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = PLAYLIST_CACHE_KEY;
                builder = builder.addTracks(this, R.array.Audio492814_track_files,
                        R.array.Audio492814_track_titles, R.array.Audio492814_track_descriptions,
                        R.array.Audio492814_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On recreation the saved flags stand; only a fresh launch recomputes whether the
            // playlist is expandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio492814_track_types,
                        R.array.Audio492814_track_files);
                // Display a "refresh" item in the options menu.
                needRefreshAction = playlistExpandable;
            }
            if (Audio492814_PlaylistManager.isExpanding(this)) {
                // The refresh icon is not present yet; if it appears, start spinning it then.
                startRefreshSpin();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Prepare the ad.
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
            // Rotation of the default display when the activity was created.
            Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                displayRotation = display.getRotation();
            }
        // Applies the theme tints now; onToolbarSwatchReady may replace them later.
        applyToolbarColors(-1);
    }

    @Override
    protected void onPause() {
        // Saves the list position and player state every time the activity leaves the foreground.
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Binds AudioService unless a bind is already pending or done, binds AudioCacheService on
     * every start since onStop always unbinds it, and registers the three receivers.
     * refreshPlayerUi runs before the connection exists, so the player shows its reset state until
     * onServiceConnected redraws it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent serviceIntent = new Intent("com.misadex.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.misadex.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.misadex.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.misadex.broadcast.STATE_CHANGED");
            filter.addAction("com.misadex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.misadex.broadcast.POSITION_CHANGED");
            filter.addAction("com.misadex.broadcast.TRACK_CHANGED");
            filter.addAction("com.misadex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.misadex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.misadex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.misadex.Audio492814.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.misadex.Audio492814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.misadex.Audio492814.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.misadex.Audio492814.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.misadex.Audio492814.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves unless the manager is already saving or expanding, which would write the file
        // itself.
        if (playlistExpandable && !Audio492814_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist unless the playlist manager is already saving or expanding it.
            savePlaylist();
        }
        // The sync task is cancelled before the cache service is unbound, so its loop stops
        // between tracks.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds only if a bind was requested, then clears both flags so the next onStart binds
        // again.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached views makes the next lookups find them afresh.
        titleView = null;
        seekBar = null;
        stopRefreshSpin();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress before the base class returns its retained
        // object.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending info item is written only while a fetch is outstanding. The info dialog's scroll
     * offset is read live from its ScrollView and kept in trackInfoScrollY as well. The keys
     * written here are the ones onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
    }

    /**
     * For an expandable playlist, coming back refreshes the ad and reloads from the manager's last
     * status: an expanded list is expanded again, a saved one is loaded with the same 86400000 ms
     * max age as onCreate.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio492814_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
