package com.lordenia.songs;

import android.widget.Toast;

final class Audioplayer_1583596070_cd50e80b4e_ToastRunnable implements
    Runnable {
  final Audioplayer_1583596070_cd50e80b4e this$0;

  Audioplayer_1583596070_cd50e80b4e_ToastRunnable(
      Audioplayer_1583596070_cd50e80b4e this$0) {
    this.this$0 = this$0;
  }

  /**
   * Dismisses dialog 3 and shows a long toast; this$0 serves as the toast's Context.
   */
  @Override
  public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0,
        R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
