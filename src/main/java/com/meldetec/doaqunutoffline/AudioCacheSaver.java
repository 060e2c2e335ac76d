/*
 * Each request runs on the IntentService worker thread, one after another, so two saves of the
 * same file never interleave. The saved file is in the format AudioCacheMap.write produces and
 * AudioCacheLoader reads back. The only result is the broadcast.
 */
package com.meldetec.doaqunutoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of each start request to the app-private file it names, then
 * broadcasts SAVED or ERROR with that FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * These match AudioCacheLoader's key strings, so one filename extra serves both services.
     */
    public static final String EXTRA_AUDIO_CACHE = "com.meldetec.doaqunutoffline.extra.AUDIO_CACHE";
    public static final String EXTRA_FILENAME = "com.meldetec.doaqunutoffline.extra.FILENAME";

    public static final String BROADCAST_SAVED = "com.meldetec.doaqunutoffline.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.meldetec.doaqunutoffline.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        // An empty or missing filename, or no map, skips the write and is reported as ERROR.
        boolean ok = filename != null && filename.length() > 0 && cache != null;
        if (ok) {
            DataOutputStream out = null;
            try {
                // Mode 0 is Context.MODE_PRIVATE, which replaces any earlier file of that name.
                out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, 0)));
                cache.write(out);
                // Closing here flushes the buffer, so a failed flush counts as a failed save;
                // nulling out stops finally from closing it again.
                out.close();
                out = null;
            } catch (IOException e) {
                ok = false;
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // the write already failed and is reported below
                    }
                }
            }
        }

        Intent broadcast = new Intent();
        broadcast.setAction(ok ? BROADCAST_SAVED : BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename goes back unchanged, null included, so a receiver can match the broadcast
        // to its request.
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }
}
