/*
 * Passes a track lookup's results for one AudioItem to the Audio160666 screen: track data opens
 * its info display, and some text results are kept.
 */
package com.meldetec.doaqunutoffline;

final class Audio160666_TrackDataCallback implements TrackInfoLoader.TrackCallback {
    final Audio160666 owner;
    final AudioItem audioItem;

    Audio160666_TrackDataCallback(Audio160666 activity, AudioItem item) {
        owner = activity;
        audioItem = item;
    }

    @Override
    public final void onTrackResult(TrackData trackData) {
        owner.showTrackInfo(audioItem, trackData);
    }

    @Override
    public final void onStringResult(String text, int status) {
        // Only status -3 and -1 keep the text in lastBadHtml; other statuses drop it.
        switch(status) {
            case -3:
            // Both statuses share this assignment, so a later one of either status replaces the
            // earlier text.
            case -1: {
                owner.lastBadHtml = text;
            }
        }
    }
}
