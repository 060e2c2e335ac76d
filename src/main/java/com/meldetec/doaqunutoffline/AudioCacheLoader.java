package com.meldetec.doaqunutoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the app-private file a start request names back into an AudioCacheMap and broadcasts
 * LOADED with the map and FILENAME, or ERROR with FILENAME for a missing or unreadable file.
 */
public class AudioCacheLoader extends IntentService {
    public static final String EXTRA_AUDIO_CACHE = "com.meldetec.doaqunutoffline.extra.AUDIO_CACHE";
    public static final String EXTRA_FILENAME = "com.meldetec.doaqunutoffline.extra.FILENAME";

    public static final String BROADCAST_LOADED = "com.meldetec.doaqunutoffline.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_ERROR = "com.meldetec.doaqunutoffline.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            DataInputStream in = null;
            try {
                // FileNotFoundException, an IOException, when the file was never saved
                in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
                cache = AudioCacheMap.read(in);
            } catch (IOException | IllegalArgumentException e) {
                // IllegalArgumentException: a status name no constant has, so not our file
                cache = null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // the map, if any, is already read
                    }
                }
            }
        }

        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        if (cache != null) {
            broadcast.setAction(BROADCAST_LOADED);
            broadcast.putExtra(EXTRA_AUDIO_CACHE, cache);
        } else {
            broadcast.setAction(BROADCAST_ERROR);
        }
        sendBroadcast(broadcast);
    }
}
