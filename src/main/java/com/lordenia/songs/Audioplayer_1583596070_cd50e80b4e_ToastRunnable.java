package com.lordenia.songs;

import android.widget.Toast;

final class Audioplayer_1583596070_cd50e80b4e_ToastRunnable implements
    Runnable {
  final Audioplayer_1583596070_cd50e80b4e activity;

  Audioplayer_1583596070_cd50e80b4e_ToastRunnable(
      Audioplayer_1583596070_cd50e80b4e activity) {
    this.activity = activity;
  }

  /**
   * Dismisses dialog 3 and shows a long toast; activity serves as the toast's Context.
   */
  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity,
        R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
