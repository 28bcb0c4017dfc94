/*
 * Built by createErrorRunnable of the 1d2f9dd230 screen; the screen's info fields and
 * infoDialogShown are not touched, so they keep whatever values they had.
 */
package com.lordenia.songs;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audioplayer_1583596154_1d2f9dd230_ToastRunnable
    implements Runnable
{

    final Audioplayer_1583596154_1d2f9dd230 audioplayer;

    Audioplayer_1583596154_1d2f9dd230_ToastRunnable(Audioplayer_1583596154_1d2f9dd230 player)
    {
        audioplayer = player;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
