package com.lordenia.songs;

import android.widget.Toast;

final class TrackInfoErrorRunnable
	implements Runnable
{
	final Audioplayer_1583596242_5299154571 owner;

	TrackInfoErrorRunnable(Audioplayer_1583596242_5299154571 activity)
	{
		owner = activity;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// This replaces dialog 3 when no track info is available.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
