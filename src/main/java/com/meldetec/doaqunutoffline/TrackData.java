package com.meldetec.doaqunutoffline;

/**
 * A SHOUTCAST server's status: the numbers and song title of its 7.html page. The shared empty
 * instance stands for "no stream data".
 */
public final class TrackData {
    private static final TrackData EMPTY = new TrackData(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /**
     * Arguments in the order of the status page's fields.
     */
    TrackData(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static TrackData empty() {
        return EMPTY;
    }

    /**
     * Never null; "" when the server names no song.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
