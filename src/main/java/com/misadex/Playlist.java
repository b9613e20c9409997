/*
 * Keeps an ordered list of tracks with a cursor, the modes that steer how previous and next move
 * that cursor, and the resource rows and metadata the list came from. Builder turns resource rows
 * into AudioItems. When it is filled on a worker thread, it also fetches podcast feeds and PLS or
 * M3U files and expands them into their tracks; build then copies its fields into a fresh
 * Playlist. PlaylistLoader saves a JSON snapshot, taken under the playlist's lock, and reads it
 * back in two calls: load, then readPlaylist. Both helpers keep volatile progress fields that
 * other threads may poll, and a cancel flag that their long loops check between steps.
 */
package com.misadex;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with a cursor, its modes, its identity and the resource rows it was
 * built from. The screen, the AudioService and the playlist manager share one instance by
 * reference, so every instance method holds the instance's lock.
 */
public class Playlist {

    /**
     * Tag for the warnings logged when a row cannot be expanded or a saved file is malformed.
     */
    private static final String TAG = "Playlist";
    /**
     * One generator shared by every shuffle call.
     */
    private static final Random RANDOM = new Random();

    /**
     * Of these modes, previous and next look only at ALL_TRACKS, which makes them wrap at the
     * ends; OFF and ONE_TRACK both leave the cursor at the edge.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum AdvanceReason { MANUAL }

    public enum PlaylistSource { AUTOMATIC }

    /** The owning screen's class name; with name, the playlist's identity. */
    public String id;
    /** "Audio4928NN/playlist_926935_700909_4928NN". */
    public String name;
    /** The asset folder of the ASSET items. */
    public String folder;
    /**
     * Set by build from the builder, or by readPlaylist from the saved name, with OFF when that
     * name is missing or unknown.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current item. The field is public and may hold a stale value, so readers go
     * through getCurrentIndex, which re-checks the range.
     */
    public int currentIndex = -1;
    /**
     * Copied unchanged by build and by the loader; nothing in this class moves it.
     */
    public int currentPosition;
    public String description;
    public String artwork;
    public String author;
    public String category;
    public String version;
    public String date;
    public String language;
    public String settings;
    /**
     * The nine metadata strings above are saved together under "meta" and read back from there; a
     * missing key reads as null.
     */
    public String extras;
    /** When PlaylistLoader.readPlaylist made this object, or 0. */
    public long loadedAt;
    /** The unexpanded resource rows. */
    public String[] files = new String[0];
    /**
     * Parallel to files by index. A shorter array is read through Builder.row, which yields null
     * past its end.
     */
    public String[] titles = new String[0];
    public String[] descriptions = new String[0];
    public String[] trackTypes = new String[0];

    /**
     * Saved by toJson under "source" as the constant's name.
     */
    PlaylistSource source = PlaylistSource.AUTOMATIC;
    /**
     * The expanded tracks. Outside the synchronized methods it is touched only while a new
     * playlist is being filled, before anyone else holds it, and by toJson under this object's
     * lock.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();

    /**
     * Package-private, so instances come from Builder.build or PlaylistLoader.readPlaylist.
     */
    Playlist() {
    }

