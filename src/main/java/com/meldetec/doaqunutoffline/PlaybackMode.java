package com.meldetec.doaqunutoffline;

/**
 * How remote tracks are played: streamed from their URL, or downloaded to the cache first.
 */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD
}
