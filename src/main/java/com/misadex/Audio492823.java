package com.misadex;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own track-click and
 * context-menu listener for PlaylistAdapter, which refreshAdapter creates with this passed for all
 * three roles.
 */
public class Audio492823 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Starting value for the five menu flags below; nothing in this class assigns it again, so
     * every flag starts true.
     */
    private static boolean defaultEnabled = true;

    /**
     * Resource id of the app name, used in share text when nothing better is found; -1 means not
     * looked up yet, and onCreate fills it from AppUtils.getAppNameId.
     */
    int fallbackNameId = -1;

    /**
     * Holds the sound type (1 ringtone, 2 notification, 3 alarm) while a permission round trip is
     * in progress; -1 when nothing is pending. The same number is used as the permission request
     * code.
     */
    private int pendingPermissionCode = -1;
    /**
     * Holds the playlist index of the track to be set as a sound during that round trip, despite
     * its name; -1 when nothing is pending. Both fields are cleared together on every exit path.
     */
    private int pendingPermissionType = -1;

    protected android.support.v7.widget.RecyclerView recyclerView;
    protected android.support.v7.widget.LinearLayoutManager layoutManager;
    /**
     * True only on a fresh launch that did not come from a notification; consumed once, either by
     * refreshAdapter or by the service connection, whichever first has both a playlist and a
     * service, and then it plays track 0.
     */
    private boolean autoPlayPending;
    /**
     * Track index passed in the "AutoPlayTrack" intent extra, -1 for none; when set it takes
     * priority over autoPlayPending and is reset after one use.
     */
    private int autoPlayTrack = -1;
    /**
     * Created with the activity, so runnables posted from metadata task callbacks run on the
     * activity's main looper, where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Each context menu entry is added, and its selection acted on, only while its flag is true.
     */
    private boolean ringtoneMenuEnabled = defaultEnabled;
    private boolean notificationMenuEnabled = defaultEnabled;
    private boolean alarmMenuEnabled = defaultEnabled;
    private boolean shareMenuEnabled = defaultEnabled;
    /**
     * Controls whether the share action is shown in the options menu or removed from it.
     */
    private boolean shareOptionEnabled = defaultEnabled;
    private boolean retainingInstance;
    /**
     * Refresh menu item, kept only when refreshNeeded is true; null when the menu is not created
     * yet or has no refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
     * can start the spinner once the item is there; saved across recreation.
     */
    private boolean progressPending;
    /**
     * True when the playlist is expandable, which keeps the refresh action in the options menu.
     */
    private boolean refreshNeeded;
    /**
     * All three receivers below are registered with this local manager in onStart and unregistered
     * in onStop; a null receiver means it is not registered.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private int lastRotation = -1;
    /**
     * Service instance taken from the binder on connection; cleared in onDestroy, not on
     * disconnection.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and onStop or a disconnection.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, before the connection arrives, so onStart does not bind
     * twice and onStop knows to unbind.
     */
    private boolean serviceStarted = false;
    /**
     * Cache service from the binder, nulled in onStop; download and delete actions fall back to
     * sending intents while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheBinding cacheListener;
    /**
     * The list shown in the RecyclerView; replaced by each loaded or expanded playlist and, on
     * connection, by the service's instance when both are the same playlist.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    /**
     * Tint for active controls and text; applyToolbarColors replaces this starting value from the
     * toolbar swatch or theme.
     */
    private int activeTint = 0xdfffffff;
    /**
     * Tint for shuffle and repeat indicators while their mode is off; set from the theme's
     * secondary color in applyToolbarColors.
     */
    private int inactiveTint = 0xdfffffff;
    private int toolbarColor;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Next visibility the blink timer will apply to the current-time label; flipped on every tick.
     */
    private boolean blinkVisible = false;
    private TextView titleView;
    /**
     * URL of the live stream whose last metadata fetch failed with code -3 or -1; isNewHtml
     * compares against it so that stream is not fetched again. Saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    private android.view.View trackInfoView;
    /**
     * The trackInfo fields hold the text shown by dialog 2; showTrackInfo fills them,
     * onPrepareDialog reads them, and they are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track info text, captured in onSaveInstanceState and reapplied after
     * the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is open; onPrepareDialog fills the views only when it is set, and the
     * dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * One Toast is created on first use and its text replaced on later calls.
     */
    private Toast toast = null;
    /**
     * Item whose info dialog 3 is fetching; cleared when a result is shown or the fetch is
     * cancelled, and saved as a Parcelable so it survives recreation.
     */
    AudioItem pendingTrack;
    /**
     * Last text passed to setTrackTitle; compared with the no_track string to decide whether the
     * title needs refreshing or blanking, and saved as "StatusText".
     */
    private String statusText;
    /**
     * Whether the resource arrays describe an expandable playlist; decides between loading a JSON
     * file and building the list directly, and whether onStop and onRestart save or reload.
     */
    private boolean playlistExpandable;
    /**
     * Running metadata task; cancelled when progress dialog 3 is cancelled and in onDestroy.
     */
    TrackInfoTask metadataTask;

    /**
     * Both buttons share one listener, which tells them apart by the which argument; a cancel by
     * back press goes to cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      android.content.DialogInterface.OnClickListener listener,
                                      android.content.DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Sets the track as the given sound type once storage writing is allowed. When the permission
     * is missing, either a rationale dialog or the system request follows and the work continues
     * in onRequestPermissionsResult, whose request code is the type; the track index waits in
     * pendingPermissionType. When it is granted the sound is set at once.
     */
    private void requestSetSound(int type, int trackIndex) {
        pendingPermissionCode = type;
        pendingPermissionType = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog clears the pending pair on negative, on any other button and on
            // cancel; only the positive button goes on to the system request.
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        switch (which) {
                            case android.content.DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionCode = -1;
                                pendingPermissionType = -1;
                                break;
                            }
                            case android.content.DialogInterface.BUTTON_POSITIVE: {
                                android.support.v4.app.ActivityCompat.requestPermissions(Audio492823.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionCode);
                                break;
                            }
                            default: {
                                pendingPermissionCode = -1;
                                pendingPermissionType = -1;
                                break;
                            }
                        }
                    }
                }, new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(android.content.DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionType = -1;
                    }
                });
            } else {
                // Request code equals the type so onRequestPermissionsResult can map 1, 2 or 3
                // back to the RingtoneManager constant; the pending pair is left set for that
                // callback.
                android.support.v4.app.ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other
            // type does nothing but still clears the pending pair.
            switch (type) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * in milliseconds; callers pass one day or 0. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.misadex.Audio492823.PlaylistManager.action.LOAD", null, this,
                Audio492823_PlaylistManager.class);
        intent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", "Audio492823_playlist.json");
        intent.putExtra("com.misadex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * SEQUENTIAL and unknown modes reset the drawable and use the inactive tint; SHUFFLE keeps the
     * current drawable and only switches to the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with
     * the active tint, and ALL_TRACKS the plain icon with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * True for any non-null URL other than the last one that failed; onPrepareDialog uses it to
     * skip a fresh fetch for a stream that failed before.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Result handler for a live stream's metadata: clears the running-task state, then on the
     * handler's thread replaces progress dialog 3 with track info dialog 2, built from the item
     * and the stream statistics.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        metadataTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog dismisses the progress dialog and discards it, so a later
                    // showDialog(3) builds a fresh one through onCreateDialog.
                    removeDialog(3);
                    String shoutcast;
                    // A null info, or the very object returned by StreamInfo.empty() (compared by
                    // reference), leaves only the item title and no statistics text.
                    if ((info == null) || (info == StreamInfo.empty())) {
                        shoutcast = "";
                        trackInfoTitle = item.title;
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty song title goes under the station title after a blank line,
                        // e.g. "Jazz FM", separator, separator, "Track A".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero online value picks the online status string, 0 the offline
                        // one.
                        String status = getString((info.online != 0) ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);

                        String listeners = getString(R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));

                        String peak = getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));

                        String max = getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));

                        String bitrate = getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));

                        // Five lines in a fixed order: status, current and unique listeners, peak,
                        // maximum and bitrate, joined with the platform line separator.
                        shoutcast = status + newLine + listeners + newLine + peak + newLine + max +
                                newLine + bitrate;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Streams carry no artist, album or year, so these are emptied, which makes
                    // onPrepareDialog hide those sections instead of showing values left from an
                    // earlier track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog because onPrepareDialog fills the views
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /** Shows a file's tags under the item's title; a null result shows the title alone. */
    void showTrackInfo(final AudioItem item, final TrackInfo tags) {
        // Clears the running-task state as the stream variant does; also reached with null tags
        // when an asset could not be opened, which leaves artist, album and year empty.
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    trackInfoTitle = item.title;
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    // File tracks have no stream statistics, so that section is hidden.
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, persists it and
     * shows message as a toast when it is non-empty; the options menu passes null, so no toast
     * appears there.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // When both references are the same instance it was already shuffled above, so the
            // service's list is shuffled only when it is a different object.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && ((playlist == null) || !servicePlaylist.isSameInstance(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // Stored under "PLAYLIST_MODE" in the shared preferences that getShuffleMode reads first,
        // so the choice outlives this playlist and activity.
        SharedPreferences sprefs = getPrefs();
        if (sprefs != null) {
            SharedPreferences.Editor editor = sprefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode for repeat: service first, then the activity's playlist, the
     * icon, the "REPEAT_MODE" preference and the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences sprefs = getPrefs();
        if (sprefs != null) {
            SharedPreferences.Editor editor = sprefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Runs each time the audio service binds: takes the service, refreshes the controls, adopts
     * the service's playlist when it matches, and performs any pending auto play.
     */
    private android.content.ServiceConnection audioConnection =
            new android.content.ServiceConnection() {
                @Override
                public final void onServiceConnected(android.content.ComponentName className,
                                               android.os.IBinder service) {
                    // The binder is cast to ServiceBinder and its serviceRef read with get(); the
                    // checks below allow for audioService being null.
                    audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                    serviceBound = true;
                    updatePlaybackUi();
                    // A service paused on this same playlist makes the current time blink, as the
                    // Paused broadcast would.
                    if ((audioService != null)
                            && isCurrentPlaylistPlaying()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    if ((playlist != null) && (audioService != null)) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // Worked out before any playlist is handed over: auto play happens only
                        // when the service is stopped, or paused on a different playlist, so a
                        // track already playing is never interrupted.
                        boolean autoPlay = audioService.isStopped()
                                || (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
                        // An empty service gets the activity's list with resume position 0 and
                        // auto resume off.
                        if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                            audioService.setPlaylist(playlist);
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                        } else {
                            // Same playlist: the activity and adapter switch to the service's
                            // instance so the shown current track and modes are the service's own.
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
                        // An explicit track from the intent wins over the plain pending auto play;
                        // both flags are reset even when autoPlay was false, so this happens at
                        // most once.
                        if (autoPlayTrack >= 0) {
                            if (autoPlay) {
                                playTrackAt(autoPlayTrack);
                            }
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        } else if (autoPlayPending) {
                            if (autoPlay) {
                                playTrackAt(0);
                            }
                            autoPlayPending = false;
                        }
                    }
                    // Icons are taken from the persisted preferences rather than from either
                    // playlist.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                }

                @Override
                public final void onServiceDisconnected(android.content.ComponentName className) {
                    serviceBound = false;
                }
            };

    /**
     * On connection the cache service is given its file names (switchTo, then load) before
     * CacheSyncTask reconciles its entries with the playlist.
     */
    private android.content.ServiceConnection cacheConnection =
            new android.content.ServiceConnection() {
                @Override
                public final void onServiceConnected(android.content.ComponentName className,
                                               android.os.IBinder service) {
                    cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                    cacheBound = true;
                    cacheService.switchTo("audio_cache.dat");
                    cacheService.load("Audio492823_cache.dat");
                    cacheTask = new CacheSyncTask();
                    // The task reads the playlist and both services through owner, so owner must
                    // be set before execute.
                    cacheTask.owner = Audio492823.this;
                    cacheTask.execute();
                }

                @Override
                public final void onServiceDisconnected(android.content.ComponentName className) {
                    cacheBound = false;
                    cacheListener = null;
                }
            };

    private android.widget.ImageButton playButton;

    private android.widget.ImageButton pauseButton;

    /**
     * Shows pause while playing and play otherwise; isPlaying counts only when the service holds
     * this playlist. The two buttons are looked up lazily and kept.
     */
    private void updatePlayButtons(boolean isPlaying) {
        isPlaying = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (android.widget.ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(android.view.View.GONE);
            } else {
                playButton.setVisibility(android.view.View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(android.view.View.VISIBLE);
            } else {
                pauseButton.setVisibility(android.view.View.GONE);
            }
        }
    }

    /**
     * False for a null service or a null or empty name; otherwise checks whether the path the
     * service gives for that name exists on disk.
     */
    private static boolean isCacheFileAvailable(AudioCacheService cacheService, String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // copies the current track and state of the service's playlist into the given playlist
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service already holds the activity's current instance, the index lookup
                // is skipped and only the player state is copied.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // A different playlist in the service returns early, so the service keeps its
                    // own list untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only while the item at it is still the
                    // service's current item; otherwise the current item is searched in the new
                    // list, by equality first and then by URL. Example: the service plays B at
                    // index 2 and the new list holds B at 4, so the current index becomes 4.
                    if ((index == -1)
                            || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or one out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist, which gives the service the new list
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Each tick toggles the current-time label between visible and invisible; started while
     * paused, and stopBlinking stops it and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(android.view.View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(android.view.View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * swatchColor -1 means no swatch: the active tint becomes the primary color of the toolbar
     * theme, or stays as it was if no such theme is set. The inactive tint is the theme's
     * secondary color derived from the active one, or equals it without a theme. Play, pause,
     * prev, next and the texts get the active tint; shuffle and repeat start inactive.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId == 0) {
                // leave color unchanged
            } else {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                activeTint = swatchColor;
            }
        } else {
            activeTint = swatchColor;
        }
        inactiveTint = activeTint;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeTint);
        }
        android.widget.ImageView controlView = (android.widget.ImageView) findViewById(R.id.play);
        if (controlView != null) {
            controlView.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        controlView = (android.widget.ImageView) findViewById(R.id.pause);
        if (controlView != null) {
            controlView.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        android.widget.TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        textView = (android.widget.TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        controlView = (android.widget.ImageView) findViewById(R.id.prev);
        if (controlView != null) {
            controlView.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        controlView = (android.widget.ImageView) findViewById(R.id.next);
        if (controlView != null) {
            controlView.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        controlView = (android.widget.ImageView) findViewById(R.id.indicator_shuffle);
        if (controlView != null) {
            controlView.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        controlView = (android.widget.ImageView) findViewById(R.id.indicator_repeat);
        if (controlView != null) {
            controlView.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }


        textView = (android.widget.TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    /**
     * Returns "audio_event", the lower-cased "Audio" plus a suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * localize appropriate string
     * @param type one of the supported sound types
     */
    private String getSoundTypeName(int type) {
        int stringId;
        // Only the three RingtoneManager type constants are accepted; any other value throws
        // IllegalArgumentException, so callers must pass one of them.
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(stringId);
    }

    /**
     * Checks run in order, each failing one showing a long toast and returning: external storage
     * mounted, a playlist, an item at a valid index, not a live stream, and a phone for ringtones.
     * Passing all starts SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type is refused without telephony; notification and alarm
                    // sounds still go ahead.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.misadex.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.misadex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.misadex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Before Android M the app may always write system settings; from M on it needs
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            result = android.provider.Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(android.content.Context.TELEPHONY_SERVICE);
        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Keeps the type and track index, then asks the user to grant write-settings access. The
     * positive button opens the system screen with request code 50, and onActivityResult resumes
     * the flow through requestSetSound; negative and cancel clear the pending pair.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionCode = type;
        pendingPermissionType = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        android.content.DialogInterface.OnClickListener clickListener =
                new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                switch (which) {
                    case android.content.DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionCode = -1;
                        pendingPermissionType = -1;
                        break;
                    }
                    case android.content.DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.misadex");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingPermissionCode = -1;
                        pendingPermissionType = -1;
                        break;
                    }
                }
            }
        };

        android.content.DialogInterface.OnCancelListener cancelListener =
                new android.content.DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(android.content.DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionType = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * The label is looked up lazily and cached; the blinker and stopBlinking use the same cached
     * view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * updates the playlist and starts the service if a track is defined for position
     * @param position the index into the playlist
     */
    private void playTrackAt(int position) {
        // Index and item both come from position: the playlist's current index is set and the
        // adapter supplies the item. Without an item or a connected service nothing is sent.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                // The service is given this playlist with resume position 0 and auto resume off,
                // then sent its play action with the index in TRACK_INDEX.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);
                Intent startIntent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.misadex.extra.TRACK_INDEX", position);
                startService(startIntent);
                // Dropping the cached title view makes updatePlaybackUi treat the title as missing
                // and fetch the new now-playing text from the service.
                titleView = null;
                // When not bound a new bind is made and onServiceConnected refreshes the UI; when
                // bound the UI is refreshed now.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(startIntent, audioConnection, android.content.Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Records the text in statusText even when the view cannot be found, so the saved state and
     * the no_track comparisons still see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Builds an empty named playlist with the persisted modes, registers it with
     * setLoadedPlaylist, and asks the manager service to expand it from the four resource arrays
     * and save it to the JSON file. The result comes back as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING, and both stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.misadex.Audio492823.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio492823_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio492823/playlist_926935_700909_492823";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name is the id here as in the resource-built playlist in onCreate.
        builder.id = getClass().getName();
        Audio492823_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.misadex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492823_track_files);
        intent.putExtra("com.misadex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492823_track_titles);
        intent.putExtra("com.misadex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio492823_track_descriptions);
        intent.putExtra("com.misadex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492823_track_types);

        intent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", "Audio492823_playlist.json");
        intent.putExtra("com.misadex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter the first time and swaps its playlist after that. It then scrolls to the
     * row saved as "listIndex" in the activity's own preferences and runs a pending auto play if
     * the service is connected.
     */
    void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter = null;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio492823);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        android.content.SharedPreferences preferences = getPreferences(android.content.Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            boolean isStopped = false;
            // The same auto play rule as on connection: play only if the service is stopped, or
            // paused on another playlist; either flag is cleared once checked.
            if (autoPlayTrack >= 0) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                isStopped = audioService.isStopped();
                if (isStopped || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                isStopped = audioService.isStopped();
                if (isStopped || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Shared preferences named "com.misadex.AudioActivity" hold the shuffle and repeat modes; list
     * position and player state go to the activity's own getPreferences store instead.
     */
    private android.content.SharedPreferences getPrefs() {
        return
                this.getSharedPreferences("com.misadex.AudioActivity", android.content.Context.MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF. valueOf either returns a mode or throws on an unknown name,
     * so the playlist and service fallbacks are reached only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sprefs = getPrefs();
        if (sprefs != null) {
            String name =
                    sprefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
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
     * Same as getRepeatMode for shuffle, defaulting to SEQUENTIAL under the "PLAYLIST_MODE" key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sprefs = getPrefs();
        if (sprefs != null) {
            String name =
                    sprefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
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
     * Saves the first fully visible row, with -1 (no such row) stored as 0, plus the playlist's
     * player state and current index; nothing is saved before the layout manager exists.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(android.content.Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Builds "title (credits)" from whichever of album artist, track artist and composer are
     * non-empty, comma-separated in that order, and appends the URL for remote items. Example:
     * title "Song", album artist "A", composer "C" gives "Song (A, C)". Without a title only the
     * URL is used, and the result is formatted with the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackName = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String albumArtist = item.albumArtist;
                String trackArtist = item.trackArtist;
                String composer = item.composer;
                boolean hasAlbumArtist = (albumArtist != null) && (albumArtist.length() > 0);
                boolean hasTrackArtist = (trackArtist != null) && (trackArtist.length() > 0);
                boolean hasComposer = (composer != null) && (composer.length() > 0);
                if (hasAlbumArtist || hasTrackArtist || hasComposer) {
                    trackName = title + " (";
                    if (hasAlbumArtist) {
                        trackName = trackName + albumArtist;
                        if (hasTrackArtist) {
                            trackName = trackName + ", " + trackArtist;
                        }
                        if (hasComposer) {
                            trackName = trackName + ", " + composer;
                        }
                    } else if (hasTrackArtist) {
                        trackName = trackName + trackArtist;
                        if (hasComposer) {
                            trackName = trackName + ", " + composer;
                        }
                    } else { // hasComposer
                        trackName = trackName + composer;
                    }
                    trackName = trackName + ")";
                } else {
                    trackName = title;
                }
                if (item.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName = trackName + " ";
                    }
                    trackName = trackName + item.url;
                }
            } else {
                String url = item.url;
                if ((url != null) && (url.length() > 0)) {
                    trackName = item.url;
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * True whenever the connected service holds the same playlist, whether it is playing, paused
     * or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Swaps the refresh item's view for the progress layout; before the menu exists the request is
     * kept in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clearing the action view restores the plain refresh icon.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Re-reads the seek bar each call. When the service holds this playlist, the bar, times and
     * title follow the service and the 1-second updater starts if playing; otherwise the controls
     * reset to the no_track state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int itemDuration = audioService.getDuration();
                    seekBar.setMax(itemDuration);
                    // The title is replaced only when there is no view yet, no recorded text, or
                    // the no_track placeholder, so an error message set from a broadcast is left
                    // alone.
                    if ((titleView == null)
                            || (statusText == null) || statusText.equals(getString((R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    String positionText = "0:00";
                    // A position of -1 shows "0:00" with the bar at 0; a valid position in
                    // milliseconds is formatted by TimeFormatter. The total time uses the same -1
                    // rule.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        positionText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(positionText);
                    String totalDuration = "0:00";
                    if (itemDuration != -1) {
                        totalDuration = TimeFormatter.format(itemDuration);
                    }
                    setTotalTimeText(totalDuration);
                    if (audioService.isPlaying()) {
                        // Starts the progressUpdater loop, which reposts itself every 1000 ms
                        // while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new android.widget.SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; setProgress calls from the updater and
                        // broadcasts arrive with fromUser false, so they never feed back into
                        // seekTo.
                        if (fromUser && (audioService != null)) {
                            // If the service has moved to another playlist since the listener was
                            // installed, only the time label follows the drag.
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                // With no playback on this list a blink left over from a pause is stopped.
                stopBlinking();

                android.support.v7.widget.RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Refreshes the bar and current time once a second; it stops rescheduling when the service is
     * no longer playing, or stops at once when seekBar is null after onStop.
     */
    private Runnable progressUpdater =
        new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int currentPosition = audioService.getPosition();
                        String positionText = "0:00";
                        if (currentPosition != -1) {
                            seekBar.setProgress(currentPosition);
                            positionText = TimeFormatter.format(currentPosition);
                        } else {
                            seekBar.setProgress(currentPosition);
                        }
                        setCurrentTimeText(positionText);
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };

    /**
     * The playlist is placed in the manager's static slot before the save intent is sent; the
     * PLAYLIST_SAVED broadcast is ignored.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.misadex.Audio492823.PlaylistManager.action.SAVE", null, this,
                Audio492823_PlaylistManager.class);
        saveIntent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", "Audio492823_playlist.json");
        Audio492823_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stopping the timer alone could leave the label hidden mid-blink, so it is made visible
     * again.
     */
    void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void applyPlaylistIconsAndRepeat() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /***************** audio service Receiver *******************/
    public class AudioServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored while the service holds another playlist, so playback
            // started from elsewhere does not move this screen's controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.misadex.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.misadex.extra.STATE");
                int playerType = intent.getIntExtra("com.misadex.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing already shows the pause button and resets the position to 0:00
                    // while the title switches to the new track.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows play and starts the blinking current time.
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    // Stopped resets the bar and time; a real title is blanked, while the no_track
                    // placeholder is kept.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlinking();

                        if ((statusText != null)
                                && !statusText.equals(getString((R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                default: {
                        break;
                    }
                }
                // Every state change redraws all rows so each row's play state follows the
                // service.
                android.support.v7.widget.RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.misadex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position extra defaults to 0 when absent.
                    int seekPosition = intent.getIntExtra("com.misadex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.misadex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.misadex.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped and the title is not
                // no_track, the text is blanked, matching the Stopped case above.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.misadex.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.misadex.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.misadex.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /***************** AudioCacheService Receiver *******************/
    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            // cache broadcasts need no handling here
        }
    }

    /***************** SetRingtone Receiver *******************/
    public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            // Both ringtone results are received and ignored; the receiver is registered in
            // onStart with these two actions.
            final String action = intent.getAction();
            if ("com.misadex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.misadex.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    /***************** Playlist Manager Receiver *******************/
    /**
     * handles status change from the Playlist Manager
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            final String action = intent.getAction();
            if ("com.misadex.Audio492823.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the same list as the old activity playlist.
                boolean wasPlaying =
                        (audioService != null)
                                && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                // Persisted modes override those stored in the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio492823_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Merging copies the service's current track and state into the new list
                    // before the adapter shows it.
                    mergeServicePlaylist(playlist);
                    refreshAdapter();
                    applyPlaylistIconsAndRepeat();
                    // The loaded list is handed back to the manager and saved again.
                    savePlaylist();
                    // The service takes the new instance so both refer to one playlist object.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlaybackUi();
                    if ((audioService != null)
                            && isCurrentPlaylistPlaying()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.misadex.Audio492823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file to load, so the playlist is expanded from the resource arrays.
                expandPlaylist();

            } else if ("com.misadex.Audio492823.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without saving again or refreshing the controls; the
                // spinner stops even when no playlist was delivered.
                boolean wasPlaying = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio492823_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshAdapter();
                    applyPlaylistIconsAndRepeat();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.misadex.Audio492823.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do

            } else if ("com.misadex.Audio492823.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText shadows the field, which is left unchanged here.
                String statusText =
                        intent.getStringExtra("com.misadex.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // An unknown status name makes valueOf throw. ERROR_EXPANDING stops the
                    // spinner and falls through to the break; load and save errors change nothing.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                        default: {
                        }
                    }
                }
            }
        }
    }

    /**
     * The item was clicked.  Switch to the appropriate item on the player service
     * @param position item position
     */
    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        String eventName = getAnalyticsEventName();
        String activityName = getActivityTitleForAnalytics();
    }

    /**
     * from PlaylistAdapter.ContextMenuListener interface
     * @param menu the context menu
     * @param position the position
     */
    @Override
    public void onCreateTrackContextMenu(android.view.ContextMenu menu, int position) {
        // The group id carries the action and the item id the row position; onContextItemSelected
        // reads both back. Groups 1, 2 and 3 equal the sound types given to requestSetSound.
        // Invalid positions get no menu entries at all.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                // The ringtone entry appears only on devices with telephony, matching the check in
                // setAsSound.
                if (hasPhoneService()) {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio492823_activity_title);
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
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static AndromoActivity.ParentChecker navChecker = new AndromoActivity.ParentChecker();
    @Override
    protected boolean isParentReachable() {
        // navChecker is static, so every instance of this activity shares one checker.
        return navChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Returning from the write-settings screen: if access was granted and a sound request
            // is still pending, the flow continues through requestSetSound, which next checks the
            // storage permission; otherwise the pending pair is cleared.
            case 50: {
                if (canWriteSettings()) {
                    if ((pendingPermissionCode != -1) && (pendingPermissionType != -1)) {
                        requestSetSound(pendingPermissionCode, pendingPermissionType);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingPermissionType = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        // Every result, handled here or not, also reaches the superclass.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    // Play hands the activity's playlist to the service and sends the play action
                    // for its current index, or 0 without a playlist, with player type 0.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;

                        Intent playIntent =
                                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int index = 0;
                        if (playlist != null) {
                            index = playlist.getCurrentIndex();
                        }
                        playIntent.putExtra("com.misadex.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.misadex.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
               }
                case R.id.stop: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case R.id.prev: {
                    // While the service holds this list, prev and next are sent to the service;
                    // otherwise only the local playlist's current index moves and the rows redraw,
                    // and without a playlist a toast appears.
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        android.support.v7.widget.RecyclerView.Adapter<?> adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        android.support.v7.widget.RecyclerView.Adapter<?> adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the current mode
                    // from preferences.
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = getRepeatMode();
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
                    // its toast.
                    switch (mode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = true;
        // The item id is the row position set when the menu was built; -1 marks an item not added
        // by that code and goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                // Track info records the item and opens progress dialog 3; onPrepareDialog for
                // that dialog starts the fetch.
                case 6: { // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                }
                case 3: { // alarm sound
                    if (alarmMenuEnabled) {
                        // Write-settings access is checked first; requestSetSound then checks the
                        // storage permission.
                        if (canWriteSettings()) {
                            requestSetSound(3, position);
                        } else {
                            requestWriteSettingsPermission(3,
                                    position);
                        }
                    }
                    handled = true;
                    break;
                }
                case 2: { // notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(2, position);
                        } else {
                            requestWriteSettingsPermission(2,
                                    position);
                        }
                    }
                    handled = true;
                    break;
                }

                // Shares the row's now-playing text; a missing playlist or item shows a toast and
                // sends nothing, and an empty text falls back to the app name.
                case 4: { // share
                    Intent shareIntent = null;
                    if (shareMenuEnabled) {
                        String shareText = null;
                        if (playlist == null) {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        } else {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem == null) {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                shareText = buildNowPlayingText(audioItem);
                            }
                        }
                        if (shareText != null) {
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, fallbackNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    handled = true;
                    break;
                }
                case 1: { // ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(1, position);
                        } else {
                            requestWriteSettingsPermission(1,
                                    position);
                        }
                    }
                    handled = true;
                    break;
                }
                // Download then play applies only to downloadable, non-live items. The play intent
                // for AudioService carries the index, player type, playlist id, manager action
                // prefix, title and a PendingIntent that reloads the playlist JSON.
                case 11: { // download, then play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // play after download
                            int notificationId = IdGenerator.nextId();

                            // build an Intent that will be used to start AudioService after the
                            // download is finished
                            Playlist servicePlaylist = playlist;
                            String title = audioItem.title;
                            // Fresh IdGenerator ids as request codes keep each PendingIntent
                            // distinct, since PendingIntents that differ only in extras are
                            // treated as the same.
                            Intent playIntent =
                                    new Intent("com.misadex.audio.action.PLAY", null, this,
                                            AudioService.class);
                            playIntent.putExtra("com.misadex.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.misadex.extra.PLAYER_TYPE", 0);
                            if (servicePlaylist != null) {
                                playIntent.putExtra("com.misadex.extra.PLAYLIST_ID",
                                        servicePlaylist.id);
                            }
                            playIntent.putExtra("com.misadex.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio492823_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.misadex.extra.TITLE", title);
                            }
                            Intent loadIntent =
                                Audio492823_PlaylistManager.buildLoadIntent(this,
                                        "Audio492823_playlist.json");
                            playIntent.putExtra("com.misadex.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                            // wrap the play Intent in a PendingIntent for the AudioCacheService
                            PendingIntent pendingIntent =
                                    PendingIntent.getService(this, notificationId,
                                            playIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound, the download is asked for
                                // directly; otherwise a DOWNLOAD intent with AUTOPLAY true and the
                                // same PendingIntent starts the service.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url,
                                            false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent =
                                            new Intent("com.misadex.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    cacheIntent.putExtra("com.misadex.extra.FROM_URI",
                                            audioItem.url);
                                    cacheIntent.putExtra("com.misadex.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.misadex.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Download only follows the same eligibility rule, using downloadQuietly or a
                // DOWNLOAD intent with AUTOPLAY false.
                case 12: { // download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadQuietly(audioItem.url);
                            } else {
                                Intent cacheIntent =
                                        new Intent("com.misadex.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent.putExtra("com.misadex.extra.FROM_URI",
                                        audioItem.url);
                                cacheIntent.putExtra("com.misadex.extra.AUTOPLAY",
                                        false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Cancel works only while the cache service is bound; there is no intent fallback
                // here.
                case 13: { // cancel download
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    handled = true;
                    break;
                }
                case 14:
                case 15: { // play
                    playTrackAt(position);
                    String eventName = getAnalyticsEventName();
                    String activityName = getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
                // Pause is sent only when the row is the current track of the playlist the service
                // holds. handled starts true, so true is returned even when nothing is sent.
                case 16: { // pause
                    if ((audioService != null)
                            && ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        if (!playlist.isCurrentIndex(position)) {
                            // not playing the selected item
                        } else {
                            // playing the selected item
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass()));
                            handled = true;
                        }
                    }
                    break;
                }
                // Stop follows the same rule as pause, sending the stop action instead.
                case 17: { // stop
                    if ((audioService != null)
                            && ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        if (!playlist.isCurrentIndex(position)) {
                            // not playing the selected item
                        } else {
                            // playing the selected item
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            handled = true;
                        }
                    }
                    break;
                }
                // Seeks the service to 0 only for the current track of this playlist, resets the
                // cached progress for the row's URL whenever the cache is bound, and redraws if
                // either happened.
                case 18: { // seek to beginning
                    if ((audioService != null) && (playlist != null)) {
                        boolean currentTrackIsPlaying =
                                playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(position);
                        if (currentTrackIsPlaying) {
                            // playing the selected item
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                        }
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUrl(position), 0);
                        }
                        if (currentTrackIsPlaying
                                || cacheService != null) {
                            android.support.v7.widget.RecyclerView.Adapter<?> adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Delete uses the bound cache service or, without it, a DELETE intent with the
                // item's URL.
                case 19: { // delete downloaded file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent cacheIntent = new Intent("com.misadex.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.misadex.extra.FROM_URI", audioItem.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        return handled;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean trackInfoPending = false;
        // The superclass runs first, before any view is looked up.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio492823_activity_title);

        android.view.ViewStub controls = (android.view.ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) lets the inflated root keep the id from its own
            // layout.
            controls.setInflatedId(-1);
            View view = controls.inflate();
            if (view == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (android.widget.ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        android.widget.ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (android.support.v7.widget.RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once; later recreations reuse the value if the instance field is already set.
        if (fallbackNameId == -1) {
            fallbackNameId = AppUtils.getAppNameId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A pending track means an info fetch was under way, which also counts as track info
            // pending.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                trackInfoPending = true;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean isAutoPlay = false;
        if (intent != null) {
            autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);
            isAutoPlay =
                    intent.getBooleanExtra("fromNotification", false);
        }
        // A plain fresh launch auto plays track 0; a restored instance or a launch with
        // "fromNotification" does not.
        autoPlayPending = (savedInstanceState == null) && !isAutoPlay;
        // While the manager is already loading or expanding, no new request is sent; the broadcast
        // that request sends will deliver the playlist.
        if (Audio492823_PlaylistManager.isLoadingOrExpanding(this)) {

            // loading or expanding is in progress
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio492823_track_types,
                        R.array.Audio492823_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio492823_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            // neither is in progress - load and start it up
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio492823_track_types,
                    R.array.Audio492823_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is 24 hours; 0 is passed instead when a track info dialog was open
                // or being fetched.
                long maxAgeMillis = 86400000;
                if (showingTrackInfo || trackInfoPending) {
                    maxAgeMillis = 0;
                }
                loadPlaylistFile(maxAgeMillis);
            } else {
                // Non-expandable playlists are built straight from the four resource arrays with
                // the persisted modes and shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio492823/playlist_926935_700909_492823";
                Playlist.Builder resourceBuilder = builder.addTracks(this,
                        R.array.Audio492823_track_files,
                        R.array.Audio492823_track_titles,
                        R.array.Audio492823_track_descriptions,
                        R.array.Audio492823_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));

        android.view.WindowManager windowManager =
                (android.view.WindowManager) getSystemService(android.content.Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 means no swatch yet; onToolbarSwatchReady applies the colors again later.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach the text and scroll views; OK and cancel both clear
            // showingTrackInfo.
            case 2: {
                android.view.LayoutInflater factory = android.view.LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(android.content.DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(final DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });
                dialog = builder.create();
               break;
            }
            // Dialog 3 is an indeterminate progress dialog; cancelling it cancels the running
            // metadata task and removes the dialog, and does nothing once the task has been
            // cleared.
            case 3: {
                android.app.ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog
                        .setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(android.content.DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask
                                    .cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        android.view.MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the share item is always shown as an action with the share icon;
        // otherwise it is removed.
        if (shareOptionEnabled) {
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

        // The refresh item is kept only for expandable playlists; a spinner requested earlier
        // starts now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this,
                (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any running metadata fetch and drops the references to the pending track and the
        // service before the activity goes away.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding, so refreshAdapter can scroll back
                // to it.
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // The repeat items need a playlist; without one they fall through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            // The shuffle items set the mode and leave handled false, so the superclass also
            // receives them.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.share: {
                String text = "";
                // With a current service track, the text is listening_to plus the service's
                // now-playing text (skipped when empty or no_track), followed by the URL of a
                // remote item. Otherwise the playlist's current item is used, and an empty result
                // falls back to the app name.
                if ((audioService != null) && audioService.hasTrack()) {
                    final String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null) {
                        if ((nowPlayingText.length() > 0)
                                && !nowPlayingText.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlayingText);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + audioItem.url;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppUtils.getAppName(this, fallbackNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving in onPause records the list position even if the activity is killed afterwards.
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each optional section (artist, album, year, statistics, description) is shown
                // with its heading and divider when its text is non-empty, and all three are
                // hidden otherwise; an empty title shows track_has_no_title.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (textView != null) {
                        if ((trackInfoTitle != null)
                                && (trackInfoTitle.length() > 0)) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    android.view.View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    android.view.View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }


                    android.view.View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    android.view.View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    android.view.View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    android.view.View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    android.view.View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    android.view.View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    android.view.View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    android.view.View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final android.widget.ScrollView scrollView = (android.widget.ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the text is laid out;
                                // scrolling before layout would have no height to move through.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                // The pending track is copied into a final local so the callbacks below capture
                // it.
                final AudioItem prepareTrack = pendingTrack;
                if (prepareTrack != null) {
                    // Live streams fetch metadata from their URL unless the last fetch of that URL
                    // failed, in which case the info is shown with StreamInfo.empty() at once.
                    if (prepareTrack.type.isLiveStream()) { // get stream metadata
                        if (isNewHtml(prepareTrack.url)) {
                            pendingTrack = prepareTrack;
                            UrlMetadataTask.ResultListener listener = new UrlMetadataTask.ResultListener() {
                                @Override
                                public void onResult(StreamInfo info) {
                                    showTrackInfo(prepareTrack, info);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // Codes -3 and -1 record the URL as failed; other error codes
                                    // leave it eligible for another fetch. On any error the
                                    // progress dialog stays until cancelled.
                                    if ((code == -3) || (code == -1)) {
                                        lastBadHtml = prepareTrack.url;
                                    }
                                }
                            };
                            UrlMetadataTask urlTask = new UrlMetadataTask(listener);
                            metadataTask = urlTask;
                            urlTask.execute(new String[]{prepareTrack.url});
                        } else {
                            showTrackInfo(prepareTrack, StreamInfo.empty());
                        }
                    } else { // is a file track
                        pendingTrack = prepareTrack;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(prepareTrack, info);
                            }
                        };
                        // File tracks use AssetInfoTask for assets and StreamInfoTask for anything
                        // else; both report through the same callback to showTrackInfo.
                        if (prepareTrack.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            metadataTask = assetTask;
                            try {
                                String pathItem = prepareTrack.url;
                                String path = playlist != null ? playlist.folder : null;
                                String file = pathItem;
                                // The asset path joins a non-empty playlist folder and the item
                                // URL, e.g. "music" and "a.mp3" give "music/a.mp3".
                                if ((path != null) && !"".equals(path)) {
                                    file = path + "/" + pathItem;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
                            } catch (IOException ex) {
                                // If the asset cannot be opened, the info dialog is still shown,
                                // with no tags.
                                ex.printStackTrace();
                                metadataTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(prepareTrack, (TrackInfo) null);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask urlTask = new StreamInfoTask(listener);
                            metadataTask = urlTask;
                            urlTask.execute(new String[]{prepareTrack.url});
                        }
                    }
                } else {
                    // With no pending track there is nothing to fetch, so the progress dialog is
                    // removed again.
                    if (handler != null) {
                        handler
                                .post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the persisted shuffle and repeat modes each time
        // the menu is prepared.
        android.view.MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            android.view.SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int menuItemId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            android.view.SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int menuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types from requestSetSound; a grant sets the
        // sound for the index held in pendingPermissionType, and a denial does nothing.
        switch (requestCode) {
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode,
                        permissions,
                        grantResults);
            }
        }
        // The pending pair is cleared after every result, including codes passed to the
        // superclass.
        pendingPermissionCode = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, a manager status of EXPANDED expands again and SAVED reloads
        // the file; any other status leaves the playlist as it is.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio492823_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylistFile(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set here and cleared in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // All keys written here are the ones onCreate reads back.
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            android.view.View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // The audio service is bound with the START action only when neither bound nor a bind is
        // already in flight; playTrackAt may have begun one.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent =
                    new Intent("com.misadex.audio.action.START", null,
                            this, AudioService.class);
            intent.putExtra("com.misadex.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, android.content.Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        bindService(new Intent("com.misadex.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, android.content.Context.BIND_AUTO_CREATE);
        // Each receiver is created and registered only when null, and onStop unregisters it and
        // sets it back to null.
        if (audioServiceReceiver == null) {
            android.content.IntentFilter filter =
                    new android.content.IntentFilter("com.misadex.broadcast.STATE_CHANGED");
            filter.addAction("com.misadex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.misadex.broadcast.POSITION_CHANGED");
            filter.addAction("com.misadex.broadcast.TRACK_CHANGED");
            filter.addAction("com.misadex.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            android.content.IntentFilter filter2 =
                    new android.content.IntentFilter("com.misadex.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.misadex.SetRingtoneService.ERROR");
            filter2.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter2);
            }
        }
        if (playlistReceiver == null) {
            android.content.IntentFilter filter2 =
                    new android.content.IntentFilter(
                            "com.misadex.Audio492823.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter2.addAction("com.misadex.Audio492823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter2.addAction("com.misadex.Audio492823.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter2.addAction("com.misadex.Audio492823.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter2.addAction("com.misadex.Audio492823.PlaylistManager.broadcast.ERROR");
            filter2.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter2);
            }
        }
        // Before the service connects this shows the disabled no_track state; onServiceConnected
        // refreshes it again.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio492823_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds when bound or when a bind was requested, so a connection still in flight is
        // released too.
        if (serviceBound || serviceStarted) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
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
        // Dropping the cached views stops the progressUpdater loop and makes the next start look
        // them up again.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchId, int titleId) {
        // A swatch of -1 leaves the controls' background alone; titleId then becomes the tint
        // color, with -1 meaning the theme color.
        if (swatchId != -1) {
            toolbarColor = swatchId;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleId);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles each playlist track's cache entry with the files on disk and with the service's
     * playback state on a worker thread, then redraws the list on the main thread if any entry
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; the background work reads the playlist and
         * both services through it.
         */
        Audio492823 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            AudioCacheService ownerCache = owner.cacheService;
            boolean updateNeeded = false;
            if ((ownerPlaylist != null) && (ownerCache != null)) {

                // check for connectivity and WiFi

                boolean wifiConnected = NetworkChecker.isWifiConnected();

                // With the audio service, download state and play state are both synced; without
                // it only the downloaded-file state is checked.
                if (owner.audioService != null) {
                    boolean isCurrentPlaylistPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem serviceTrack;
                    if (isCurrentPlaylistPlaying) {
                        serviceTrack = owner.audioService.getCurrentItem();
                    } else {
                        // When the service holds another playlist, each track is compared with
                        // AudioItem.empty(), so no row counts as the current song.
                        serviceTrack = AudioItem.empty();
                    }

                    int size = owner.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uriText = item.url;
                            boolean isCurrentSong = item.isSameAs(serviceTrack);

                            // sync download status

                            if (ownerCache.contains(uriText)) {
                                CacheItem cacheItem = ownerCache.getCacheItem(uriText);
                                // An entry marked available is downgraded when its cache file no
                                // longer exists.
                                if (cacheItem.available) {
                                    if (!isCacheFileAvailable(ownerCache, cacheItem.fileName)) {
                                        ownerCache.setAvailable(uriText, false);
                                        updateNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCacheFileAvailable(ownerCache, cacheItem.fileName)) {
                                        ownerCache.setAvailable(uriText, true);
                                    } else {
                                        ownerCache.setState(uriText, CacheItem.CacheState.NONE);
                                    }
                                    updateNeeded = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads are restarted only on Wi-Fi, and only for
                                // downloadable, non-live items.
                                if (wifiConnected
                                        && (state == CacheItem.CacheState.QUEUED)) {

                                    // restart queued downloads

                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        ownerCache.downloadQuietly(item.url);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING)
                                            || (state == CacheItem.CacheState.STREAMING))
                                        && (!isCurrentPlaylistPlaying
                                        || !isCurrentSong)) {
                                    ownerCache.setState(uriText, CacheItem.CacheState.STOPPED);
                                    updateNeeded = true;
                                }
                            }

                            // sync play/pause status to current track

                            if (isCurrentPlaylistPlaying && isCurrentSong) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        ownerCache.setState(uriText, CacheItem.CacheState.STREAMING);
                                    } else {
                                        ownerCache.setState(uriText, CacheItem.CacheState.PLAYING);
                                    }
                                    updateNeeded = true;
                                } else if (owner.audioService.isPaused()) {
                                    ownerCache.setState(uriText, CacheItem.CacheState.PAUSED);
                                    updateNeeded = true;
                                }
                           }
                        }
                    }
                } else { // sync downloaded or not only

                    int size = owner.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uriText = item.url;

                            // sync download status

                            if (ownerCache.contains(uriText)) {
                                CacheItem cacheItem = ownerCache.getCacheItem(uriText);
                                if (cacheItem.available) {
                                    boolean isFileAvailable =
                                            isCacheFileAvailable(ownerCache, cacheItem.fileName);

                                    if (isFileAvailable) {
                                        // don't mess with existing file
                                    } else {
                                        ownerCache.setAvailable(uriText, false);
                                        updateNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isFileAvailable =
                                            isCacheFileAvailable(ownerCache, cacheItem.fileName);
                                    if (isFileAvailable) {
                                        ownerCache.setAvailable(uriText, true);
                                    } else {
                                        ownerCache.setState(uriText, CacheItem.CacheState.NONE);
                                    }
                                    updateNeeded = true;
                                }
                             }
                        }
                    }
                }
            }
            return new Boolean(updateNeeded);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateNeeded = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && updateNeeded) {
                if (owner.recyclerView != null) {
                    android.support.v7.widget.RecyclerView.Adapter<?> adapter =
                            owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Created on each cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
}
