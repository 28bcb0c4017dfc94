/*
 * Built by createErrorRunnable of the eb151a3ce0 screen; run touches only dialog 3 and the toast,
 * so the info fields and showingTrackInfo keep their earlier values.
 */
package com.lordenia.songs;

import android.widget.Toast;

final class Audioplayer_1583596131_eb151a3ce0_ToastRunnable
implements Runnable {
    final Audioplayer_1583596131_eb151a3ce0 activity;

    Audioplayer_1583596131_eb151a3ce0_ToastRunnable(Audioplayer_1583596131_eb151a3ce0 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is dismissed first so the message is not hidden behind it.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
