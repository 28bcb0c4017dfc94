/*
 * Built by createErrorRunnable of the 4d49a7ad76 screen; the owner is both the activity whose
 * dialog 3 is removed and the toast's Context.
 */
package com.lordenia.songs;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast. The owner's track fields are left unchanged.
 */
final class Audioplayer_1583596176_4d49a7ad76_ToastRunnable implements Runnable {
	final Audioplayer_1583596176_4d49a7ad76 owner;

	Audioplayer_1583596176_4d49a7ad76_ToastRunnable(Audioplayer_1583596176_4d49a7ad76 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
