/*
 * Fills the owner's track-info fields from the AudioItem alone, setting only the title and path
 * and leaving the rest blank. It then marks the info ready and shows dialog 2 in place of dialog
 * 3.
 */
package com.lordenia.songs;

final class ShowTrackRunnable
	implements Runnable
{
	final Audioplayer_1583596242_5299154571 owner;
	final AudioItem item;

	ShowTrackRunnable(Audioplayer_1583596242_5299154571 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.resetTrackInfoRequest();
		// Called before the fields are set, whereas TrackInfoCallback calls it after
		// applyTrackInfo.
		owner.prepareTrackDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoComment = "";
		owner.trackInfoNotes = "";
		owner.trackInfoSource = item.path;
		owner.applyTrackInfo();
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
