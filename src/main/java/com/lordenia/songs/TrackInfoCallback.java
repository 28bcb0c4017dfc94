/*
 * Copies a TrackInfo result for one AudioItem into the owner's track-info fields, applies them,
 * marks them ready and shows dialog 2 in place of dialog 3.
 */
package com.lordenia.songs;

final class TrackInfoCallback
	implements InfoCallback
{
	final Audioplayer_1583596242_5299154571 owner;
	final AudioItem item;

	TrackInfoCallback(Audioplayer_1583596242_5299154571 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.resetTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		// A null info still opens the dialog, with artist, album and comment left blank. The title
		// and path always come from the item.
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoComment = info.comment;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoComment = "";
		}
		owner.trackInfoNotes = "";
		owner.trackInfoSource = item.path;
		owner.applyTrackInfo();
		owner.trackInfoReady = true;
		owner.prepareTrackDialog();
		owner.showDialog(2);
	}
}
