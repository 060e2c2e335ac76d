package com.meldetec.doaqunutoffline;

/**
 * Holds the callback type of Audio160666_TrackDataCallback.
 */
final class TrackInfoLoader {

    interface TrackCallback {
        void onTrackResult(TrackData trackData);

        void onStringResult(String text, int status);
    }
}
