/*
 * Runs playlist loading, expansion and saving as queued requests on a background worker, and
 * reports each outcome through local broadcasts. Callers build intents with the LOAD, EXPAND, SAVE
 * or CANCEL actions. onHandleIntent handles these one at a time, while onStartCommand picks up
 * cancellation so that it can reach work already running. The current step is recorded both in the
 * status field and in shared preferences, and the static helpers read the preferences so other
 * components can query it without the service instance. The most recently loaded or expanded
 * playlist is held in a static field, and expansion and saving read it as their input.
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

public class Audio492836_PlaylistManager extends IntentService {

    /**
     * Shared across service instances. LOAD and EXPAND store their result here, and EXPAND and
     * SAVE take their input from it, so an expand or save without an earlier successful load or
     * expand ends in an error status.
     */
    private static Playlist lastPlaylist = null;

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Reads shared preferences rather than the instance field, so the answer reflects the last
     * status written by whichever service instance ran most recently.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    private static final String ACTION_PREFIX = "com.misadex.Audio492836.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String ACTION_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.misadex.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.misadex.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.misadex.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.misadex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.misadex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.misadex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.misadex.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.misadex.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.misadex.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * One day: 1000 ms × 60 × 60 × 24 = 86,400,000 ms. It applies when a LOAD intent carries no
     * max-age extra.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * onStartCommand and onDestroy use these fields on the main thread, while onHandleIntent uses
     * them on the IntentService worker thread, so they are volatile to keep each thread's view
     * current.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.Builder playlistExpander;
    /**
     * Set by a CANCEL request and not cleared again in this instance, so any LOAD or EXPAND
     * handled later by the same instance reports a cancelled outcome.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public Audio492836_PlaylistManager() {
        super("Audio492836_PlaylistManager");
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored. A stored value must be an exact
     * PlaylistStatus name, because valueOf throws on any other string.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.misadex.Audio492836.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Updates the in-memory copy that broadcasts and onDestroy read, then persists it. commit
     * writes synchronously, so getStatus called afterwards from elsewhere sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.misadex.Audio492836.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is left running so a save in progress is not cut
        // off. Otherwise a busy loader is stopped by forcing its state to CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                // tell the playlistLoader to stop immediately because its parent service
                // is being killed
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status.
        if (playlistExpander != null && (playlistExpander.isExpanding() || playlistExpander.isBuilding())) {
            // tell the playlistExpander to stop immediately because its parent service
            // is being killed
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp, unlike the one-day
     * default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String file) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio492836_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, file);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String file = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            // An absent or empty file name fails before any loader is created. The error broadcast
            // carries ERROR_LOADING and, only when the name is empty rather than null, the file
            // name.
            if (file == null || "".equals(file)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(file, null);
                return;
            }
            Playlist playlist = loadPlaylist(file, maxAgeMillis);
            // Checked after loading because a CANCEL can arrive on the main thread while load
            // runs. The service-wide flag, the loader's own state and any expander left from an
            // earlier EXPAND in this instance all count.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(file, null);
            }
            else if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so receivers that call getLastPlaylist
                    // find this playlist.
                    setLastPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, file);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else {
                // Reached for stale, missing or unreadable files. EXTRA_STATUS tells receivers
                // which case occurred, for example STALE, NOT_FOUND or ERROR_LOADING as set by
                // loadPlaylist.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, file);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever lastPlaylist holds. savePlaylist reports ERROR_SAVING if it is null
            // or no file name is given.
            Playlist playlist = lastPlaylist;
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, fileName);
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlistWithMarkers = lastPlaylist;
            if (playlistWithMarkers == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistID = playlistWithMarkers.id;
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A save after expansion needs both the flag and a file name other than the empty
            // string.
            boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlistWithEntries = null;
            // A CANCEL that arrived before expansion started stops here, before anything is built.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistWithMarkers.id);
                return;
            }
            else if (playlistWithMarkers != null) {
                Resources res = getResources();
                if (res != null) {
                    this.playlistExpander = new Playlist.Builder(playlistWithMarkers.id, playlistWithMarkers.name);
                    if (playlistExpander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // The current index, repeat mode, position and shuffle mode are copied so
                        // that the expanded playlist keeps the playback state of the playlist it
                        // replaces.
                        playlistExpander.currentIndex = playlistWithMarkers.currentIndex;
                        playlistExpander.repeatMode = playlistWithMarkers.repeatMode;
                        playlistExpander.currentPosition = playlistWithMarkers.currentPosition;
                        playlistExpander.shuffleMode = playlistWithMarkers.shuffleMode;
                        playlistWithEntries = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // report whether the expansion was cancelled, succeeded or failed; a successfully
            // expanded playlist is saved to the file when requested
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
            }
            else if (playlistWithEntries != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is given the playlist as it stood before expansion. lastPlaylist is
                // replaced with the expanded one only afterwards.
                AudioService.onPlaylistExpanded(playlistWithMarkers);

                if (playlistWithEntries != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setLastPlaylist(playlistWithEntries);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistWithEntries.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }

                // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after a requested
                // save the final status is no longer EXPANDED.
                if (saveAfterExpanding) {
                    savePlaylist(playlistWithEntries, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
            }
        }
        else if (ACTION_CANCEL.equals(action)) {
            // cancel requests are handled in onStartCommand
        }
    }

    /**
     * Returns null when the playlist is stale, cancelled, failed or missing. Status is set to
     * STALE, FRESH, NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.playlistLoader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader loader = this.playlistLoader;
        if (loader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // The time is taken before load, so the age is measured from the moment loading began.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, fileName);
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now,
                // the age exceeds the limit and the file is STALE. A timestamp in the future gives
                // a negative age, which is also treated as stale.
                long age = now - playlistLoader.timestamp;
                // a maximum age of zero or less accepts a playlist of any age
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistLoader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears about the playlist only when it is fresh. Stale, failed and
                // cancelled loads skip this call.
                AudioService.onPlaylistLoaded(playlist);
            } else {
                setStatus(playlistLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
                        : PlaylistStatus.ERROR_LOADING);
                return null;
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static void setLastPlaylist(Playlist playlist) {
        Audio492836_PlaylistManager.lastPlaylist = playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
        // waits for earlier requests. This is what lets CANCEL interrupt a load or expansion that
        // is already running.
        if (intent != null &&  ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which applies its own cancellation rules to
            // any loader or expander still busy.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it when its
        // turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty file name, or an IOException all end at the
        // ERROR_SAVING broadcast below. Only a successful save returns early.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // save the new playlist to the file (will replace existing property "mark"
            // elements with additional elements)
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            // The saving loader sits in the shared field, so CANCEL can reach it, while onDestroy
            // leaves it alone as long as the status is SAVING.
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Reads the instance status field, so callers set the failure status first. The file name and
     * playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
