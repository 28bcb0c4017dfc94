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
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
