package com.meldetec.doaqunutoffline;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Playback settings kept in the app's shared preferences.
 */
public class PodcastPreferences {

    /**
     * The stored mode, or STREAM when nothing (or no PlaybackMode name) is stored.
     */
    public static PlaybackMode getPlaybackMode(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.meldetec.doaqunutoffline.PodcastPreferences", Context.MODE_PRIVATE);
        String name = sharedPreferences.getString("PLAYBACK_MODE", PlaybackMode.STREAM.name());
        try {
            return PlaybackMode.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlaybackMode.STREAM;
        }
    }
}
