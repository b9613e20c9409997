package com.misadex;

import android.content.Context;
import android.net.Uri;
import android.support.v4.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * The entries of one cache file: track URL to CacheItem. Every method holds the map's lock, and
 * the listeners are called after it is released, on the caller's thread. A setter that changes
 * stored data reports the entry to statusListener; that is how the service learns of unsaved
 * changes. Null or empty keys are ignored.
 */
public class AudioCacheMap {
    
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    
    /**
     * Stands for "no map"; it is never registered or changed.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    
    volatile CacheBinding.StatusListener statusListener;
    volatile DeleteListener deleteListener;
    
    private final Map<String, CacheItem> items = new HashMap<>();
    
    AudioCacheMap(DeleteListener listener) {
        deleteListener = listener;
    }
    
    private static boolean isKey(String key) {
        return key != null && key.length() > 0;
    }
    
    private static CacheItem copy(CacheItem item) {
        final CacheItem copy = new CacheItem();
        copy.state = item.state;
        copy.available = item.available;
        copy.fileName = item.fileName;
        copy.progress = item.progress;
        return copy;
    }
    
    /**
     * The entry for key, created with the defaults when absent. The caller holds the lock.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
    
    private void changed(String key, CacheItem.CacheState state) {
        final CacheBinding.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, state);
    }
    
    void setStatus(String key, CacheItem.CacheState state) {
        if (!isKey(key) || state == null) return;
        synchronized (this) {
            if (items.containsKey(key) && items.get(key).state == state) return;
            entry(key).state = state;
        }
        changed(key, state);
    }
    
    void setAvailable(String key, boolean available) {
        if (!isKey(key)) return;
        final CacheItem.CacheState state;
        synchronized (this) {
            if (items.containsKey(key) && items.get(key).available == available) return;
            final CacheItem item = entry(key);
            item.available = available;
            state = item.state;
        }
        changed(key, state);
    }
    
    void setProgress(String key, int progress) {
        if (!isKey(key)) return;
        final CacheItem.CacheState state;
        synchronized (this) {
            if (items.containsKey(key) && items.get(key).progress == progress) return;
            final CacheItem item = entry(key);
            item.progress = progress;
            state = item.state;
        }
        changed(key, state);
    }
    
    /**
     * Records path as the entry's file. A different earlier file is deleted here, and the outcome
     * goes to deleteListener.
     */
    void setPath(String key, String path) {
        if (!isKey(key)) return;
        if (path == null) path = "";
        final CacheItem.CacheState state;
        final String oldPath;
        synchronized (this) {
            if (items.containsKey(key) && items.get(key).fileName.equals(path)) return;
            final CacheItem item = entry(key);
            oldPath = item.fileName;
            item.fileName = path;
            state = item.state;
        }
        changed(key, state);
        
        final DeleteListener listener = deleteListener;
        if (oldPath.length() > 0 && new File(oldPath).exists()) {
            final boolean deleted = new File(oldPath).delete();
            if (listener != null) listener.onDeleteResult(key, oldPath, deleted);
        }
    }
    
    /**
     * NONE for an unknown key.
     */
    synchronized CacheItem.CacheState getStatus(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }
    
    synchronized boolean isTracked(String key) {
        return isKey(key) && items.containsKey(key);
    }
    
    /**
     * The entry has a file that may be played.
     */
    synchronized boolean isCached(String key) {
        final CacheItem item = isKey(key) ? items.get(key) : null;
        return item != null && item.available && item.fileName.length() > 0;
    }
    
    /**
     * A copy of the entry, or CacheItem.empty() for an unknown key.
     */
    synchronized CacheItem getItem(String key) {
        final CacheItem item = isKey(key) ? items.get(key) : null;
        return item != null ? copy(item) : CacheItem.empty();
    }
    
    /**
     * For a tracked key, the file of its entry ("" if none). Anything else is taken as a stored
     * file name: an absolute one is returned as it is, a relative one is resolved in the cache
     * directory.
     */
    synchronized String getFilePath(String keyOrFileName) {
        if (!isKey(keyOrFileName)) return "";
        final CacheItem item = items.get(keyOrFileName);
        if (item != null) return item.fileName;
        if (keyOrFileName.startsWith("/")) return keyOrFileName;
        return getCacheDirectory() + "/" + keyOrFileName;
    }
    
