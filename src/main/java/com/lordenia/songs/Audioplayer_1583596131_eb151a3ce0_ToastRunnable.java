package com.lordenia.songs;

import android.widget.Toast;

final class Audioplayer_1583596131_eb151a3ce0_ToastRunnable
implements Runnable {
    final /* synthetic */ Audioplayer_1583596131_eb151a3ce0 this$0;

    Audioplayer_1583596131_eb151a3ce0_ToastRunnable(Audioplayer_1583596131_eb151a3ce0 audioplayer_1583596131_eb151a3ce0) {
        this.this$0 = audioplayer_1583596131_eb151a3ce0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG. Dialog 3 is dismissed first so the message is not
        // hidden behind it.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
