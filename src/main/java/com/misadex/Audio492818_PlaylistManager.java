/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. The playlist being worked on is held in a static
 * field shared with callers; a load or expand replaces it and a save writes it out. Each step
 * writes a PlaylistStatus to SharedPreferences, so other components can query progress through the
 * static helpers without a service instance. A CANCEL intent is caught in onStartCommand on the
 * main thread. It marks the in-flight loader or expander cancelled through volatile fields, and
 * the worker checks these once the step returns.
 */
package com.misadex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio492818_PlaylistManager extends IntentService {
  private static final String ACTION_LOAD = "com.misadex.Audio492818.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.misadex.Audio492818.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.misadex.Audio492818.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.misadex.Audio492818.PlaylistManager.action.CANCEL";

  /**
   * Every ACTION_ and broadcast string in this class begins with the prefix returned by
   * getActionPrefix.
   */
  private static final String BROADCAST_ACTION_PREFIX = "com.misadex.Audio492818.PlaylistManager.broadcast.";
  private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
  private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

  public static String getActionPrefix() {
    return "com.misadex.Audio492818.PlaylistManager.";
  }

  /**
   * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
   * the worker thread; nothing resets it, so it stays true for the rest of this instance's life.
   */
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcastManager;

  /**
   * Kept in memory for broadcasts and onDestroy; the persisted copy written by setStatus is what
   * the static helpers read.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.Builder expander;

  /**
   * Static so that it outlives each short-lived service instance and can be read and replaced
   * through getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  public Audio492818_PlaylistManager() {
    super("Audio492818_PlaylistManager");
  }

  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    // commit writes synchronously, so a readStatus call made right after this returns already sees
    // the new status.
    SharedPreferences prefs = this.getSharedPreferences("com.misadex.Audio492818.PlaylistManager",
        Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  static PlaylistStatus readStatus(ContextWrapper context) {
    // If no status has ever been stored, callers get UNKNOWN.
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.misadex.Audio492818.PlaylistManager",
        Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus current = readStatus(context);
    return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus current = readStatus(context);
    return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist selected) {
    currentPlaylist = selected;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While a save is running the loader is left alone, so stopping the service does not mark it
    // cancelled; a load that is still reading is marked CANCELLED.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isReadingHeader() || loader.isReadingPlaylist())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Creates an intent which tells this to load a playlist
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio492818_PlaylistManager.class);
    intent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", filename);
    // infinity
    intent.putExtra("com.misadex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * The current status name is attached so a receiver can tell which kind of failure this was, for
   * example ERROR_SAVING versus CANCELLED_LOADING.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_ACTION_ERROR);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.misadex.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      localIntent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      localIntent.putExtra("com.misadex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(localIntent);
  }

  private Playlist loadPlaylist(String filename, long expiration_millisecs) {
    Playlist result = null;

    // create this here so that we can monitor the load operation and/or stop it if necessary
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // if the age of the playlist we find is older than our expiration time
          // then don't bother loading it
          long age = now - loader.timestamp;
          // A non-positive expiry turns the age check off. With the one-day default of 86400000
          // ms, a file stamped 90000000 ms ago is STALE and nothing is read; a timestamp in the
          // future gives a negative age and is also STALE.
          if (expiration_millisecs > 0 && (age < 0 || age > expiration_millisecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            result = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the new playlist before the caller broadcasts
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(result);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return result;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      // Set again here because expand reaches this method directly, without the SAVING status that
      // the SAVE branch sets.
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);

          // broadcast where we saved it
          Intent localIntent = new Intent();
          localIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
          localIntent.addCategory(Intent.CATEGORY_DEFAULT);
          localIntent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(localIntent);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        Playlist playlist = null;

        final String filename = intent.getStringExtra("com.misadex.PlaylistManager.extra.FILENAME");
        // The one-day default applies only when the extra is absent; createLoadIntent always
        // supplies 0, which disables the age check.
        long expiration = intent.getLongExtra("com.misadex.PlaylistManager.extra.MAX_AGE_MILLISECS",
            86400000L);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          playlist = loadPlaylist(filename, expiration);
          // The flags are checked after loadPlaylist returns, because a cancel that arrives
          // mid-load may leave a partial result; any of the three flags turns the outcome into
          // CANCELLED_LOADING.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              Intent localIntent = new Intent();
              localIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
              localIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The static playlist is replaced before the broadcast, so receivers that call
              // getCurrentPlaylist see the playlist just loaded.
              currentPlaylist = playlist;
              localIntent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", filename);
              localIntent.putExtra("com.misadex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(localIntent);
            }
          } else {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.misadex.PlaylistManager.extra.STATUS", status.name());
            localIntent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(localIntent);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Expansion works on the playlist left by an earlier load or setCurrentPlaylist call; if
        // there is none, it fails straight away with ERROR_EXPANDING.
        Playlist playlistToExpand = currentPlaylist;
        Playlist expandedPlaylist = null;
        if (playlistToExpand == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          String playlistId = playlistToExpand.id;
          int expandedFilesResId = intent.getIntExtra("com.misadex.PlaylistManager.extra.FILES_RES_ID", 0);
          int expandedTitlesResId = intent.getIntExtra("com.misadex.PlaylistManager.extra.TITLES_RES_ID", 0);
          int expandedDescriptionsResId = intent.getIntExtra(
              "com.misadex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int expandedTrackTypesResId = intent.getIntExtra("com.misadex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.misadex.PlaylistManager.extra.FILENAME");
          // An empty filename forces doSave to false. A null filename does not, and savePlaylist
          // then reports ERROR_SAVING.
          boolean doSave = "".equals(filename) ? false : intent.getBooleanExtra(
              "com.misadex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
          } else if (playlistToExpand != null) {
            Resources res = this.getResources();
            if (res != null) {
              // The builder copies the source playlist's id, name and descriptive fields. It is
              // kept in the volatile expander field so that a cancel can stop addTracks or build.
              expander = new Playlist.Builder(playlistToExpand.id, playlistToExpand.name);
              if (expander != null) {
                String[] files = res.getStringArray(expandedFilesResId);
                String[] titles = res.getStringArray(expandedTitlesResId);
                String[] descriptions = res.getStringArray(expandedDescriptionsResId);
                String[] trackTypes = res.getStringArray(expandedTrackTypesResId);
                expander.description = playlistToExpand.description;
                expander.category = playlistToExpand.category;
                expander.author = playlistToExpand.author;
                expander.version = playlistToExpand.version;
                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // Skips this branch when the early cancel check has already broadcast an error, so the
          // error is not reported twice.
          if (status == PlaylistStatus.CANCELLED_EXPANDING) {
            // already reported above
          } else if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService receives the playlist before expansion, while receivers of the
            // broadcast below find the expanded one through currentPlaylist.
            AudioService.onPlaylistExpanded(playlistToExpand);

            if (expandedPlaylist != null) {
              Intent localIntent = new Intent();
              localIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
              localIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              localIntent.putExtra("com.misadex.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              broadcastManager.sendBroadcast(localIntent);
            }

            // The save runs on this same worker thread, so SAVED or ERROR_SAVING replaces EXPANDED
            // before the next queued intent is handled.
            if (doSave) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra("com.misadex.PlaylistManager.extra.FILENAME");

        // Saves whatever playlist is current when this intent is dequeued, which may be the result
        // of an earlier expand in the queue.
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread as soon as the intent arrives, rather than waiting behind a
    // queued load or expand, which is why cancellation happens here. The intent is still passed to
    // super and later reaches onHandleIntent, which ignores it.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      this.stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
