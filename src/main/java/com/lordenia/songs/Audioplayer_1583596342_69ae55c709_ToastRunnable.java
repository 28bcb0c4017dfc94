/*
 * Error callback for a failed track-info request. It leaves the screen's info fields, infoLoaded
 * and the pending request untouched, so infoDialogText keeps its last composed value.
 */
package com.lordenia.songs;

import android.widget.Toast;

final class Audioplayer_1583596342_69ae55c709_ToastRunnable
    implements Runnable
{

    Audioplayer_1583596342_69ae55c709_ToastRunnable(Audioplayer_1583596342_69ae55c709 activity)
    {
        outer = activity;
    }

    /**
     * Closes dialog 3 and shows a long toast instead of the info dialog.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, com.lordenia.songs.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1583596342_69ae55c709 outer;
}
