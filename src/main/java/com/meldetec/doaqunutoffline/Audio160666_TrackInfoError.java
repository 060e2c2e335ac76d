/*
 * Runnable for a failed track lookup that dismisses dialog 3 and shows a long toast saying track
 * info is unavailable.
 */
package com.meldetec.doaqunutoffline;

import android.widget.Toast;

final class Audio160666_TrackInfoError implements Runnable {
    final Audio160666 owner;

    Audio160666_TrackInfoError(Audio160666 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
