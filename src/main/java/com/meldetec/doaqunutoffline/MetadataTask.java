package com.meldetec.doaqunutoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background tasks that fetch a track's details for the track info dialog. P is what
 * a task reads (an asset descriptor or a URL), R what it hands to the main thread. The screen
 * keeps the running task in one field so it can cancel whichever kind it started.
 */
abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {

    interface Listener {
        void onMetadataLoaded(String title, String album, String artist, String year);
    }

    /**
     * Title, album, artist and year, in that order, from a retriever whose data source is set; a
     * tag the file lacks is null.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null tags (the source could not be read) deliver nulls, so the screen falls back to the
     * playlist's title.
     */
    static void deliver(Listener listener, String[] tags) {
        if (tags == null) {
            tags = new String[4];
        }
        listener.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
