/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports results as local broadcasts. The last loaded or expanded playlist sits in a static field
 * shared with other classes. Each status change is also written to shared preferences, so static
 * helpers such as readStatus can check progress from any context. Loading goes through a
 * PlaylistLoader, and expanding builds a new playlist from four resource string arrays through
 * Playlist.Builder and can chain into a save. Cancel requests are acted on in onStartCommand,
 * which flags the loader or builder in use.
 */
package com.misadex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio492785_PlaylistManager extends IntentService
{
/**
 * Static, so it outlives a service instance; replaced after each successful load or expand and
 * read by SAVE and EXPAND.
 */
private static Playlist currentPlaylist = null;
/**
 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent uses
 * these fields on the worker thread.
 */
private volatile com.misadex.Playlist.PlaylistLoader playlistFile;
private volatile com.misadex.Playlist.Builder expander;
/**
 * Set only by a CANCEL request; checked after a load and before an expand.
 */
private volatile boolean cancelled;
private android.support.v4.content.LocalBroadcastManager broadcastManager;
/**
 * In-memory copy of the last status written to preferences, used for the STATUS extra in
 * broadcasts.
 */
private volatile PlaylistStatus status;

public Audio492785_PlaylistManager()
{
    super("Audio492785_PlaylistManager");
    playlistFile = null;
    expander = null;
    cancelled = false;
    status = PlaylistStatus.UNKNOWN;
}

/**
 * A maximum age of 0 turns the age check in loadPlaylist off; LOAD requests without this extra
 * default to 86400000 ms (one day) in onHandleIntent.
 */
static Intent createLoadIntent(Context context, String filename)
{
    Intent intent = new Intent("com.misadex.Audio492785.PlaylistManager.action.LOAD", null, context, Audio492785_PlaylistManager.class);
    intent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.misadex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
}

/**
 * Returns a playlist only when the load succeeds, is not cancelled and passes the age check, after
 * marking FRESH and notifying AudioService; the other paths return null.
 */
private Playlist loadPlaylist(String filename, long maxAgeMillis)
{
    playlistFile = new com.misadex.Playlist.PlaylistLoader();
    com.misadex.Playlist.PlaylistLoader loader = playlistFile;
    Playlist playlist = null;
    if (loader != null)
    {
        PlaylistStatus playliststatus;
        try
        {
            // The clock is read before the load, so age is measured from the start of the load.
            long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            // A cancelled load returns null and leaves the status as the caller set it; a failed
            // load returns null with ERROR_LOADING.
            if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
            {
                // Example: a file stamped 25 hours before now has an age of 90000000 ms, above the
                // default 86400000, so it is rejected.
                long age = now - playlistFile.timestamp;
                // a positive maximum age rejects files that are too old or dated in the future
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // readPlaylist can also throw; an IOException here reaches the catch below and
                // sets ERROR_LOADING before FRESH is ever set.
                playlist = playlistFile.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            if (playlistFile.hasFailed())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException must be caught before IOException because it is a subclass; in
            // the other order the code would not compile.
            playliststatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            playliststatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(playliststatus);
    }
    return playlist;
}

/**
 * Reads the same preferences file that setStatus writes and falls back to UNKNOWN when the key is
 * absent; a stored name that is not a PlaylistStatus constant makes valueOf throw.
 */
static PlaylistStatus readStatus(ContextWrapper contextwrapper)
{
    PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.misadex.Audio492785.PlaylistManager", 0);
    return sharedpreferences != null && sharedpreferences.contains("STATUS")
            ? PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : playliststatus;
}

public static String getActionPrefix()
{
    return "com.misadex.Audio492785.PlaylistManager.";
}

static void setCurrentPlaylist(Playlist playlist)
{
    currentPlaylist = playlist;
}

/**
 * Saves only a non-null playlist to a non-empty file name. Success marks SAVED and broadcasts
 * PLAYLIST_SAVED with the file name; a bad argument or an IOException ends in ERROR_SAVING and an
 * error broadcast.
 */
private void savePlaylist(Playlist playlist, String filename)
{
    if (playlist != null && filename != null && !"".equals(filename))
    {
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new com.misadex.Playlist.PlaylistLoader(playlist);
        if (playlistFile == null)
        {
            return;
        }
        try
        {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
}

/**
 * commit writes synchronously, so readStatus sees the new value as soon as this returns.
 */
private void setStatus(PlaylistStatus playliststatus)
{
    status = playliststatus;
    SharedPreferences sharedpreferences = getSharedPreferences("com.misadex.Audio492785.PlaylistManager", 0);
    if (sharedpreferences != null)
    {
        SharedPreferences.Editor editor = sharedpreferences.edit();
        if (editor != null)
        {
            editor.putString("STATUS", playliststatus.name());
            editor.commit();
        }
    }
}

/**
 * The STATUS extra is taken from the field, so setStatus must run before this; the file name and
 * playlist id are added only when non-null.
 */
private void broadcastError(String filename, String playlistId)
{
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.misadex.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
    {
        intent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null)
    {
        intent.putExtra("com.misadex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
}

static Playlist getCurrentPlaylist()
{
    return currentPlaylist;
}

static boolean isExpanding(ContextWrapper contextwrapper)
{
    return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
}

static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
{
    PlaylistStatus playliststatus = readStatus(contextwrapper);
    return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
}

static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
{
    PlaylistStatus playliststatus = readStatus(contextwrapper);
    return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
}

@Override
public void onCreate()
{
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
}

@Override
public void onDestroy()
{
    // A running or pending load is cancelled on destroy, but not while the status is SAVING, so an
    // in-progress save is left alone.
    if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
    {
        playlistFile.state = com.misadex.Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning()))
    {
        expander.cancel();
    }
    super.onDestroy();
}

@Override
protected void onHandleIntent(Intent intent)
{
    if (intent == null)
    {
        return;
    }
    String action = intent.getAction();
    if ("com.misadex.Audio492785.PlaylistManager.action.LOAD".equals(action))
    {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.misadex.PlaylistManager.extra.FILENAME");
        long maxAgeMillis = intent.getLongExtra("com.misadex.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A missing or empty file name fails before any loader is created.
        if (filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }
        Playlist loaded = loadPlaylist(filename, maxAgeMillis);
        // Checked after loadPlaylist returns, so a cancel during the load turns any result, even
        // one already marked FRESH, into CANCELLED_LOADING.
        if (cancelled || playlistFile != null && playlistFile.isCancelled() || expander != null && expander.isCancelled())
        {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
        }
        if (loaded != null)
        {
            if (loaded != null)
            {
                Intent intent1 = new Intent();
                intent1.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                intent1.addCategory("android.intent.category.DEFAULT");
                // currentPlaylist is replaced before the broadcast, so receivers calling
                // getCurrentPlaylist see the new playlist.
                currentPlaylist = loaded;
                intent1.putExtra("com.misadex.PlaylistManager.extra.FILENAME", filename);
                intent1.putExtra("com.misadex.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                broadcastManager.sendBroadcast(intent1);
            }
            return;
        } else
        {
            Intent intent1 = new Intent();
            intent1.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            intent1.addCategory("android.intent.category.DEFAULT");
            // Carries the status that loadPlaylist left, so receivers can tell a stale file from a
            // missing or unreadable one.
            intent1.putExtra("com.misadex.PlaylistManager.extra.STATUS", status.name());
            intent1.putExtra("com.misadex.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent1);
            return;
        }
    }
    if ("com.misadex.Audio492785.PlaylistManager.action.EXPAND".equals(action))
    {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist source = currentPlaylist;
        if (source == null)
        {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        String playlistId = source.id;
        int filesResId = intent.getIntExtra("com.misadex.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.misadex.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.misadex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.misadex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.misadex.PlaylistManager.extra.FILENAME");
        boolean flag;
        // An empty file name turns the follow-up save off; a missing one (null) still reads the
        // flag, and savePlaylist then rejects it with ERROR_SAVING.
        if ("".equals(filename))
        {
            flag = false;
        } else
        {
            flag = intent.getBooleanExtra("com.misadex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        }
        Playlist expanded;
        if (cancelled)
        {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            expanded = null;
            return;
        } else
        {
            expanded = null;
            if (source != null)
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    // Kept in the field before building so that a CANCEL handled on the main
                    // thread can call cancel on it during the build.
                    expander = new com.misadex.Playlist.Builder(source.id, source.name);
                    if (expander != null)
                    {
                        String files[] = resources.getStringArray(filesResId);
                        String titles[] = resources.getStringArray(titlesResId);
                        String descriptions[] = resources.getStringArray(descriptionsResId);
                        String trackTypes[] = resources.getStringArray(trackTypesResId);
                        expander.description = source.description;
                        expander.category = source.category;
                        expander.artwork = source.artwork;
                        expander.settings = source.settings;
                        // The new playlist copies id, name, description, category, artwork and
                        // settings from the source and takes its tracks from the four arrays.
                        expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
        }
        // A builder cancelled during the build gives CANCELLED_EXPANDING even if build still
        // returned a playlist.
        if (expander != null && expander.isCancelled())
        {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
        }
        if (expanded != null)
        {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the source playlist, and this happens before currentPlaylist
            // is replaced by the expanded one.
            AudioService.onPlaylistExpanded(source);
            if (expanded != null)
            {
                Intent intent2 = new Intent();
                intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                intent2.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = expanded;
                intent2.putExtra("com.misadex.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                broadcastManager.sendBroadcast(intent2);
            }
            if (flag)
            {
                // The chained save writes the expanded playlist under the request's file name and
                // sends its own success or error broadcast.
                savePlaylist(expanded, filename);
                return;
            }
        } else
        {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }
        return;
    }
    if ("com.misadex.Audio492785.PlaylistManager.action.SAVE".equals(action))
    {
        // SAVE writes whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.misadex.PlaylistManager.extra.FILENAME"));
        return;
    }
    "com.misadex.Audio492785.PlaylistManager.action.CANCEL".equals(action);
}

@Override
public int onStartCommand(Intent intent, int flags, int startId)
{
    // cancelling is handled here because onHandleIntent runs the queued work one item at a time
    if (intent != null && "com.misadex.Audio492785.PlaylistManager.action.CANCEL".equals(intent.getAction()))
    {
        // This runs on the main thread as the intent arrives, so the loader or builder in use by
        // onHandleIntent is flagged at once; the intent is still passed to super afterwards.
        cancelled = true;
        if (playlistFile != null)
        {
            playlistFile.state = com.misadex.Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null)
        {
            expander.cancel();
        }
        // Once destroyed, onDestroy cancels any loader or builder still pending or running.
        stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
}

}
