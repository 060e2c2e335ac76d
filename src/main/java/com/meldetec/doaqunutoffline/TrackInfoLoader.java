package com.meldetec.doaqunutoffline;

/**
 * Holds the callback type of Audio160666$16.
 */
final class TrackInfoLoader {

    interface TrackCallback {
        void onTrackResult(TrackData trackData);

        void onStringResult(String text, int status);
    }
}
