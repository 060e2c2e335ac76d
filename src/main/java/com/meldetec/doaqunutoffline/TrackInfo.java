package com.meldetec.doaqunutoffline;

/**
 * A track's artist, album and year, as Audio160666_TrackInfoCallback reads them.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
