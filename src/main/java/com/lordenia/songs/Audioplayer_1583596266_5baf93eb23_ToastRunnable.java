/*
 * Error path for a failed track-info request. Unlike the other callbacks, it writes none of the
 * track fields and never calls resetTrackInfoRequest, so trackDialogShown and the earlier values
 * stay as they were.
 */
package com.lordenia.songs;

import android.widget.Toast;

final class Audioplayer_1583596266_5baf93eb23_ToastRunnable implements Runnable {
    final Audioplayer_1583596266_5baf93eb23 activity;

    Audioplayer_1583596266_5baf93eb23_ToastRunnable(final Audioplayer_1583596266_5baf93eb23 audioplayer) {
        this.activity = audioplayer;
    }

    /**
     * Removes dialog 3 and shows a long toast. No track dialog opens on this path.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