    /**
     * True when some row of the resource arrays is a podcast feed or a playlist file, which only
     * the playlist manager can expand.
     */
    public static boolean isExpandable(Context context, int trackTypesArrayRes, int filesArrayRes) {
        // Both arrays are read in full each call; the loop goes by the files array, so a shorter
        // types array gives null type rows for the remaining files.
        String[] types = context.getResources().getStringArray(trackTypesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        for (int i = 0; i < files.length; i++) {
            String file = Builder.row(files, i);
            // Blank file rows are skipped. The first expandable row ends the scan with true.
            if (file != null && file.length() > 0
                    && AudioItem.TrackType.fromCode(Builder.row(types, i), file).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /** Called right before the service's playlist is compared with a screen's; nothing to do. */
    public static void prepare() {
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public synchronized AudioItem getCurrentItem() {
        // Null when there is no valid current index, since getItem rejects -1.
        return getItem(getCurrentIndex());
    }

    public synchronized int getCurrentIndex() {
        // With three items, a stored 5 reads as -1 here, so callers never index past the list.
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    /** Stores a valid index or -1; any other value is ignored. */
    public synchronized void setCurrentIndex(int index) {
        // With three items, 3 is ignored and the old value stays, while -1 clears the cursor.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public synchronized boolean isCurrentIndex(int index) {
        // An invalid index is never current, even when the field holds that same stale value.
        return isValidIndex(index) && index == getCurrentIndex();
    }

    /** Looks the item up by identity first, then as the same track. */
    public synchronized int indexOf(AudioItem item) {
        // A null item matches nothing, rather than reaching List.indexOf.
        if (item == null) {
            return -1;
        }
        int index = items.indexOf(item);
        // The loop runs only while nothing matched by equals; the first item that isSameAs the
        // argument wins.
        for (int i = 0; index == -1 && i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                index = i;
            }
        }
        return index;
    }

    public synchronized int indexOfUrl(String url) {
        // A null url ends the loop at once, giving -1.
        for (int i = 0; url != null && i < items.size(); i++) {
            if (url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** The url of the item at index (the cache key), or null. */
    public synchronized String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** Moves back; from the first item it wraps only under ALL_TRACKS. */
    public synchronized boolean previous() {
        // An empty list is the only case that returns false; at the first item without ALL_TRACKS
        // the cursor stays at 0 and the call still returns true.
        int count = items.size();
        if (count == 0) {
            return false;
        }
        int index = getCurrentIndex();
        // No current item starts at the first one rather than the last.
        if (index == -1) {
            index = 0;
        } else if (index > 0) {
            index--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // With three items at index 0 under ALL_TRACKS this gives 2; under OFF or ONE_TRACK
            // the index stays 0.
            index = count - 1;
        }
        currentIndex = index;
        return true;
    }

    /** Moves on; from the last item it wraps only under ALL_TRACKS, else it stays and returns false. */
    public synchronized boolean next(AdvanceReason reason) {
        // The reason argument is not read; only the count, the cursor and repeatMode decide the
        // move.
        int count = items.size();
        int index = getCurrentIndex();
        if (count == 0) {
            return false;
        } else if (index == -1) {
            index = 0;
        } else if (index < count - 1) {
            index++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // With three items at index 2 this wraps to 0. Under any other mode the next branch
            // returns false and currentIndex keeps 2.
            index = 0;
        } else {
            return false;
        }
        currentIndex = index;
        return true;
    }

    /** Reorders the items at random; the current item stays current. */
    public synchronized void shuffle() {
        // Nothing to reorder for zero or one item, and the cursor is left as it is.
        if (items.size() <= 1) {
            return;
        }
        // Captured before the reorder, because the indices change; it is found again by equals
        // afterwards.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, RANDOM);
        if (current != null) {
            // Without a current item the cursor keeps its previous value, which was already
            // invalid or -1.
            currentIndex = items.indexOf(current);
        }
    }

    /** The same logical playlist, such as a reloaded or expanded copy of this one. */
    public boolean isSamePlaylist(Playlist other) {
        // Not synchronized; it reads only id and name. A null id is never the same playlist, not
        // even as itself.
        return other != null && id != null && id.equals(other.id)
                && (name == null ? other.name == null : name.equals(other.name));
    }

    public boolean isSameInstance(Object other) {
        // Reference equality, unlike isSamePlaylist, which also matches reloaded copies.
        return other == this;
    }

    /** The same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // Identity short-cut, so comparing with itself never takes the lock twice.
        if (other == this) {
            return true;
        }
        if (other == null) {
            return false;
        }
        // Each copy is taken under its own playlist's lock, one after the other. Both locks are
        // never held at once, so two threads comparing in opposite directions cannot deadlock.
        List<AudioItem> mine = copyItems();
        List<AudioItem> theirs = other.copyItems();
        // Different sizes skip the loop; otherwise the first pair that AudioItem.same rejects
        // stops it.
        boolean same = mine.size() == theirs.size();
        for (int i = 0; same && i < mine.size(); i++) {
            same = AudioItem.same(mine.get(i), theirs.get(i));
        }
        return same;
    }

    private synchronized List<AudioItem> copyItems() {
        // A snapshot, so callers can iterate without holding the lock.
        return new ArrayList<AudioItem>(items);
    }

    /**
     * Builds a playlist. A screen fills it from its resource arrays on the main thread; a playlist
     * manager fills it on its worker thread, where podcast feeds and playlist files are fetched and
     * expanded into their tracks.
     */
    public static class Builder {

        /**
         * Runs PENDING, EXPANDING, EXPANDED, BUILDING, BUILT. Volatile so other threads polling
         * the is methods see changes; no is method reports BUILT.
         */
        private enum Phase { PENDING, EXPANDING, EXPANDED, BUILDING, BUILT }

        /**
         * Takes the charset parameter of a Content-Type, with or without quotes: "text/plain;
         * charset=ISO-8859-1" yields ISO-8859-1.
         */
        private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\\s;\"]+)", Pattern.CASE_INSENSITIVE);
        /**
         * Splits a PLS line into key, number and raw value. "File2=song.mp3" gives File, 2 and
         * song.mp3; at most nine digits keep Integer.valueOf within range.
         */
        private static final Pattern PLS_LINE = Pattern.compile("(?i)\\s*(file|title|length)(\\d{1,9})\\s*=(.*)");

        /**
         * The public fields are copied into the playlist by build; null modes fall back to their
         * defaults there.
         */
        public String id;
        public String name;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String artwork;
        public String author;
        public String category;
        public String version;
        public String date;
        public String language;
        public String settings;
        public String extras;
        public long loadedAt;
        public int currentIndex = -1;
        public int currentPosition;
        public String[] files = new String[0];
        public String[] titles = new String[0];
        public String[] descriptions = new String[0];
        public String[] trackTypes = new String[0];

        /**
         * Items in row order; an expanded row adds all its tracks at its place.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Index of the first row not yet turned into items. Both addTracks methods resume from it,
         * so each row is processed once, even over several calls.
         */
        private int processedRows;
        /**
         * Volatile fields, since another thread may cancel or poll while a worker expands or
         * builds.
         */
        private volatile Phase phase = Phase.PENDING;
        private volatile boolean cancelled;
        private volatile boolean failed;

        /**
         * The context is not kept, and id and name stay null until set, so isSamePlaylist is false
         * for the result until they are.
         */
        public Builder(Context context) {
        }

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the rows of four resource arrays, each as one item. Podcast and playlist rows stay unexpanded. */
        public Builder addTracks(Context context, int filesArrayRes, int titlesArrayRes, int descriptionsArrayRes,
                int trackTypesArrayRes) {
            Resources resources = context.getResources();
            // Appends first, so the loop below covers only the rows this call added, together with
            // any left unprocessed by earlier calls.
            appendRows(resources.getStringArray(filesArrayRes), resources.getStringArray(titlesArrayRes),
                    resources.getStringArray(descriptionsArrayRes), resources.getStringArray(trackTypesArrayRes));
            // No network and no phase change, so isPending stays true after this runs on the main
            // thread.
            for (; processedRows < files.length; processedRows++) {
                String file = row(files, processedRows);
                items.add(new AudioItem(file, row(titles, processedRows), row(descriptions, processedRows),
                        AudioItem.TrackType.fromCode(row(trackTypes, processedRows), file)));
            }
            return this;
        }

        /**
         * Adds the rows and expands, in order, every row not yet processed. This fetches over the
         * network, so it runs on a worker thread; after a failed row the rest are skipped.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The phase is EXPANDING for the whole call; the finally sets EXPANDED even if an
            // unchecked exception escapes.
            phase = Phase.EXPANDING;
            try {
                appendRows(files, titles, descriptions, trackTypes);
                // The increment still runs after the row that failed or saw the cancel, so that
                // row counts as processed.
                for (; processedRows < this.files.length && !cancelled && !failed; processedRows++) {
                    expandRow(processedRows);
                }
            } finally {
                phase = Phase.EXPANDED;
            }
            return this;
        }

        /** A new playlist, or null when the builder was cancelled or a row failed to expand. */
        public Playlist build() {
            // Set before the checks, so a caller polling isBuilding sees the build even when it
            // returns null.
            phase = Phase.BUILDING;
            try {
                // A failed row makes the whole playlist null, even though the items before it were
                // expanded.
                if (cancelled || failed) {
                    return null;
                }
                Playlist playlist = new Playlist();
                playlist.id = id;
                playlist.name = name;
                // The asset folder takes the playlist's name.
                playlist.folder = name;
                playlist.source = source;
                playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
                playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
                playlist.description = description;
                playlist.artwork = artwork;
                playlist.author = author;
                playlist.category = category;
                playlist.version = version;
                playlist.date = date;
                playlist.language = language;
                playlist.settings = settings;
                playlist.extras = extras;
                // Cloned, so later writes into the builder's public arrays do not show in the
                // playlist.
                playlist.files = copy(files);
                playlist.titles = copy(titles);
                playlist.descriptions = copy(descriptions);
                playlist.trackTypes = copy(trackTypes);
                // The AudioItem objects themselves are shared with the builder, not copied.
                playlist.items.addAll(items);
                // Set after the items are added, so the index is checked against the final count;
                // 7 with five items leaves -1.
                playlist.setCurrentIndex(currentIndex);
                playlist.currentPosition = currentPosition;
                playlist.loadedAt = loadedAt;
                // A cancel that arrives during build() wins.
                return cancelled ? null : playlist;
            } finally {
                // Runs on every exit, so no is method reports the builder as started once build
                // has returned.
                phase = Phase.BUILT;
            }
        }

        public void cancel() {
            // Only a flag. Expansion stops at its next check: between reads, rows, feed events or
            // PLS and M3U entries.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // True before any expansion, or after it but before build; false once cancelled, like
            // every phase check.
            return in(Phase.PENDING, Phase.EXPANDED);
        }

        public boolean isStarted() {
            return in(Phase.EXPANDING, Phase.EXPANDED, Phase.BUILDING);
        }

        public boolean isRunning() {
            return in(Phase.EXPANDING, Phase.BUILDING);
        }

        public boolean isExpanding() {
            return in(Phase.EXPANDING);
        }

        public boolean isBuilding() {
            return in(Phase.BUILDING);
        }

        private boolean in(Phase... phases) {
            // A cancel overrides every phase, so all phase checks read false after it.
            return !cancelled && Arrays.asList(phases).contains(phase);
        }

        /** A trimmed entry of a row array; null when the array is shorter. */
        static String row(String[] rows, int index) {
            // Null for a null array, an index past its end or a null entry. Row 0 of {" a "} is
            // "a"; row 1 is null.
            return rows != null && index < rows.length && rows[index] != null ? rows[index].trim() : null;
        }

        private static String[] copy(String[] rows) {
            // Null arrays become empty ones, so a playlist's row arrays are never null after
            // build.
            return rows != null ? rows.clone() : new String[0];
        }

        private void appendRows(String[] addFiles, String[] addTitles, String[] addDescriptions, String[] addTypes) {
            // All four arrays follow the length of files. Titles longer than the added files are
            // cut, and shorter ones are padded with null: two rows plus three files with one title
            // give five titles, the last two null.
            int count = files != null ? files.length : 0;
            int added = addFiles != null ? addFiles.length : 0;
            files = join(files, count, addFiles, added);
            titles = join(titles, count, addTitles, added);
            descriptions = join(descriptions, count, addDescriptions, added);
            trackTypes = join(trackTypes, count, addTypes, added);
        }

        private static String[] join(String[] first, int firstCount, String[] second, int secondCount) {
            // Entries pass through row, so they are trimmed, and nulls stand in where a source
            // array is short.
            String[] rows = new String[firstCount + secondCount];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = i < firstCount ? row(first, i) : row(second, i - firstCount);
            }
            return rows;
        }

        private void expandRow(int index) {
            String file = row(files, index);
            String title = row(titles, index);
            String description = row(descriptions, index);
            AudioItem.TrackType type = AudioItem.TrackType.fromCode(row(trackTypes, index), file);
            // Plain rows become a single item without touching the network.
            if (!type.isExpandable()) {
                items.add(new AudioItem(file, title, description, type));
                return;
            }
            try {
                String body = download(file);
                // Null means a cancel arrived during the download; the row adds nothing.
                if (body == null) {
                    return;
                } else if (type == AudioItem.TrackType.PODCAST) {
                    readFeed(body, title, description);
                } else if (body.trim().startsWith("[playlist]")) {
                    readPls(body, file, title, description);
                } else {
                    readM3u(body, file, title, description);
                }
            } catch (IOException | XmlPullParserException e) {
                Log.w(TAG, "Cannot expand " + file, e);
                failed = true;
            }
        }

        /** The body of a 2xx response, following up to 5 redirects; null when cancelled. */
        private String download(String address) throws IOException {
            // Throws for a non-2xx response or too many redirects, which fails the row. Timeouts
            // of 15 s to connect and 30 s per read come from open.
            URLConnection connection = FileDownloadHelper.open(address, null);
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked after each read returns, so a stalled read still waits up to the
                    // read timeout before the cancel is seen.
                    if (cancelled) {
                        return null;
                    }
                    body.write(buffer, 0, n);
                }
                // String.valueOf turns a missing content type into "null", which never matches, so
                // the body falls back to UTF-8.
                Matcher charset = CHARSET.matcher(String.valueOf(connection.getContentType()));
                // An unsupported charset name throws UnsupportedEncodingException, an IOException,
                // so the row fails.
                return body.toString(charset.find() ? charset.group(1) : "UTF-8");
            } finally {
                // Runs on cancel as well, closing the connection on every exit.
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
            }
        }

        /** One REMOTE item for each RSS item with an audio enclosure, in feed order. */
        private void readFeed(String body, String title, String description) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(body));
            boolean inItem = false;
            String url = null;
            String itemTitle = null;
            String itemDescription = null;
            // getName is null on text events, so the tag tests below simply fail for them. A
            // cancel ends the parse with the items already added kept.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                    inItem = true;
                    // Reset at each item start, so one item's title or enclosure does not leak
                    // into the next.
                    url = itemTitle = itemDescription = null;
                } else if (event == XmlPullParser.START_TAG && inItem && "title".equals(tag)) {
                    // Channel-level titles and descriptions are skipped because inItem is still
                    // false; nextText leaves the parser on the closing tag.
                    itemTitle = parser.nextText().trim();
                } else if (event == XmlPullParser.START_TAG && inItem && "description".equals(tag)) {
                    itemDescription = parser.nextText().trim();
                } else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(tag) && url == null) {
                    String mime = parser.getAttributeValue(null, "type");
                    if (mime == null || mime.startsWith("audio/")) {
                        url = parser.getAttributeValue(null, "url");
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                    inItem = false;
                    // Items without a usable enclosure are dropped. Blank item texts fall back to
                    // the row's title and description.
                    if (url != null) {
                        items.add(new AudioItem(url.trim(), or(itemTitle, title), or(itemDescription, description),
                                AudioItem.TrackType.REMOTE));
                    }
                }
            }
        }

        /** A PLS file: FileN, TitleN and LengthN, in the order of N. */
        private void readPls(String body, String base, String title, String description) throws IOException {
            // Sorted by number, so File10 follows File2, and gaps in the numbering do not matter.
            Map<Integer, String[]> entries = new TreeMap<Integer, String[]>();
            List<String> keys = Arrays.asList("file", "title", "length");
            for (String line : body.split("\r?\n")) {
                Matcher matcher = PLS_LINE.matcher(line);
                if (matcher.matches()) {
                    Integer number = Integer.valueOf(matcher.group(2));
                    if (!entries.containsKey(number)) {
                        entries.put(number, new String[3]);
                    }
                    // The slot follows the keys list, so 0 is file, 1 title and 2 length; a
                    // repeated key overwrites. Locale.US keeps "TITLE" lowercasing to "title" in
                    // every locale.
                    entries.get(number)[keys.indexOf(matcher.group(1).toLowerCase(Locale.US))] = matcher.group(3);
                }
            }
            for (String[] entry : entries.values()) {
                if (cancelled) {
                    return;
                }
                // Numbers that have a title or length but no file are skipped.
                if (entry[0] != null) {
                    addEntry(base, entry[0], entry[1], entry[2], title, description);
                }
            }
        }

        /** An M3U file: every line that is not a comment is a URL; #EXTINF:seconds,title describes the next one. */
        private void readM3u(String body, String base, String title, String description) throws IOException {
            // An #EXTINF line's length and title wait here for the next URL line, and apply to
            // that line only.
            String length = null;
            String entryTitle = null;
            for (String line : body.split("\r?\n")) {
                line = line.trim();
                if (cancelled) {
                    return;
                } else if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // "#EXTINF:123,Song" gives length 123 and title Song; without a comma the
                    // whole rest is the length and the title is null.
                    length = line.substring(8, comma < 0 ? line.length() : comma);
                    entryTitle = comma < 0 ? null : line.substring(comma + 1);
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    addEntry(base, line, entryTitle, length, title, description);
                    length = entryTitle = null;
                }
            }
        }

