package com.misadex;

/**
 * The status of a SHOUTcast stream as its server's 7.html page lists it: current listeners, status,
 * peak, max, unique listeners, bitrate (kbit/s) and the current song.
 */
final class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero when the source is connected. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    StreamInfo(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The single shared "no stream data" instance; callers compare it by identity. */
    static StreamInfo empty() {
        return EMPTY;
    }

    /** The current song, or "" when there is none. */
    String getSongTitle() {
        return songTitle;
    }
}
