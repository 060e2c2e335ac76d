package com.meldetec.doaqunutoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval milliseconds on the main thread while running is set. The owner
 * starts it by posting runnable on handler and setting running, and stops it by removing the
 * callbacks and clearing running.
 */
public class Blinker {
    public final Handler handler;
    public final Runnable runnable;
    public volatile boolean running;
    public long interval = 500;

    public Blinker(final Runnable task) {
        this.handler = new Handler(Looper.getMainLooper());
        this.runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
