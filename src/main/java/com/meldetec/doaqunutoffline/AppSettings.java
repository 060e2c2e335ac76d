package com.meldetec.doaqunutoffline;

/**
 * The app's settings singleton, created on first use of Holder.
 */
public class AppSettings {

    static class Holder {
        static final AppSettings INSTANCE = new AppSettings();
    }

    private AppSettings() {
    }
}
