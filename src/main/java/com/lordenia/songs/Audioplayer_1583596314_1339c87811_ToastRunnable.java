/*
 * Error callback for a failed track-info request. It leaves the info fields, showingTrackInfo and
 * the pending request as they were, and shows unable_to_get_track_info in a long toast with the
 * screen as Context.
 */
package com.lordenia.songs;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audioplayer_1583596314_1339c87811_ToastRunnable implements Runnable {
    final Audioplayer_1583596314_1339c87811 activity;

    Audioplayer_1583596314_1339c87811_ToastRunnable(Audioplayer_1583596314_1339c87811 audioplayer) {
        this.activity = audioplayer;
        }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
}
