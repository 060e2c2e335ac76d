package com.meldetec.doaqunutoffline;

/**
 * The app's settings singleton, created on first use of Holder.
 */
public class Settings2 {

    static class Holder {
        static final Settings2 INSTANCE = new Settings2();
    }

    private Settings2() {
    }
}
