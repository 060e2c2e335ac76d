package com.meldetec.doaqunutoffline;

/**
 * States of an interstitial ad, as InterstitialHelperBase.getState() reports them.
 */
public final class InterstitialState {

    public static final int IDLE = 0;
    public static final int SHOWING = 1;
    public static final int CLOSED = 2;
    public static final int FAILED = 3;

    private InterstitialState() {
    }
}
