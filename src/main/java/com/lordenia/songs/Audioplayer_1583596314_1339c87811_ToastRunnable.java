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
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
        }
}
