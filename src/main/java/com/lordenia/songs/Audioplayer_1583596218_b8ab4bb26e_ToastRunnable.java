/*
 * Built by createErrorRunnable of the b8ab4bb26e screen; run leaves every info field and
 * trackInfoVisible as they were.
 */
package com.lordenia.songs;

import android.widget.Toast;

final class Audioplayer_1583596218_b8ab4bb26e_ToastRunnable implements Runnable {
	final Audioplayer_1583596218_b8ab4bb26e	outer;

	Audioplayer_1583596218_b8ab4bb26e_ToastRunnable(Audioplayer_1583596218_b8ab4bb26e outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
