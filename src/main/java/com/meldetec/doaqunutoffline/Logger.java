package com.meldetec.doaqunutoffline;

import android.util.Log;

/**
 * The app's logger. log() writes a debug line naming the method that called it.
 */
public class Logger {

    private static final String TAG = "Logger";

    private static class Holder {
        static final Logger INSTANCE = new Logger();
    }

    private Logger() {
    }

    public static Logger getInstance() {
        return Holder.INSTANCE;
    }

    public static void log() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (stack.length > 1) {
            Log.d(TAG, stack[1].getClassName() + "." + stack[1].getMethodName());
        }
    }
}