        /** An entry without a positive length is a live stream. */
        private void addEntry(String base, String file, String entryTitle, String length, String title,
                String description) throws IOException {
            double seconds;
            try {
                // A null length throws NullPointerException and text like "abc" throws
                // NumberFormatException; both give 0, which makes a stream.
                seconds = Double.parseDouble(length.trim());
            } catch (NullPointerException | NumberFormatException e) {
                seconds = 0;
            }
            // The entry is resolved against the playlist file's URL, so "b.mp3" lands beside it. A
            // malformed URL throws an IOException that fails the row. "-1" gives STREAM, "245.5"
            // gives REMOTE.
            items.add(new AudioItem(new URL(new URL(base), file.trim()).toString(), or(entryTitle, title), description,
                    seconds > 0 ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.STREAM));
        }

        private static String or(String value, String fallback) {
            // Blank counts as missing; a non-blank value comes back trimmed.
            return value != null && value.trim().length() > 0 ? value.trim() : fallback;
        }
    }

    /**
     * Reads and writes the saved playlist file (JSON, in internal storage). Reading is in two
     * phases: load reads the header and timestamp, then readPlaylist builds the playlist. A manager
     * may set state to CANCELLED from another thread; the loader never overwrites that.
     */
    public static class PlaylistLoader {

        /**
         * Serves both the public state and the private phase.
         */
        public enum LoaderState {
            PENDING, READING_HEADER, HEADER_READ, READING_PLAYLIST, LOADED, WRITING, SAVED, FAILED, CANCELLED
        }

        /**
         * Lets enter swap state by compare-and-set; it needs state to be a volatile field of
         * exactly this name and type.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");

        /**
         * Public, so a manager may set CANCELLED from another thread; enter never replaces that
         * value.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in ms. */
        public volatile long timestamp;

        /**
         * The loader's own progress, which a cancel does not touch; readPlaylist and hasFailed
         * read it.
         */
        private volatile LoaderState phase = LoaderState.PENDING;
        /**
         * Set only by the snapshot constructor, and written by save.
         */
        private JSONObject snapshot;
        /**
         * The parsed file, kept between load and readPlaylist.
         */
        private JSONObject document;

        public PlaylistLoader() {
        }

        /** A loader that saves a snapshot of the playlist as it is now. */
        public PlaylistLoader(Playlist playlist) {
            // The same lock the playlist's synchronized methods take, so toJson reads the items
            // and cursor without them changing underneath it.
            synchronized (playlist) {
                try {
                    snapshot = toJson(playlist);
                } catch (JSONException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }

        /** Reads the file's header and timestamp. A missing file throws FileNotFoundException. */
        public void load(Context context, String filename) throws IOException {
            // Cancelled before starting: nothing is read and neither state nor phase changes.
            if (isCancelled()) {
                return;
            }
            enter(LoaderState.READING_HEADER);
            try {
                // openFileInput throws FileNotFoundException for a missing file; the IOException
                // branch below marks FAILED and rethrows it.
                String text = read(context.openFileInput(filename));
                // Null means cancelled while reading; the phase stays READING_HEADER.
                if (text == null) {
                    return;
                }
                Object json = new JSONTokener(text).nextValue();
                // A body that is not an object, or lacks format 1 (optInt gives 0 when it is
                // missing), fails quietly; hasFailed tells the caller.
                if (!(json instanceof JSONObject) || ((JSONObject) json).optInt("format") != 1) {
                    enter(LoaderState.FAILED);
                    return;
                }
                document = (JSONObject) json;
                // save always writes savedAt; for a file without it, the file's modification time
                // stands in.
                timestamp = document.has("savedAt") ? document.getLong("savedAt")
                        : context.getFileStreamPath(filename).lastModified();
                enter(LoaderState.HEADER_READ);
            } catch (JSONException e) {
                enter(LoaderState.FAILED);
            } catch (IOException e) {
                enter(LoaderState.FAILED);
                throw e;
            }
        }

        /** The playlist of the loaded file, or null when load did not succeed, on cancel or on a bad file. */
        public Playlist readPlaylist(Context context) throws IOException {
            // Only after a load that reached HEADER_READ; a second call finds READING_PLAYLIST or
            // later and returns null.
            if (phase != LoaderState.HEADER_READ || isCancelled()) {
                return null;
            }
            enter(LoaderState.READING_PLAYLIST);
            try {
                // A missing or non-object "playlist" throws JSONException, which moves to FAILED.
                JSONObject json = document.getJSONObject("playlist");
                Playlist playlist = new Playlist();
                playlist.id = text(json, "id");
                playlist.name = text(json, "name");
                playlist.folder = text(json, "folder");
                // mode returns the fallback for a missing or unknown name instead of throwing.
                playlist.repeatMode = mode(RepeatMode.values(), text(json, "repeatMode"), RepeatMode.OFF);
                playlist.shuffleMode = mode(ShuffleMode.values(), text(json, "shuffleMode"), ShuffleMode.SEQUENTIAL);
                playlist.currentPosition = json.optInt("currentPosition");
                // Missing meta, rows or items read as empty.
                JSONObject meta = json.has("meta") ? json.getJSONObject("meta") : new JSONObject();
                playlist.description = text(meta, "description");
                playlist.artwork = text(meta, "artwork");
                playlist.author = text(meta, "author");
                playlist.category = text(meta, "category");
                playlist.version = text(meta, "version");
                playlist.date = text(meta, "date");
                playlist.language = text(meta, "language");
                playlist.settings = text(meta, "settings");
                playlist.extras = text(meta, "extras");
                JSONObject rows = json.has("rows") ? json.getJSONObject("rows") : new JSONObject();
                playlist.files = texts(rows, "files");
                playlist.titles = texts(rows, "titles");
                playlist.descriptions = texts(rows, "descriptions");
                playlist.trackTypes = texts(rows, "trackTypes");
                JSONArray items = json.has("items") ? json.getJSONArray("items") : new JSONArray();
                for (int i = 0; i < items.length(); i++) {
                    // Checked once per item; on a cancel the partly filled playlist is dropped and
                    // the phase stays READING_PLAYLIST.
                    if (isCancelled()) {
                        return null;
                    }
                    AudioItem item = toItem(items.getJSONObject(i));
                    // Items saved without a url are dropped, which can shift later indices.
                    if (item.url != null) {
                        playlist.items.add(item);
                    }
                }
                // Set after the items, so a saved index that now points past the list becomes -1:
                // a saved 4 with three items restored gives -1.
                playlist.setCurrentIndex(json.optInt("currentIndex", -1));
                // The time of this read, not savedAt, which stays in timestamp.
                playlist.loadedAt = System.currentTimeMillis();
                enter(LoaderState.LOADED);
                return playlist;
            } catch (JSONException e) {
                Log.w(TAG, "Bad playlist file", e);
                enter(LoaderState.FAILED);
                return null;
            }
        }

        /** Writes the snapshot to a temporary file and renames it over the file. Runs even when cancelled. */
        public void save(Context context, String filename) throws IOException {
            // No cancel check: a cancelled loader still writes the file, and enter leaves state at
            // CANCELLED.
            enter(LoaderState.WRITING);
            // The temporary file sits beside the target, so the old file stays untouched until the
            // complete new text has been written.
            String temp = filename + ".tmp";
            try {
                long savedAt = System.currentTimeMillis();
                // Wraps the snapshot with the format number that load requires and the save time.
                String text = new JSONObject().put("format", 1).put("savedAt", savedAt).put("playlist", snapshot).toString();
                OutputStream out = context.openFileOutput(temp, Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // A failed rename throws, which the catch below turns into cleanup and FAILED.
                if (!context.getFileStreamPath(temp).renameTo(context.getFileStreamPath(filename))) {
                    throw new IOException("Cannot rename " + temp + " to " + filename);
                }
                // Updated only after the rename succeeds.
                timestamp = savedAt;
                enter(LoaderState.SAVED);
            } catch (IOException | JSONException e) {
                // The temporary file is removed on any failure, and JSONException is wrapped so
                // callers see only IOException.
                context.getFileStreamPath(temp).delete();
                enter(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** A phase ended in failure without an exception, such as a bad file. */
        public boolean hasFailed() {
            // Reads phase, not state, so a failure still shows after a cancel.
            return phase == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isPending() {
            // Waiting for the next call: before load, or between load and readPlaylist.
            return in(LoaderState.PENDING, LoaderState.HEADER_READ);
        }

        public boolean isStarted() {
            return in(LoaderState.READING_HEADER, LoaderState.HEADER_READ, LoaderState.READING_PLAYLIST,
                    LoaderState.WRITING);
        }

        public boolean isRunning() {
            return in(LoaderState.READING_HEADER, LoaderState.READING_PLAYLIST, LoaderState.WRITING);
        }

        public boolean isLoading() {
            return in(LoaderState.READING_HEADER, LoaderState.HEADER_READ, LoaderState.READING_PLAYLIST);
        }

        public boolean isSaving() {
            return in(LoaderState.WRITING);
        }

        public boolean isReadingHeader() {
            return in(LoaderState.READING_HEADER);
        }

        public boolean isReadingPlaylist() {
            return in(LoaderState.HEADER_READ, LoaderState.READING_PLAYLIST);
        }

        private boolean in(LoaderState... phases) {
            // A cancel overrides every phase, so all the is methods read false after it.
            return !isCancelled() && Arrays.asList(phases).contains(phase);
        }

        /** Moves to the next phase; state follows unless it is CANCELLED. */
        private void enter(LoaderState next) {
            // The phase always moves. The loop retries the swap if state changed between the read
            // and the set, so a cancel that lands in between is kept instead of being overwritten.
            phase = next;
            LoaderState current;
            do {
                current = state;
            } while (current != LoaderState.CANCELLED && !STATE.compareAndSet(this, current, next));
        }

        /** The file's text, or null when cancelled while reading. */
        private String read(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked after each read returns; the finally closes the stream on this exit
                    // too.
                    if (isCancelled()) {
                        return null;
                    }
                    out.write(buffer, 0, n);
                }
                // Decoded as UTF-8, the encoding save writes.
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            // Reads the items list directly, so the caller must hold the playlist's lock, as the
            // snapshot constructor does.
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("url", item.url).put("type", item.type.code())
                        .put("title", item.title).put("description", item.description)
                        .put("artist", item.artist).put("album", item.album).put("year", item.year)
                        .put("composer", item.composer).put("genre", item.genre).put("shoutcast", item.shoutcast)
                        .put("albumArtist", item.albumArtist).put("trackArtist", item.trackArtist));
            }
            // org.json's put removes the key for a null value, so null fields are simply absent
            // and read back as null through text. The cursor goes through getCurrentIndex, so a
            // stale index is saved as -1.
            return new JSONObject().put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
                    .put("source", name(playlist.source)).put("repeatMode", name(playlist.repeatMode))
                    .put("shuffleMode", name(playlist.shuffleMode)).put("currentIndex", playlist.getCurrentIndex())
                    .put("currentPosition", playlist.currentPosition)
                    .put("meta", new JSONObject().put("description", playlist.description)
                            .put("artwork", playlist.artwork).put("author", playlist.author)
                            .put("category", playlist.category).put("version", playlist.version)
                            .put("date", playlist.date).put("language", playlist.language)
                            .put("settings", playlist.settings).put("extras", playlist.extras))
                    .put("rows", new JSONObject().put("files", new JSONArray(Arrays.asList(playlist.files)))
                            .put("titles", new JSONArray(Arrays.asList(playlist.titles)))
                            .put("descriptions", new JSONArray(Arrays.asList(playlist.descriptions)))
                            .put("trackTypes", new JSONArray(Arrays.asList(playlist.trackTypes))))
                    .put("items", items);
        }

        private static AudioItem toItem(JSONObject json) {
            // The url also goes to fromCode with the saved type code.
            String url = text(json, "url");
            AudioItem item = new AudioItem(url, text(json, "title"), text(json, "description"),
                    AudioItem.TrackType.fromCode(text(json, "type"), url));
            item.artist = text(json, "artist");
            item.album = text(json, "album");
            item.year = text(json, "year");
            item.composer = text(json, "composer");
            item.genre = text(json, "genre");
            item.shoutcast = text(json, "shoutcast");
            item.albumArtist = text(json, "albumArtist");
            item.trackArtist = text(json, "trackArtist");
            return item;
        }

        /**
         * Null-safe, so a null mode is written as an absent key.
         */
        private static String name(Enum<?> value) {
            return value != null ? value.name() : null;
        }

        /**
         * Unlike Enum.valueOf, a null or unknown name yields the fallback instead of throwing.
         */
        private static <T extends Enum<T>> T mode(T[] values, String name, T fallback) {
            for (T value : values) {
                if (value.name().equals(name)) {
                    return value;
                }
            }
            return fallback;
        }

        private static String text(JSONObject json, String key) {
            // isNull is true for a missing key as well as for JSON null, so both give null; other
            // values come back as strings.
            return json.isNull(key) ? null : json.optString(key);
        }

        private static String[] texts(JSONObject json, String key) throws JSONException {
            // A missing array gives an empty one; JSON null entries stay null.
            JSONArray array = json.has(key) ? json.getJSONArray(key) : new JSONArray();
            String[] texts = new String[array.length()];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = array.isNull(i) ? null : array.getString(i);
            }
            return texts;
        }
    }
}
