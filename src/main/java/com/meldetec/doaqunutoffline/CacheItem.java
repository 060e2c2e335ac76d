package com.meldetec.doaqunutoffline;

/**
 * State of one remote track in the audio cache, keyed by its url.
 */
public class CacheItem {
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String url = "";
    // Empty until a download path is assigned
    public String localPath = "";
    public boolean downloaded;
    public Status status = Status.NONE;
    public int downloadId;
    // Saved play position in milliseconds
    public int position;

    /**
     * A new item on every call, so a caller changing it never alters another caller's item.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
