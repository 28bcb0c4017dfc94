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
		// 1 is Toast.LENGTH_LONG; this replaces dialog 3 when no track info is available.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
