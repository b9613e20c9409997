package com.misadex;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. For an ASSET item the url is a path relative to the playlist's folder;
 * for every other type it is an http(s) URL.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track. The codes of the *_track_types resource arrays are the lower-case
     * constant names.
     */
    public enum TrackType {
        ASSET, REMOTE, STREAM, PODCAST, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** A podcast feed or a playlist file stands for tracks that are fetched at expansion. */
        boolean isExpandable() {
            return this == PODCAST || this == PLAYLIST;
        }

        String code() {
            return name().toLowerCase(Locale.US);
        }

        /**
         * Maps a track-type code (trimmed, any case) to its type. Without a known code the type is
         * chosen from the file: an http(s) .m3u or .pls file is a PLAYLIST, any other http(s)
         * file is REMOTE and anything else is an ASSET.
         */
        static TrackType fromCode(String code, String file) {
            if (code != null) {
                for (TrackType type : values()) {
                    if (type.name().equalsIgnoreCase(code.trim())) {
                        return type;
                    }
                }
            }
            String path = file == null ? "" : file.trim().toLowerCase(Locale.US);
            if (!path.startsWith("http://") && !path.startsWith("https://")) {
                return ASSET;
            }
            path = path.replaceFirst("[?#].*", "");
            return path.endsWith(".m3u") || path.endsWith(".pls") ? PLAYLIST : REMOTE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String composer;
    public String genre;
    public String shoutcast;
    public String albumArtist;
    public String trackArtist;
    public TrackType type;

    public AudioItem(String url, String title, String description, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type != null ? type : TrackType.ASSET;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** The URL is on the network, so share texts carry it. */
    public boolean isRemote() {
        return type != TrackType.ASSET;
    }

    /** An on-demand remote file that may be cached or downloaded. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /** The same track: the same object, or the same URL and type. The empty item matches no other. */
    public boolean isSameAs(AudioItem other) {
        return other == this || (other != null && url != null && url.equals(other.url) && type == other.type);
    }

    public static boolean same(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    /** A shared placeholder that is the same as no real item. Callers must not change it. */
    public static AudioItem empty() {
        return EMPTY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        for (String value : new String[] { url, title, description, artist, album, year, composer, genre,
                shoutcast, albumArtist, trackArtist }) {
            out.writeString(value);
        }
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.composer = in.readString();
            item.genre = in.readString();
            item.shoutcast = in.readString();
            item.albumArtist = in.readString();
            item.trackArtist = in.readString();
            // An unknown or missing name gives ASSET.
            item.type = TrackType.fromCode(in.readString(), null);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
