/*
 * Holds one AudioplayerActivity and acts only on it when run: it is the target of the dialog call
 * and the Context of the toast, and none of its fields are written.
 */
package com.lordenia.songs;

import android.widget.Toast;

final class AudioplayerActivity_ToastRunnable implements Runnable {
    final AudioplayerActivity activity;

    AudioplayerActivity_ToastRunnable(AudioplayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and reports that the track info could not be fetched.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
