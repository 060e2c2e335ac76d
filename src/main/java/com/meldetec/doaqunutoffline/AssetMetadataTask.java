/*
 * Fills in the tags of an asset track: doInBackground reads them from the first descriptor it is
 * given, and onPostExecute hands the result, null after a failure, to the listener through
 * deliver.
 */
package com.meldetec.doaqunutoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the app's assets. The descriptor is closed when done.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, String[]> {
    private final MetadataTask.Listener listener;

    AssetMetadataTask(MetadataTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length pick out the track's bytes, since an asset descriptor can point
            // into a larger file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every return path, so the retriever and descriptor are released whether
            // reading succeeded or not.
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }
}
