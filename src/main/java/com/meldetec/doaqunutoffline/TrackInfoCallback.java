/*
 * Carries the artist, album and year loaded for a track back to its caller, as one TrackInfo.
 */
package com.meldetec.doaqunutoffline;

interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
