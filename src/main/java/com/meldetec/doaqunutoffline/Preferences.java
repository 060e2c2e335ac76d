package com.meldetec.doaqunutoffline;

/**
 * The app's preferences singleton, created on first use of Holder.
 */
public class Preferences {

    static class Holder {
        static final Preferences INSTANCE = new Preferences();
    }

    private Preferences() {
    }
}
