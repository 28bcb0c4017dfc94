/*
 * Error callback for a failed track-info request. It writes none of the track fields, leaves
 * infoLoaded alone and never calls clearPendingLoad, so earlier values remain.
 */
package com.lordenia.songs;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure in a long toast, using outer as the Context.
 */
final class Audioplayer_1583596291_dce00bd596_ToastRunnable implements Runnable {
    final Audioplayer_1583596291_dce00bd596 outer;

    Audioplayer_1583596291_dce00bd596_ToastRunnable(Audioplayer_1583596291_dce00bd596 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
        		Toast.LENGTH_LONG).show();
    }
}
