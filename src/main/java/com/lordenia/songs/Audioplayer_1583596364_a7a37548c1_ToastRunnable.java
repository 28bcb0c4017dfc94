/*
 * Dismisses the owner's dialog 3 and then shows a long toast saying the track info could not be
 * read, using the owner activity as the toast's context.
 */
package com.lordenia.songs;

import android.widget.Toast;

final class Audioplayer_1583596364_a7a37548c1_ToastRunnable implements Runnable {
    final Audioplayer_1583596364_a7a37548c1 owner;

    Audioplayer_1583596364_a7a37548c1_ToastRunnable(final Audioplayer_1583596364_a7a37548c1 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // The info fields and trackInfoReady are left unchanged.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
