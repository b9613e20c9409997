/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound AudioService by starting it with action Intents while reading its state directly.
 * Local broadcasts from the audio service and from the playlist manager service reach inner
 * receivers, which are registered in onStart and removed in onStop; they update the seek bar,
 * title, time labels, play/pause buttons and list rows. A second bound cache service is reconciled
 * with the playlist by a background CacheSyncTask each time it connects. Long-pressing a row can
 * set the track as ringtone, notification or alarm sound (after settings and storage permissions),
 * share it, show its metadata, or manage its download. Shuffle and repeat choices are stored in
 * shared preferences and applied to both the activity's playlist and the service's playlist.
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

public class Audio492832 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean enabled = true;
  /**
   * Shared checker that isParentReachable consults to decide whether the parent screen can be
   * navigated to.
   */
  private static AndromoActivity.ParentChecker reachability = new AndromoActivity.ParentChecker();

  /**
   * Background color for the music controls bar, taken from the toolbar swatch when one is
   * delivered.
   */
  private int toolbarColor;
  /**
   * Last text written to the track title, kept even while the view is not found; compared with the
   * no_track string to decide whether the title may be overwritten, and saved across recreation.
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  private CacheSyncTask cacheTask;

  /**
   * Metadata task currently running for the info dialog; cancelled when the progress dialog is
   * cancelled or the activity is destroyed.
   */
  TrackInfoTask pendingTask;
  /**
   * Item whose info was requested; set before showDialog(DIALOG_GETTING_TRACK_INFO) so
   * onPrepareDialog knows what to fetch, and parcelled into the saved state so the fetch restarts
   * after recreation.
   */
  AudioItem pendingItem;
  /**
   * URL of the last live stream whose metadata fetch reported error code -3 or -1; isNewMetadata
   * returns false for it, so later requests show the title alone instead of fetching again.
   * Written from the fetch listener's onError.
   */
  volatile String lastBadHtml;
  
  private View trackInfoView;
  /**
   * Contents of the track info dialog, filled by showTrackInfo, written into the dialog's views by
   * onPrepareDialog and saved and restored with the instance state.
   */
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
  int trackInfoScrollY;
  /**
   * True from the moment the info dialog is requested until its OK button or cancel clears it;
   * onPrepareDialog fills the views only while it is set.
   */
  boolean showingTrackInfo;
  private boolean configChanging;
  /**
   * Set on a fresh launch that did not come from a notification; consumed once both the playlist
   * and the service are ready, when track 0 is started if the service is stopped or paused on
   * another list.
   */
  private boolean autoPlayPending;
  private boolean playlistExpandable;
  /**
   * Whether the refresh menu item stays in the options menu; true only when the playlist can be
   * expanded from resources.
   */
  private boolean needRefreshAction;
  /**
   * Means "start the refresh spinner once the menu item exists"; saved under
   * StartProgressWhenActionReady so the spinner returns after recreation.
   */
  private boolean refreshAnimating;
  private MenuItem refreshMenuItem;
  /**
   * Pending sound request: 1 ringtone, 2 notification, 3 alarm, -1 none. It and pendingRequestArg
   * (the playlist position) carry the request across the permission dialogs and system settings
   * screen.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestArg = -1;
  
  private PlayerType playerType = PlayerType.STREAM;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private ImageButton playButton, pauseButton;
  private Playlist playlist;
  private Toast toast = null;
  /**
   * Placeholder tints until applyThemeColors, called at the end of onCreate, derives the real
   * primary and secondary colors.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  
  /**
   * serviceBinding marks a bind request that has not yet connected; together with serviceBound it
   * keeps onStart from binding twice, and onStop unbinds if either is set.
   */
  private boolean serviceBound = false, serviceBinding = false;
  private boolean showShareAction = true;
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Phase of the blinking current-time label while paused; flipped on each blink tick.
   */
  private boolean blinkVisible = false;
  private CacheBinding cacheBinding;
  private SeekBar seekBar;
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * String resource id of the app name, used when a share message would otherwise be empty; -1
   * until onCreate looks it up.
   */
  int fallbackTitleId = -1;
  
  /**
   * Created while the activity is constructed, so it posts to the main thread; task callbacks use
   * it to touch dialogs and views.
   */
  private final Handler handler = new Handler();
  /**
   * Track to start automatically, read from the launching Intent's AutoPlayTrack extra; -1 means
   * none, and it is reset to -1 once used.
   */
  private int autoPlayTrack = -1;
  
  private int lastRotation = -1;
    
  /**
   * Mirrors audio service broadcasts into the player controls; registered with the
   * LocalBroadcastManager in onStart for state, position, now-playing text, track and error
   * actions.
   */
  public class AudioServiceReceiver extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(android.content.Context context, Intent intent) {
      final String action = intent.getAction();
      // Broadcasts are ignored unless the service holds this activity's playlist, so playback
      // started from another playlist does not drive this screen's controls.
      if (!isCurrentPlaylistPlaying())
        return;
      if ("com.misadex.broadcast.STATE_CHANGED".equals(action)) {
        final String stateName = intent.getStringExtra("com.misadex.extra.STATE");
        intent.getIntExtra("com.misadex.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws for a missing or unknown state name, so the service must always send
        // one of the PlaybackState names.
        final AudioService.PlaybackState state =  AudioService.PlaybackState.valueOf(stateName);
        switch(state) {
          // Preparing shows the pause button at once and resets the position to 0:00 before the
          // service reports real progress.
          case Preparing: {
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            resetBlink();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTime("0:00");
          } break;
          case Playing:
            refreshPlayerUi();
            updatePlayPauseButtons(true);
            resetBlink();
            break;
          // Paused keeps the position but starts the blink timer so the frozen time label flashes;
          // Playing and Stopped call resetBlink to end it.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkRunner != null)
              blinkRunner.start();
            break;
          case Stopped: {
            // onStop nulls seekBar, so it is looked up again here before being reset.
            if (seekBar == null)
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            resetBlink();
            // The title is cleared after a stop only when it does not already show the no_track
            // text, so that placeholder survives.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
          } break;
          default:
            break;
        }
        // Each state change redraws every row because rows show per-track playing state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.misadex.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // Position arrives in the same unit the seek bar's max was set from (the service
          // duration), so it can be applied directly and formatted for the label.
          int position = intent.getIntExtra("com.misadex.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.misadex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.misadex.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no_track string. Otherwise, if the service is stopped and the
        // title already shows something other than no_track, the new text is blanked: for example
        // a stopped player receiving "Song A" while the title reads "Song B" ends with an empty
        // title.
        if (text == null || text.length() == 0)
          text = getString(R.string.no_track);
        else {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
            statusText != null && !statusText.equals(getString(R.string.no_track)))
              text = "";
        }
        setTrackTitle(text);
      } else if ("com.misadex.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.misadex.broadcast.ERROR".equals(action)) {
        // A service error replaces the track title with its message; a missing message leaves the
        // title unchanged.
        final String msg = intent.getStringExtra("com.misadex.extra.ERROR_MESSAGE");
        if (msg != null)
          setTrackTitle(msg);
      }
    }
  }
  
  public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
  
  /**
   * Applies playlist manager results: a loaded or expanded playlist replaces the current one, a
   * failed load falls back to expanding from resources, and expansion errors stop the refresh
   * spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      PlaylistStatus status;
      String s;
      String action = intent.getAction();
      if ("com.misadex.Audio492832.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed from the old playlist before it is replaced: true when the service has no
        // playlist or already holds this same playlist, in which case the new one is handed over
        // below.
        boolean autoPlay = audioService != null && (audioService.getPlaylist() == null
          || audioService.getPlaylist().isSamePlaylist(playlist));
        // The loaded list's stored modes are overridden by the user's saved shuffle and repeat
        // settings.
        Playlist.RepeatMode repeatMode = getRepeatModeSetting();
        Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
        Playlist loadedPlaylist = Audio492832_PlaylistManager.getLastPlaylist();
        if (loadedPlaylist != null) {
          Audio492832.this.playlist = loadedPlaylist;
          Audio492832.this.playlist.repeatMode = repeatMode;
          Audio492832.this.playlist.shuffleMode = shuffleMode;
          syncWithServicePlaylist(Audio492832.this.playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleModeSetting());
          updateRepeatIndicator(getRepeatModeSetting());
          // The freshly loaded list is saved back, which also records it as the manager's last
          // playlist.
          savePlaylist();
          if (autoPlay) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
          refreshPlayerUi();
          // If the service is paused on this list, the time label resumes blinking after the
          // refresh.
          if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkRunner != null)
              blinkRunner.start();
          }
        }
      } else if ("com.misadex.Audio492832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be loaded, so the track arrays are expanded from resources
        // instead; the answer comes back as PLAYLIST_EXPANDED.
        expandPlaylist();
      } else if("com.misadex.Audio492832.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handover as PLAYLIST_LOADED but without saving here; expandPlaylist already asked
        // the manager to save after expanding. The spinner stops even when no playlist came back.
        boolean autoPlay = audioService != null && (audioService.getPlaylist() == null
          || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatModeSetting();
        Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
        Playlist loadedPlaylist = Audio492832_PlaylistManager.getLastPlaylist();
        if (loadedPlaylist != null) {
          Audio492832.this.playlist = loadedPlaylist;
          Audio492832.this.playlist.repeatMode = repeatMode;
          Audio492832.this.playlist.shuffleMode = shuffleMode;
          syncWithServicePlaylist(Audio492832.this.playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleModeSetting());
          updateRepeatIndicator(getRepeatModeSetting());
          if (autoPlay) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
        }
        stopRefreshAnimation();
      } else if ("com.misadex.Audio492832.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.misadex.Audio492832.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING needs the UI to react
        // by stopping the spinner.
        s = intent.getStringExtra("com.misadex.PlaylistManager.extra.STATUS");
        if (s != null) {
          status = PlaylistStatus.valueOf(s);
          switch(status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            case ERROR_SAVING:
            case ERROR_LOADING:
            default:
              break;
          }
        }
      }
    }
  }
  
  public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(android.content.Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.misadex.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.misadex.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }
  
  /**
   * Background pass that makes cache entries match the files on disk and the service's playback
   * state, then redraws the list if any entry changed. Started on each cache service connection
   * and cancelled in onStop; activity must be set before execute.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio492832 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      CacheItem cacheItem;
      String url;
      AudioItem item;
      int count;
      boolean uiRequiresUpdate = false;
      final AudioCacheService cacheService = activity.cacheService;
      // Without a playlist or a connected cache service nothing is checked and false is returned.
      if (activity.playlist != null && cacheService != null) {
        // A cached file counts as usable whenever its file exists, with or without a network.
        // Queued downloads are restarted only on Wi-Fi.
        boolean connected = NetworkChecker.isWifiConnected();
        if (activity.audioService != null) {
          // The service's current item is only meaningful when the service holds this same
          // playlist; otherwise a placeholder from AudioItem.empty() is used and no row is treated
          // as current.
          boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem current = samePlaylist ?
            activity.audioService.getCurrentItem() :
            AudioItem.empty();
          count = activity.playlist.size();
          uiRequiresUpdate = false;
          // The loop checks isCancelled on each item so onStop can end it early.
          for (int i = 0; i < count && !isCancelled(); i++) {
            item = activity.playlist.getItem(i);
            if (item == null)
              continue;
            url = item.url;
            final boolean currentTrack = item.isSameAs(current);
            // Entries are reconciled both ways: available but missing on disk becomes unavailable;
            // marked DOWNLOADED but unavailable becomes available if the file exists, or resets to
            // NONE if it does not.
            if (cacheService.contains(url)) {
              cacheItem = cacheService.getCacheItem(url);
              // An entry marked available whose file is gone is flipped to unavailable.
              if (cacheItem.available) {
                if (!isCachedFilePresent(cacheService, cacheItem.fileName)) {
                  cacheService.setAvailable(url, false);
                  uiRequiresUpdate = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (isCachedFilePresent(cacheService, cacheItem.fileName)) {
                  cacheService.setAvailable(url, true);
                } else {
                  cacheService.setState(url, CacheItem.CacheState.NONE);
                }
                uiRequiresUpdate = true;
              }
              CacheItem.CacheState state = cacheItem.state;
              // Queued downloads are resumed only on Wi-Fi and only for downloadable items that
              // are not live streams.
              if (connected && state == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLiveStream())
                  cacheService.downloadQuietly(item.url);
              } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !currentTrack)) {
                cacheService.setState(url, CacheItem.CacheState.STOPPED);
                uiRequiresUpdate = true;
              }
            }
            // The remaining steps apply only to the service's current track in this playlist.
            if (!samePlaylist || !currentTrack)
              continue;
            // The current track's entry copies the service state: STREAMING or PLAYING while
            // playing, PAUSED while paused; any other service state leaves the entry as it is.
            if (activity.audioService.isPlaying()) {
              if (activity.audioService.isStreaming()) {
                cacheService.setState(url, CacheItem.CacheState.STREAMING);
                uiRequiresUpdate = true;
              } else {
                cacheService.setState(url, CacheItem.CacheState.PLAYING);
                uiRequiresUpdate = true;
              }
            } else if (activity.audioService.isPaused()) {
              cacheService.setState(url, CacheItem.CacheState.PAUSED);
              uiRequiresUpdate = true;
            }
          }
        } else {
          // With no audio service bound only the file-presence checks run; playback states and
          // queued downloads are left alone.
          count = activity.playlist.size();
          uiRequiresUpdate = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            item = activity.playlist.getItem(i);
            if (item == null)
              continue;
            url = item.url;
            if (!cacheService.contains(url))
              continue;
            cacheItem = cacheService.getCacheItem(url);
            if (cacheItem.available) {
              if (!isCachedFilePresent(cacheService, cacheItem.fileName)) {
                cacheService.setAvailable(url, false);
              } else {
                continue;
              }
            } else {
              if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                continue;
              }
              if (isCachedFilePresent(cacheService, cacheItem.fileName)) {
                cacheService.setAvailable(url, true);
              } else {
                cacheService.setState(url, CacheItem.CacheState.NONE);
              }
            }
            uiRequiresUpdate = true;
          }
        }
      }
      return Boolean.valueOf(uiRequiresUpdate);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object value) {
      Boolean uiRequiresUpdate = (Boolean) value;
      if (!isCancelled() && uiRequiresUpdate) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Builds share text for an item. With title "Song", artist "A" and year "1999" the label is
   * "Song (A, 1999)"; with only an album "B" it is "Song (B)". Remote items add a space and the
   * URL. Without a title the URL alone is used, and with neither the label is empty. The label is
   * then passed through the listening_to format string.
   */
  private String buildTrackLabel(AudioItem item) {
    String label = "";
    String title;
    if (item != null && (title = item.title) != null && title.length() > 0) {
      String artist = item.artist;
      String album = item.album;
      String year = item.year;
      boolean hasArtist = artist != null && artist.length() > 0;
      boolean hasAlbum = album != null && album.length() > 0;
      boolean hasYear = year != null && year.length() > 0;
      if (hasArtist || hasAlbum || hasYear) {
        String details = title + " (";
        if (hasArtist) {
          details += artist;
          if (hasAlbum)
            details += ", " + album;
          if (hasYear)
            details += ", " + year;
        } else if (hasAlbum) {
          details += album;
          if (hasYear)
            details += ", " + year;
        } else if (hasYear) {
          details += year;
        }
        title = details + ")";
      }
      label = title;
      if (item.isRemote()) {
        if (label.length() > 0)
          label += " ";
        label += item.url;
      }
    } else if (item != null && item.url != null && item.url.length() > 0) {
      label = item.url;
    }
    return getString(R.string.listening_to, label);
  }

  /**
   * First step for setting a sound: records the request so asynchronous paths can resume it, runs
   * setAsSound immediately when storage writing is already granted, otherwise shows a rationale
   * dialog or requests the permission with the request code (1, 2 or 3), whose answer arrives in
   * onRequestPermissionsResult.
   */
  private void ensureStoragePermission(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingRequestArg = position;
    String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
      switch(pendingRequestCode) {
        case 1:
          setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      // Cleared after a direct run so a later permission result cannot repeat the request.
      pendingRequestCode = -1;
      pendingRequestArg = -1;
    } else {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
        String text = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch(which) {
              case DialogInterface.BUTTON_NEGATIVE: {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
              } break;
              case DialogInterface.BUTTON_POSITIVE: {
                // pendingRequestCode still equals requestCode here, so the result comes back under
                // the same code.
                ActivityCompat.requestPermissions(Audio492832.this,
                  new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                  pendingRequestCode);
              } break;
              default: {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
              } break;
            }
          }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRequestArg = -1;
          }
        };
        showPermissionDialog(text, onClick, onCancel);
        return;
      }
      ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
    }
  }

  /**
   * Finishes a storage permission request: codes 1 to 3 run setAsSound for the stored position
   * when the first result is a grant; a denial or empty result does nothing. The pending request
   * is cleared in every case, including codes handed to the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1: {
        if ((grantResults.length > 0) &&
          (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
      } break;
      case 2: {
        if ((grantResults.length > 0) &&
          (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
      } break;
      case 3: {
        if ((grantResults.length > 0) &&
          (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
      } break;
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      } break;
    }
    pendingRequestCode = -1;
    pendingRequestArg = -1;
  }

  /**
   * Asks the playlist manager service to load the saved playlist JSON file, passing maxAge in
   * milliseconds as its MAX_AGE_MILLISECS extra; the outcome arrives as a PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylistFromService(long maxAge) {
    Intent intent = new Intent("com.misadex.Audio492832.PlaylistManager.action.LOAD", null,
      this, Audio492832_PlaylistManager.class);
    intent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", "Audio492832_playlist.json");
    intent.putExtra("com.misadex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Fills the info dialog from live-stream metadata and swaps the progress dialog for it. The work
   * is posted to the handler because this is called from fetch callbacks, which need not run on
   * the UI thread.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo result) {
    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          String shoutCast;
          // The result is compared by identity with StreamInfo.empty(). The stream path passes
          // exactly that when it skips the fetch, and then only the item's own title is shown.
          if (result == null || result == StreamInfo.empty()) {
            trackInfoTitle = item.title;
            shoutCast = "";
          } else {
            // With metadata, a non-empty song title is placed under the item title after a blank
            // line, and the status text is five lines: online or offline, current and unique
            // listeners, peak listeners, max listeners and bitrate.
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0 ?
              item.title + newLine + newLine + result.getSongTitle() :
              item.title;
            shoutCast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
              getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + newLine +
              getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + newLine +
              getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + newLine +
              getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
          }
          trackInfoShoutcast = shoutCast;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewMetadata(item.url);
        }
      });
    }
  }

  /** Shows a file's tags under the item's title; a null result shows the title alone. */
  void showTrackInfo(final AudioItem item, final TrackInfo tags) {
    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          trackInfoTitle = item.title;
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

  /**
   * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; distinct from getPreferences,
   * which the activity uses for list position and player state.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.misadex.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Reads the saved shuffle mode, defaulting to SEQUENTIAL when none is stored; an unknown stored
   * name makes valueOf throw. The playlist, then service, fallback is reached only when the
   * preferences object is null.
   */
  private Playlist.ShuffleMode getShuffleModeSetting() {
    Playlist.ShuffleMode value = null;
    String name;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      value = Playlist.ShuffleMode.valueOf(name);
    }
    if (value == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      } else if (audioService != null) {
        return audioService.getShuffleMode();
      }
      value = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return value;
  }

  /**
   * Repeat counterpart of getShuffleModeSetting, defaulting to OFF when nothing is stored.
   */
  private Playlist.RepeatMode getRepeatModeSetting() {
    Playlist.RepeatMode value = null;
    String name;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      value = Playlist.RepeatMode.valueOf(name);
    }
    if (value == null) {
      if (playlist != null) {
        return playlist.repeatMode;
      } else if (audioService != null) {
        return audioService.getRepeatMode();
      }
      value = Playlist.RepeatMode.OFF;
    }
    return value;
  }

  /**
   * OFF uses the plain repeat icon in the dimmer secondary color, ONE_TRACK the repeat-one icon in
   * the primary color, ALL_TRACKS the plain icon in the primary color. A null mode throws, as
   * switching on a null enum does.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      switch(mode) {
        case OFF: {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        } break;
        case ONE_TRACK: {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        } break;
        case ALL_TRACKS: {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
          imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        } break;
        default: {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        } break;
      }
    }
  }

  /**
   * Applies a repeat mode to the service, the activity's playlist and the indicator, then persists
   * it with commit, which writes synchronously so the next getRepeatModeSetting sees it; the toast
   * is skipped for a null or empty message.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, final String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * SHUFFLE only re-tints the button with the primary color and keeps whatever icon it already
   * shows.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      switch(mode) {
        case SEQUENTIAL: {
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        } break;
        case SHUFFLE: {
          imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        } break;
        default: {
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        } break;
      }
    }
  }

  /**
   * Sets the shuffle mode on both lists, shuffling each when switching to SHUFFLE. The service's
   * list is reshuffled only when hasSameOrder says its order differs from the activity's list,
   * which can matter because onServiceConnected may make both fields the same object. The mode is
   * then shown and persisted.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, final String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    Playlist servicePlaylist = null;
    if (audioService != null)
      servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        boolean shuffle = true;
        if (playlist != null) {
          shuffle = !servicePlaylist.hasSameOrder(playlist);
        }
        if (shuffle)
          servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * False for a null URL or the URL remembered in lastBadHtml; onPrepareDialog uses it to skip
   * fetching from a stream that failed before.
   */
  private boolean isNewMetadata(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Static so CacheSyncTask can call it off the UI thread; a missing or empty file name counts as
   * absent without touching the disk.
   */
  private static boolean isCachedFilePresent(AudioCacheService cacheService, String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0
      && new File(cacheService.getFilePath(fileName)).exists();
  }

  // Hands the playlist to the service, keeping the service's current track selected when both lists match.
  private void syncWithServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.isSameInstance((Object) playlist)) {
          // When the service plays a different playlist it is left untouched and the new list is
          // not handed over.
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Chooses the track to keep selected: the service list's current index if it still
          // points at the service's current item, else that item's position in the new list, else
          // the position of its URL. For example, if the service plays item X at index 3 and the
          // new list holds X at 5, index 5 is selected.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
          // An index of -1 or out of range leaves the new list's own current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes the service's state so rows show the right playing status after the
        // swap.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.resumePosition = 0;
    }
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument;
   * dismissing the dialog goes to onCancel.
   */
  private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClick,
    final DialogInterface.OnCancelListener onCancel) {
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, onClick)
      .setNegativeButton(android.R.string.cancel, onClick)
      .setOnCancelListener(onCancel)
      .create()
      .show();
  }

  /**
   * Stores the playlist as the manager's last playlist before starting the SAVE request, so the
   * value is in place when the manager handles it.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.misadex.Audio492832.PlaylistManager.action.SAVE", null, this,
      Audio492832_PlaylistManager.class);
    intent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", "Audio492832_playlist.json");
    Audio492832_PlaylistManager.setLastPlaylist(Audio492832.this.playlist);
    startService(intent);
  }

  /**
   * Explains why system settings must be writable and, on OK, opens the system page for this
   * package; onActivityResult with REQUEST_WRITE_SETTINGS then continues the stored request.
   */
  private void requestWriteSettingsPermission(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingRequestArg = position;
    String text = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch(which) {
          case DialogInterface.BUTTON_NEGATIVE: {
            pendingRequestCode = -1;
            pendingRequestArg = -1;
          } break;
          case DialogInterface.BUTTON_POSITIVE: {
            Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            i.setData(Uri.parse("package:com.misadex"));
            startActivityForResult(i, REQUEST_WRITE_SETTINGS);
          } break;
          default: {
            pendingRequestCode = -1;
            pendingRequestArg = -1;
          } break;
        }
      }
    };
    DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingRequestArg = -1;
      }
    };
    showPermissionDialog(text, onClick, onCancel);
  }

  /**
   * One Toast is reused, so a quick second message replaces the first instead of queuing behind
   * it.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Exactly one of play and pause is visible; playing counts only when the service holds this
   * activity's playlist.
   */
  private void updatePlayPauseButtons(boolean playing) {
    playing = playing && isCurrentPlaylistPlaying();
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) {
      if (playing)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) {
      if (playing)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * True when the service holds this same playlist, whether it is playing, paused or stopped.
   */
  private boolean isCurrentPlaylistPlaying() {
    boolean playing = false;
    if (audioService != null && playlist != null) {
      playing = playlist.isSamePlaylist(audioService.getPlaylist());
    }
    return playing;
  }

  /**
   * Play hands the playlist to the service and starts its play action at the playlist's current
   * index (0 without a playlist). Pause and stop only send the action. Previous and next go
   * through the service when it holds this list, otherwise they move the selection locally and
   * redraw the rows.
   */
  @Override
  public void onClick(View view) {
    if (view == null)
      return;
    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
        intent.putExtra("com.misadex.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.misadex.extra.PLAYER_TYPE", 0);
        startService(intent);
        getAnalyticsEventName();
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
      if (isCurrentPlaylistPlaying()) {
        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else
          Toast.makeText(Audio492832.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isCurrentPlaylistPlaying()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else
          Toast.makeText(Audio492832.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK, ALL_TRACKS
      // and back to OFF, each change showing a toast.
      String message;
      Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        message = getString(R.string.audio_shuffle_is_on);
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        message = getString(R.string.audio_shuffle_is_off);
      }
      setShuffleMode(shuffleMode, message);
    } else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = getRepeatModeSetting();
      switch(repeatMode) {
        case OFF: {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
        } break;
        case ONE_TRACK: {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
        } break;
        case ALL_TRACKS: {
            repeatMode = Playlist.RepeatMode.OFF;
            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
        } break;
        default:
          break;
      }
    }
  }

  /**
   * Puts a progress view into the refresh item. If the menu item does not exist yet,
   * refreshAnimating stays true so onCreateOptionsMenu starts the spinner once the menu is built.
   */
  private void startRefreshAnimation() {
    boolean failed = true;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
      failed = false;
    }
    refreshAnimating = failed;
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    refreshAnimating = false;
  }

  /**
   * Shows share as an action when there is room, or removes it. Keeps the refresh item only when
   * needRefreshAction is set, remembering it and restarting a spinner that was waiting for it.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshAnimating) {
        startRefreshAnimation();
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
    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Refresh saves the list position and re-expands the playlist. Share builds its text from the
   * service's now-playing text plus a remote URL, else from the playlist's current item, else from
   * the app name. Items not handled here go to the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    String message;
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;
    Intent intent;
    boolean result = false;
    int id = item.getItemId();
    if (id == R.id.refresh) {
      savePlaybackState();
      expandPlaylist();
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      result = true;
    } else if (id == R.id.share) {
      message = "";
      if (audioService != null && audioService.hasTrack()) {
        String title = audioService.getNowPlayingText();
        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
          message = getString(R.string.listening_to, title);
        AudioItem item2 = audioService.getCurrentItem();
        if (item2 != null && item2.isRemote()) {
          if (message.length() > 0)
            message += " ";
          message += item2.url;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        message = buildTrackLabel(playlist.getCurrentItem());
      }
      if (message.length() == 0) {
        message = getString(R.string.listening_to,
          AppUtils.getAppName(this, fallbackTitleId));
      }
      intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, message);
      startActivity(intent);
      result = true;
    } else if (id == R.id.shuffle_mode_on) {
      shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      setShuffleMode(shuffleMode, null);
    } else if (id == R.id.shuffle_mode_off) {
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      setShuffleMode(shuffleMode, null);
    } else if (id == R.id.repeat_mode_single) {
      if (playlist != null) {
        repeatMode = Playlist.RepeatMode.ONE_TRACK;
        setRepeatMode(repeatMode, null);
        result = true;
      }
    } else if (id == R.id.repeat_mode_all) {
      if (playlist != null) {
        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        setRepeatMode(repeatMode, null);
        result = true;
      }
    } else if (id == R.id.repeat_mode_off) {
      if (playlist != null) {
        repeatMode = Playlist.RepeatMode.OFF;
        setRepeatMode(repeatMode, null);
        result = true;
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      result = true;
    } else if (id == R.id.goto_current_track) {
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      result = true;
    }
    if (!result) {
      if (super.onOptionsItemSelected(item))
        return true;
      return false;
    }
    return true;
  }

  /**
   * Checks the shuffle and repeat submenu entries that match the saved settings each time the menu
   * is shown.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        int id = R.id.shuffle_mode_off;
        Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
        if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL)
          id = R.id.shuffle_mode_on;
        item = subMenu.findItem(id);
        if (item != null)
          item.setChecked(true);
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        int id = R.id.repeat_mode_off;
        Playlist.RepeatMode repeatMode = getRepeatModeSetting();
        switch(repeatMode) {
          case ONE_TRACK: {
            id = R.id.repeat_mode_single;
          } break;
          case ALL_TRACKS: {
            id = R.id.repeat_mode_all;
          } break;
          default: {
            id = R.id.repeat_mode_off;
          } break;
        }
        item = subMenu.findItem(id);
        if (item != null)
          item.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * DIALOG_TRACK_INFO inflates a fresh view kept in trackInfoView for onPrepareDialog to fill;
   * closing it clears showingTrackInfo. DIALOG_GETTING_TRACK_INFO is an indeterminate progress
   * dialog whose cancel stops the running fetch.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    ProgressDialog dialog;
    switch(id) {
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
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
      case DIALOG_GETTING_TRACK_INFO:
        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        return dialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * For the info dialog, fills each section and hides its heading, divider and text when empty.
   * For the progress dialog, starts the fetch for pendingItem: live streams use UrlMetadataTask,
   * assets AssetInfoTask, other files StreamInfoTask; each result comes back through a
   * showTrackInfo overload.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView;
        textView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          String value = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
          textView.setText(value);
        }
        View labelView, lineView;
        labelView = (View)trackInfoView.findViewById(R.id.artist_heading);
        lineView = (View)trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (labelView != null)
            labelView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (labelView != null)
            labelView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
        labelView = (View)trackInfoView.findViewById(R.id.album_heading);
        lineView = (View)trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (labelView != null)
            labelView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (labelView != null)
            labelView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
        labelView = (View)trackInfoView.findViewById(R.id.year_heading);
        lineView = (View)trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (labelView != null)
            labelView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (labelView != null)
            labelView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
        labelView = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = (View)trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (labelView != null)
            labelView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (labelView != null)
            labelView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
        labelView = (View)trackInfoView.findViewById(R.id.description_heading);
        lineView = (View)trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (labelView != null)
            labelView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the stored scroll offset is applied after the dialog lays out its text.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (labelView != null)
            labelView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      final AudioItem item = pendingItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          String url = item.url;
          if (isNewMetadata(url)) {
            pendingItem = item;
            UrlMetadataTask.ResultListener listener = new UrlMetadataTask.ResultListener() {
              @Override
              public void onResult(StreamInfo result) {
                showTrackInfo(item, result);
              }

              @Override
              public void onError(String html, int code) {
                // Only codes -3 and -1 record the URL as bad; other failures leave it eligible for
                // a later fetch.
                if (code == -3 || code == -1)
                  lastBadHtml = item.url;
              }
            };
            UrlMetadataTask nextTask = new UrlMetadataTask(listener);
            pendingTask = nextTask;
            nextTask.execute(new String[]{ item.url });
          } else {
            StreamInfo result = StreamInfo.empty();
            showTrackInfo(item, result);
          }
        } else {
          pendingItem = item;
          TrackInfoCallback listener = new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo result) {
              showTrackInfo(item, result);
            }

            public void onError(Exception e) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
              });
            }
          };
          // Asset paths are prefixed with the playlist folder when it is set: folder "tracks" and
          // URL "a.mp3" open "tracks/a.mp3". A failure to open removes the progress dialog on the
          // handler.
          if (item.isAsset()) {
            AssetInfoTask nextTask = new AssetInfoTask(listener);
            pendingTask = nextTask;
            try {
              String url = item.url;
              String folder = playlist != null ? playlist.folder : null;
              if (folder != null && !"".equals(folder)) {
                url = folder + "/" + url;
              }
              AssetFileDescriptor afd = this.getAssets().openFd(url);
              nextTask.execute(new AssetFileDescriptor[]{ afd });
            } catch (IOException e) {
              e.printStackTrace();
              pendingTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
                });
              }
            }
          } else {
            String url = item.url;
            StreamInfoTask nextTask = new StreamInfoTask(listener);
            pendingTask = nextTask;
            nextTask.execute(new String[]{ url });
          }
        }
      } else {
        // With no pending item, for example after a restore that carried none, the progress dialog
        // is simply removed.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          });
        }
      }
    }
  }

  /**
   * Selects the track, hands the playlist to the service and starts the play action at that index
   * with auto-resume off. Nothing happens if the adapter has no item there or no service is
   * connected. titleView is dropped so it is looked up again; if the service is not bound yet it
   * is bound with the same Intent.
   */
  private void playTrackAt(int index) {
    if (playlist != null)
      playlist.setCurrentIndex(index);
    AudioItem item = null;
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null)
      item = (AudioItem)adapter.getItem(index);
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.misadex.extra.TRACK_INDEX", index);
        startService(intent);
        titleView = null;
        if (!serviceBound) {
          serviceBinding = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          refreshPlayerUi();
        }
      }
    }
  }

  /**
   * Negative row positions are ignored.
   */
  @Override
  public void onTrackClick(int childPosition) {
    int index = childPosition;
    if (index < 0)
      return;
    playTrackAt(index);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Always yields "audio_event".
   */
  private static String getAnalyticsEventName() {
    String eventType = "Audio";
    return eventType.toLowerCase() + "_" + "event";
  }

  @Override
  protected String getActivityTypeForAnalytics() {
      return "Audio";
  }
  @Override
  protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio492832_activity_title);
  }

  /**
   * Each entry uses the row position as its item id and the action as its group id;
   * onContextItemSelected decodes both. The ringtone entry appears only on devices with telephony.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if (playlist == null || !playlist.isValidIndex(position))
      return;
    AudioItem item = playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(GROUP_ID_GET_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
    } else
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    if (ringtoneMenuEnabled && isPhoneCapable()) { 
      menu.add(GROUP_ID_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
    }
    if (notificationMenuEnabled)
      menu.add(GROUP_ID_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
    if (alarmMenuEnabled)
      menu.add(GROUP_ID_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
    if (shareMenuEnabled)
      menu.add(GROUP_ID_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
  }

  /**
   * Dispatches on the group id with the item id as playlist position. Sound entries go through
   * canWriteSettings: if allowed, to the storage permission step; otherwise to the settings
   * request, both with codes 1 to 3. Download entries use the bound cache service when present,
   * else start it with an Intent.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position == -1)
      return super.onContextItemSelected(item);
    switch(item.getGroupId()) {
      case GROUP_ID_SHARE: {
        if (!shareMenuEnabled)
          break;
        Intent intent = null;
        int messageId = 0;
        String message = null;
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            message = buildTrackLabel(audioItem);
            if (message.length() == 0)
              message = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTitleId));
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
          } else
            messageId = R.string.error_could_not_get_selected_item;
        } else
          messageId = R.string.error_no_playlist;
        if (messageId != 0)
          Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
        if (intent != null) {
          startActivity(intent);
          return true;
        }
      } break;
      case GROUP_ID_RINGTONE:
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            ensureStoragePermission(1, position);
          } else
            requestWriteSettingsPermission(1, position);
          return true;
        }
        break;
      case GROUP_ID_NOTIFICATION:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            ensureStoragePermission(2, position);
          } else
            requestWriteSettingsPermission(2, position);
          return true;
        }
        break;
      case GROUP_ID_ALARM:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            ensureStoragePermission(3, position);
          } else
            requestWriteSettingsPermission(3, position);
          return true;
        }
        break;
      case GROUP_ID_GET_TRACK_INFO:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            pendingItem = audioItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        return true;
      case GROUP_ID_DOWNLOAD:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            Context context = this;
            // Separate request codes from IdGenerator.nextId() keep the play and load
            // PendingIntents apart. The system matches PendingIntents without looking at extras,
            // so a shared code could hand back an existing one.
            int requestCode = IdGenerator.nextId();
            // The play Intent carries the position, playlist id, manager action prefix, title and
            // a PendingIntent that reloads the saved playlist, so the service can start playback
            // after the download completes even if this screen is gone.
            Playlist theList = this.playlist;
            String title = audioItem.title;
            Intent intent = new Intent("com.misadex.audio.action.PLAY", null, this, AudioService.class);
            intent.putExtra("com.misadex.extra.TRACK_INDEX", position);
            intent.putExtra("com.misadex.extra.PLAYER_TYPE", 0);
            if (theList != null)
              intent.putExtra("com.misadex.extra.PLAYLIST_ID", theList.id);
            intent.putExtra("com.misadex.extra.PLAYLIST_MANAGER_PREFIX",
              Audio492832_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty())
              intent.putExtra("com.misadex.extra.TITLE", title);
            Intent loadIntent = Audio492832_PlaylistManager.createLoadIntent(this, "Audio492832_playlist.json");
            intent.putExtra("com.misadex.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
            PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
            if (pendingIntent != null) {
              if (cacheService != null) {
                cacheService.download(audioItem.url, false, true, pendingIntent);
              } else {
                context = getApplicationContext();
                intent = new Intent("com.misadex.AudioCache.action.DOWNLOAD", null,
                  context, AudioCacheService.class);
                intent.putExtra("com.misadex.extra.FROM_URI", audioItem.url);
                intent.putExtra("com.misadex.extra.AUTOPLAY", true);
                intent.putExtra("com.misadex.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(intent);
              }
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
        }
        return true;
      case GROUP_ID_DOWNLOAD_QUIETLY:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.downloadQuietly(audioItem.url);
            } else {
              Context context = getApplicationContext();
              Intent intent = new Intent("com.misadex.AudioCache.action.DOWNLOAD", null,
                context, AudioCacheService.class);
              intent.putExtra("com.misadex.extra.FROM_URI", audioItem.url);
              intent.putExtra("com.misadex.extra.AUTOPLAY", false);
              startService(intent);
            }
            return true;
          }
        }
        break;
      case GROUP_ID_CANCEL_DOWNLOAD:
        if (playlist != null && cacheService != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.url);
            return true;
          }
        }
        break;
      case GROUP_ID_DELETE_DOWNLOAD:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (cacheService != null) {
              cacheService.deleteCachedFile(audioItem.url);
            } else {
              Context context = getApplicationContext();
              Intent intent = new Intent("com.misadex.AudioCache.action.DELETE", null,
                context, AudioCacheService.class);
              intent.putExtra("com.misadex.extra.FROM_URI", audioItem.url);
              startService(intent);
            }
            return true;
          }
        }
        break;
      case GROUP_ID_PLAY_STREAM:
      case GROUP_ID_PLAY_FILE:
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return true;
      case GROUP_ID_PAUSE:
        if (audioService != null && playlist != null) {
          boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
          if (playing && playlist.isCurrentIndex(position)) {
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
          }
        }
        break;
      case GROUP_ID_STOP:
        if (audioService != null && playlist != null) {
          boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
          if (playing && playlist.isCurrentIndex(position)) {
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
          }
        }
        break;
      // Reset rewinds the service when the row is this list's current track, and clears the stored
      // progress for the row's URL when the cache service is connected; the list is redrawn only
      // if something changed.
      case GROUP_ID_RESET:
        if (audioService != null && playlist != null) {
          boolean listChanged = false;
          boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
          if (playing && playlist.isCurrentIndex(position)) {
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (cacheService != null)
              cacheService.setProgress2(playlist.getUrl(position), 0);
            listChanged = true;
          } else if (cacheService != null) {
            cacheService.setProgress2(playlist.getUrl(position), 0);
            listChanged = true;
          }
          if (listChanged) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
    return true;
  }

  /**
   * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
   */
  private boolean canWriteSettings() {
    boolean allowed = true;
    if (Build.VERSION.SDK_INT >= 23)
      allowed = Settings.System.canWrite(this);
    return allowed;
  }

  /**
   * A device counts as phone-capable unless TelephonyManager reports PHONE_TYPE_NONE; a missing
   * manager also counts as capable.
   */
  private boolean isPhoneCapable() {
    boolean capable = true;
    TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
      capable = false;
    return capable;
  }

  /**
   * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and a
   * phone for ringtones; each failure shows its own toast. On success SetRingtoneService receives
   * the item, the playlist folder and the RingtoneManager type.
   */
  private void setAsSound(int position, int soundType) {
    boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    if (mounted) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(position))
          item = playlist.getItem(position);
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(Audio492832.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
              Toast.LENGTH_LONG).show();
            return;
          } else if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          } else {
            Intent intent = new Intent(Audio492832.this, SetRingtoneService.class);
            intent.putExtra("com.misadex.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.misadex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.misadex.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
          }
        } else
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      } else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
        Toast.LENGTH_LONG).show();
  }

  /**
   * Maps a RingtoneManager type to its display name; any other type throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType) {
    int resId;
    switch(soundType) {
      case RingtoneManager.TYPE_RINGTONE: {
        resId = R.string.ringtone;
      } break;
      case RingtoneManager.TYPE_NOTIFICATION: {
        resId = R.string.notification_sound;
      } break;
      case RingtoneManager.TYPE_ALARM: {
        resId = R.string.alarm_sound;
      } break;
      default: {
        throw new IllegalArgumentException("Invalid type: " + soundType);
      }
    }
    return getString(resId);
  }

  /**
   * On connect, takes the service, refreshes the controls and merges playlists. autoPlay is
   * decided before merging: service stopped, or paused on another list. An empty service list is
   * replaced by this one; a matching one is adopted so both sides share one object. A pending
   * autoPlayTrack, or else track 0, is then played if autoPlay allows, and the pending markers are
   * cleared.
   */
  private ServiceConnection playerConnection = new ServiceConnection(){
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService)binder.serviceRef.get();
      serviceBound = true;
      refreshPlayerUi();
      if (audioService != null && isCurrentPlaylistPlaying()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinkRunner != null)
            blinkRunner.start();
        }
      }
      if (playlist != null && audioService != null) {
        Playlist otherList = audioService.getPlaylist();
        boolean autoPlay = audioService.isStopped()
            || (audioService.isPaused() && !playlist.isSamePlaylist(otherList));
        if (otherList == null || otherList.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          audioService.setAutoResume(false);
        } else if (playlist.isSamePlaylist(otherList)) {
          playlist = otherList;
          audioService.resumePosition = 0;
          audioService.setAutoResume(false);
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null)
            adapter.setPlaylist(otherList);
        }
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
      updateShuffleIndicator(getShuffleModeSetting());
      updateRepeatIndicator(getRepeatModeSetting());
    }

    // Only the bound flag is cleared; audioService keeps its last reference.
    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
    };

  /**
   * Each connection switches the cache service to its data file, loads this screen's cache data,
   * and starts a new CacheSyncTask; onStop cancels that task.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      cacheService = (AudioCacheService)binder.serviceRef.get();
      cacheBound = true;
      cacheService.switchTo("audio_cache.dat");
      cacheService.load("Audio492832_cache.dat");
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Audio492832.this;
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheBinding = null;
    }
  };

  /**
   * statusText is updated even when the view cannot be found, so a later lookup and the saved
   * state still show it.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (titleView == null)
      titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setText(text);
  }

  /**
   * Stops blinking only once currentTimeView has been looked up, and leaves the label visible.
   */
  void resetBlink() {
    if (blinkRunner != null) {
      if (currentTimeView != null) {
        blinkRunner.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Each tick flips the current-time label between visible and invisible while the service is
   * paused.
   */
  private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkVisible)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  private void setCurrentTime(String text) {
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }

  private void setTotalTime(String text) {
    if (totalTimeView == null)
      totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(text);
  }

  /**
   * Updates position and label, then reschedules itself one second later while the service plays;
   * it stops when playback stops or onStop has nulled seekBar. A position of -1 shows 0:00.
   */
  private Runnable progressRunner = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          String time = null;
          if (position != -1) {
            seekBar.setProgress(position);
            time = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(position);
            time = "0:00";
          }
          setCurrentTime(time);
          if (audioService.isPlaying())
            seekBar.postDelayed(progressRunner, 1000L);
        }
      }
    }
  };

  /**
   * Dialog ids for showDialog; REQUEST_WRITE_SETTINGS is the activity result code for the settings
   * screen, kept apart from the permission codes 1 to 3. The GROUP_ID values tag context menu
   * entries by action.
   */
  private final static int DIALOG_TRACK_INFO = 2;
  private final static int DIALOG_GETTING_TRACK_INFO = 3;
  private final static int REQUEST_WRITE_SETTINGS = 50;
  private final static int GROUP_ID_RINGTONE = 1;
  private final static int GROUP_ID_NOTIFICATION = 2;
  private final static int GROUP_ID_ALARM = 3;
  private final static int GROUP_ID_SHARE = 4; 
  private final static int GROUP_ID_GET_TRACK_INFO = 6;
  private final static int GROUP_ID_DOWNLOAD = 11;
  private final static int GROUP_ID_DOWNLOAD_QUIETLY = 12;
  private final static int GROUP_ID_CANCEL_DOWNLOAD = 13;
  private final static int GROUP_ID_PLAY_STREAM = 14;
  private final static int GROUP_ID_PLAY_FILE = 15;
  private final static int GROUP_ID_PAUSE = 16;
  private final static int GROUP_ID_STOP = 17;
  private final static int GROUP_ID_RESET = 18;
  private final static int GROUP_ID_DELETE_DOWNLOAD = 19;

  /**
   * Seeds the manager's last playlist with this screen's name, modes and id, then asks the manager
   * service to build tracks from the resource arrays, save the result, and broadcast
   * PLAYLIST_EXPANDED. The spinner runs until that broadcast or an ERROR_EXPANDING status.
   */
  private void expandPlaylist() {
    Context context = this.getApplicationContext();
    Intent intent = new Intent("com.misadex.Audio492832.PlaylistManager.action.EXPAND", null,
      context, Audio492832_PlaylistManager.class);
    Playlist.Builder expander = new Playlist.Builder(this);
    expander.name = "Audio492832/playlist_926935_700909_492832";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleModeSetting();
    expander.repeatMode = getRepeatModeSetting();
    expander.id = getClass().getName();
    Audio492832_PlaylistManager.setLastPlaylist(expander.build());
    intent.putExtra("com.misadex.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio492832_track_files);
    intent.putExtra("com.misadex.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio492832_track_titles);
    intent.putExtra("com.misadex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio492832_track_descriptions);
    intent.putExtra("com.misadex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio492832_track_types);
    intent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", "Audio492832_playlist.json");
    intent.putExtra("com.misadex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on first use or gives the existing one the current playlist, restores the
   * scroll position saved by savePlaybackState, and consumes any pending auto-play once a service
   * is connected.
   */
  void refreshPlaylistView() {
    if (recyclerView == null)
      return;
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio492832));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean playing = false;
        playing = playlist.isSamePlaylist(audioService.getPlaylist());
        // A pending auto-play starts only when the service is stopped, or paused on another list.
        // The requested track is dropped either way.
        if (audioService.isStopped() ||
          audioService.isPaused() && !playing)
          playTrackAt(autoPlayTrack);
        autoPlayTrack = -1;
      } else {
        // With no auto-play pending there is nothing left to do.
        if (!autoPlayPending)
          return;
        boolean playing = false;
        playing = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
          audioService.isPaused() && !playing)
          playTrackAt(0);
      }
      autoPlayPending = false;
    }
  }

  /**
   * Saves the first fully visible row (0 when none is), plus the playlist's player state and
   * current index, into the activity's own preferences.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstPosition == RecyclerView.NO_POSITION)
        firstPosition = 0;
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstPosition);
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
   * Back from the write-settings screen: if writing is now allowed, the stored sound request
   * continues to the storage permission step; otherwise it is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingRequestArg != -1)
          ensureStoragePermission(pendingRequestCode, pendingRequestArg);
      } else {
        pendingRequestCode = -1;
        pendingRequestArg = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * Inflates the controls, wires buttons and the list, restores dialog and title state, and
   * decides auto-play: a fresh launch not from a notification plays once ready. If the manager is
   * idle, an expandable playlist is loaded through it (its result arrives later by broadcast);
   * otherwise the playlist is built directly from the resource arrays. If the manager is busy,
   * only the refresh flags and spinner are restored.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    boolean showingInfo = false;
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio492832_activity_title);
    ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      viewStub.setInflatedId(View.NO_ID);
      View view = viewStub.inflate();
      if (view == null)
        viewStub.setVisibility(View.GONE);
    }
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (fallbackTitleId == -1)
      fallbackTitleId = AppUtils.getAppNameId(this);
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null)
        showingInfo = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);
      refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    boolean fromNotification = false;
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // For example, a launch from a notification or a restart after rotation leaves autoPlayPending
    // false, so playback is not restarted.
    autoPlayPending = savedInstanceState == null && !fromNotification;
    if (!Audio492832_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Audio492832_track_types, R.array.Audio492832_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // One day, 86,400,000 ms; it becomes 0 when an info dialog is being restored.
        long maxAge = 24 * 60 * 60 * 1000L;
        if (showingTrackInfo || showingInfo)
          maxAge = 0L;
        loadPlaylistFromService(maxAge);
      } else {
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.name = "Audio492832/playlist_926935_700909_492832";
        expander = expander.addTracks(this, R.array.Audio492832_track_files, R.array.Audio492832_track_titles,
          R.array.Audio492832_track_descriptions, R.array.Audio492832_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleModeSetting();
        expander.repeatMode = getRepeatModeSetting();
        expander.id = getClass().getName();
        playlist = expander.build();
        refreshPlaylistView();
      }
    } else {
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio492832_track_types, R.array.Audio492832_track_files);
      }
      if (Audio492832_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    applyThemeColors(-1);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Captures the info dialog's live scroll offset before saving, and parcels pendingItem only when
   * a fetch is pending so onCreate can restart it.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingItem != null)
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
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
   * Delegates to the shared checker with the "material" argument.
   */
  @Override
  protected boolean isParentReachable() {
    return reachability.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    String[] className = getResources().getStringArray(R.array.activity_000_classes);
    return className;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Binds the audio service unless already bound or binding, binds the cache service each time,
   * registers each receiver once, and refreshes the controls from the service if it is already
   * connected.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.misadex.audio.action.START", null, Audio492832.this, AudioService.class);
      intent.putExtra("com.misadex.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    bindService(new Intent("com.misadex.AudioCache.action.START", null, Audio492832.this, AudioCacheService.class),
      cacheConnection, Context.BIND_AUTO_CREATE);
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.misadex.broadcast.STATE_CHANGED");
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
      IntentFilter filter = new IntentFilter("com.misadex.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.misadex.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.misadex.Audio492832.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.misadex.Audio492832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.misadex.Audio492832.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.misadex.Audio492832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.misadex.Audio492832.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    refreshPlayerUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
   * unbinds both services and removes the receivers. Nulling seekBar also stops progressRunner
   * from rescheduling.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio492832_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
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
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * Looks the seek bar up on every call and returns if it is missing. When the service holds this
   * list, sets max, position, both time labels and the title (only if none is shown yet or it
   * reads no_track), starts the progress loop while playing, and lets user drags seek. Otherwise
   * the controls are reset to their idle state.
   */
  private void refreshPlayerUi() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar == null)
      return;
    if (audioService != null && isCurrentPlaylistPlaying()) {
      seekBar.setEnabled(true);
      if (audioService.hasTrack()) {
        seekBar.setMax(audioService.getDuration());
        if (titleView == null || statusText == null ||
          statusText.equals(getString(R.string.no_track))) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        String time;
        if (position != -1) {
          seekBar.setProgress(position);
          time = TimeFormatter.format(position);
        } else {
          seekBar.setProgress(0);
          time = "0:00";
        }
        setCurrentTime(time);
        position = audioService.getDuration();
        if (position != -1)
          time = TimeFormatter.format(position);
        else
          time = "0:00";
        setTotalTime(time);
        if (audioService.isPlaying())
          seekBar.postDelayed(progressRunner, 1000L);
      } else {
        seekBar.setProgress(0);
      }
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // A drag updates the time label always, but seeks only while the service still holds
          // this list.
          if (fromUser && audioService != null) {
            if (isCurrentPlaylistPlaying())
              audioService.seekTo(progress);  
            setCurrentTime(TimeFormatter.format(progress));
          }
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
      });
      updatePlayPauseButtons(audioService.isPlaying());
    } else {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      resetBlink();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
  }

  /**
   * Coming back to an expandable playlist, the manager's status decides the action: EXPANDED
   * expands again, SAVED reloads the saved file with a one-day max age.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Audio492832_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long maxAge = 24 * 60 * 60 * 1000L;
        loadPlaylistFromService(maxAge);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * The list position is saved on every pause so refreshPlaylistView can restore it.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    configChanging = false;
  }

  /**
   * Cancels a metadata fetch still running and drops the item and service references.
   */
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

  /**
   * A color of -1 means no swatch; otherwise it tints the controls bar background. The theme color
   * is then passed on to applyThemeColors.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int themeColor) {
    if (color != -1) {
      toolbarColor = color;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null)
        layout.setBackgroundColor(toolbarColor);
    }
    applyThemeColors(themeColor);
  }

  /**
   * A defaultColor of -1 derives the primary color from the toolbar_theme style; otherwise
   * defaultColor is used. The secondary color is derived from that style and the primary color, or
   * equals the primary color when the style is missing. Primary tints the transport buttons, title
   * and times; secondary tints the shuffle and repeat indicators until their update methods
   * re-tint them.
   */
  private void applyThemeColors(int defaultColor) {
    if (defaultColor == -1) {
      int defaultStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (defaultStyle != 0) {
        primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, defaultStyle));
      }
    } else {
      primaryColor = defaultColor;
    }
    secondaryColor = primaryColor;
    int secondaryStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (secondaryStyle != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, secondaryStyle), primaryColor);
    }
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null)
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null)
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null)
      textView.setTextColor(primaryColor);
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null)
      textView.setTextColor(primaryColor);
    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null)
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null)
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null)
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null)
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null)
      textView.setTextColor(primaryColor);
  }
}
