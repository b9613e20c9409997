package com.misadex;

import android.media.MediaMetadataRetriever;

/** The title, artist, album and year tags of a file; never null ("" when a tag is missing). */
final class TrackInfo {

    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title != null ? title.trim() : "";
        this.artist = artist != null ? artist.trim() : "";
        this.album = album != null ? album.trim() : "";
        this.year = year != null ? year.trim() : "";
    }

    /**
     * The tags of the retriever's data source. The artist falls back to the album artist, and the
     * year to the first 4 characters of the date when they are digits ("20080111T000000.000Z" gives
     * "2008").
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (artist.length() == 0) {
            artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        String date = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
        if (year.length() == 0 && date.matches("\\d{4}.*")) {
            year = date.substring(0, 4);
        }
        return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE), artist,
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM), year);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value.trim() : "";
    }
}
