/*
 * Base for interstitial helpers that hold back a caller's action until an interstitial is done
 * with. show stores the action and either runs it at once or leaves it pending. It runs at once
 * when the state is idle, when tryShow reports failure, or when the state is FAILED. Otherwise
 * dismiss or onClosed run it later, depending on what the subclass's getState returns. Static
 * fields, shared by all subclasses, hold one audio broadcast receiver, added with registerReceiver
 * and removed with unregisterReceiver. While awaitingItem is set, that receiver copies the current
 * item from a Paused broadcast.
 */
package com.meldetec.doaqunutoffline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    static Context appContext;

    boolean adsEnabled = true;

    protected abstract boolean isReady(Activity activity);

    protected abstract boolean isLoaded();

    /**
     * A subclass can implement this to act on the Activity.
     */
    protected void onActivityStart(Activity activity) {
    }

    /**
     * Runs the pending action if the state is SHOWING or CLOSED.
     */
    protected final void dismiss() {

        // Unlike onClosed, this also runs the action while the state is still SHOWING.
        if (getState() == InterstitialState.SHOWING || getState() == InterstitialState.CLOSED) {
            runPendingAction();
        }
        Logger.log();
    }

    protected final void onClosed() {
        // The action only runs once the state is CLOSED; in any other state it stays pending.
        if (getState() == InterstitialState.CLOSED) {
            runPendingAction();
        }
        Logger.log();
    }

    /**
     * Holds at most one action; each show call overwrites it without running the previous one.
     */
    private Runnable pendingAction;

    /**
     * While true, the next Paused broadcast stores its item in currentItem and clears this flag,
     * so only the first pause is captured.
     */
    static boolean awaitingItem;
    static boolean interstitialPaused;
    static AudioItem currentItem;
    /**
     * One receiver for the whole process; null means it is not registered.
     */
    private static AudioServiceReceiver audioStateReceiver;

    protected abstract int getState();

    static void registerReceiver(Context context) {
        // The null check makes repeated calls do nothing, so the receiver is registered at most
        // once until unregisterReceiver runs.
        if (InterstitialHelperBase.audioStateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldetec.doaqunutoffline.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            InterstitialHelperBase.audioStateReceiver = new AudioServiceReceiver();
            context.registerReceiver(InterstitialHelperBase.audioStateReceiver, filter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (InterstitialHelperBase.audioStateReceiver != null) {
            try {
                // Android throws IllegalArgumentException for a receiver not registered with this
                // context; it is caught so the field below is still cleared.
                context.unregisterReceiver(InterstitialHelperBase.audioStateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            InterstitialHelperBase.audioStateReceiver = null;
        }
    }

    /**
     * Calls run on the currently pending action and sets it to null.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            // Cleared after running so a later dismiss or onClosed cannot run the same action
            // twice.
            pendingAction = null;
        }
    }

    protected abstract boolean tryShow(Activity activity);

    /**
     * Tries to show an interstitial.
     *
     * @param activity The Activity the interstitial shows from.
     * @param action   The pending action to run.
     * @return True if the interstitial was shown, false otherwise.
     */
    public final boolean show(Activity activity, Runnable action) {

        // Stored first so that every path below can run it through runPendingAction.
        pendingAction = action;
        // When idle, the action runs now and no ad is tried, so none shows after it.
        if (getState() == InterstitialState.IDLE) {
            runPendingAction();
            Logger.log();
            return false;
        }

        boolean didShow = tryShow(activity);
        // Example: tryShow returns true but the state has become FAILED; the action runs now and
        // show returns false. On success the action waits for dismiss or onClosed.
        if (!didShow || getState() == InterstitialState.FAILED) {
            runPendingAction();
            Logger.log();
            didShow = false;
        }
        return didShow;
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("com.meldetec.doaqunutoffline.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.meldetec.doaqunutoffline.extra.STATE");
                    // The state extra is turned into an AudioService.State by its constant name;
                    // only Paused is acted on.
                    switch (AudioService.State.valueOf(state)) {
                        case Paused:
                            if (InterstitialHelperBase.awaitingItem) {
                                InterstitialHelperBase.currentItem = intent
                                        .getParcelableExtra("com.meldetec.doaqunutoffline.extra.CURRENT_ITEM");
                                InterstitialHelperBase.awaitingItem = false;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

}