    /**
     * files/audio_cache in the app's private storage, not created here; "" without a Context.
     */
    String getCacheDirectory() {
        final Context context = NetworkChecker.appContext();
        if (context == null) return "";
        return new File(context.getFilesDir(), "audio_cache").getAbsolutePath();
    }
    
    /**
     * The file a download of key goes to: the SHA-1 of the key in hex plus the extension of the
     * URL's last segment (1 to 5 letters or digits, lower-cased). The same key gives the same file
     * in every map.
     */
    String createPath(String key) {
        String extension = "";
        final String segment = Uri.parse(key).getLastPathSegment();
        final int dot = segment != null ? segment.lastIndexOf('.') : -1;
        if (dot >= 0 && segment.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) {
            extension = segment.substring(dot).toLowerCase(Locale.US);
        }
        try {
            final StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes(UTF_8))) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return getCacheDirectory() + "/" + hex + extension;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
    
    /**
     * Takes the entries this map lacks from other. Of the entries both have, this map's wins,
     * except that an entry without a file takes other's file and availability. Nobody is notified
     * and no file is deleted.
     */
    void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) return;
        final Map<String, CacheItem> theirs = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                theirs.put(e.getKey(), copy(e.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : theirs.entrySet()) {
                final CacheItem mine = items.get(e.getKey());
                if (mine == null) {
                    items.put(e.getKey(), e.getValue());
                } else if (mine.fileName.length() == 0) {
                    mine.fileName = e.getValue().fileName;
                    mine.available = e.getValue().available;
                }
            }
        }
    }
    
    /**
     * Reads a map written by writeTo. A download or playback that was running when it was saved
     * is over: DOWNLOADING comes back QUEUED, PLAYING and STREAMING come back STOPPED.
     */
    static AudioCacheMap readFrom(File file) throws IOException {
        final byte[] data;
        synchronized (AudioCacheMap.class) {
            data = new AtomicFile(file).readFully();
        }
        final AudioCacheMap map = new AudioCacheMap(null);
        try {
            final JSONObject json = new JSONObject(new String(data, UTF_8)).getJSONObject("items");
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                final JSONObject o = json.getJSONObject(key);
                final CacheItem item = new CacheItem();
                try {
                    item.state = CacheItem.CacheState.valueOf(o.optString("state", "NONE"));
                } catch (IllegalArgumentException e) {
                    item.state = CacheItem.CacheState.NONE;
                }
                if (item.state == CacheItem.CacheState.DOWNLOADING) {
                    item.state = CacheItem.CacheState.QUEUED;
                } else if (item.state == CacheItem.CacheState.PLAYING ||
                        item.state == CacheItem.CacheState.STREAMING) {
                    item.state = CacheItem.CacheState.STOPPED;
                }
                item.available = o.optBoolean("available");
                item.fileName = o.optString("fileName");
                item.progress = o.optInt("progress");
                map.items.put(key, item);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return map;
    }
    
    /**
     * Writes a snapshot as UTF-8 JSON: {"version":1,"items":{url:{state,available,fileName,
     * progress}}}.
     */
    void writeTo(File file) throws IOException {
        final JSONObject json = new JSONObject();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                    final CacheItem item = e.getValue();
                    json.put(e.getKey(), new JSONObject()
                        .put("state", item.state.name())
                        .put("available", item.available)
                        .put("fileName", item.fileName)
                        .put("progress", item.progress));
                }
            }
            final byte[] data = new JSONObject().put("version", 1).put("items", json)
                .toString().getBytes(UTF_8);
            synchronized (AudioCacheMap.class) {
                final AtomicFile atomicFile = new AtomicFile(file);
                final FileOutputStream out = atomicFile.startWrite();
                try {
                    out.write(data);
                    atomicFile.finishWrite(out);
                } catch (IOException e) {
                    atomicFile.failWrite(out);
                    throw e;
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
    
    interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }
}
