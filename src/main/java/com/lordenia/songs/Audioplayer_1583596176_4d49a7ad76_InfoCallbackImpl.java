/*
 * Built per item by createInfoCallback of the 4d49a7ad76 screen; onTrackInfo swaps dialog 3 for
 * dialog 2 after writing the owner's six track fields and rebuilding infoDialogText.
 */
package com.lordenia.songs;

/**
 * Fills the owner's track fields for one item. A null info leaves group, version and album as
 * empty strings, never null.
 */
final class Audioplayer_1583596176_4d49a7ad76_InfoCallbackImpl implements InfoCallback {
	final AudioItem item;
	final Audioplayer_1583596176_4d49a7ad76 owner;

	Audioplayer_1583596176_4d49a7ad76_InfoCallbackImpl(Audioplayer_1583596176_4d49a7ad76 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
        owner.resetTrackInfoRequest();
		owner.trackTitle = item.title;
		if (info != null) {
			owner.trackGroup = info.artist;
			// The version line shows the info's year.
			owner.trackVersion = info.year;
			owner.trackAlbum = info.album;
		} else {
			owner.trackGroup = "";
			owner.trackVersion = "";
			owner.trackAlbum = "";
		}
		
		// Always emptied, whether or not info is present, so no earlier item's value remains.
		owner.trackAlbumDetails = "";
		owner.trackFile = item.path;
		owner.applyTrackInfo();
		// trackInfoLoaded is set before prepareTrackDialog and showDialog(2) run, after dialog 3 has been
		// removed.
		owner.trackInfoLoaded = true;
		owner.prepareTrackDialog();
		owner.showDialog(2);
	}
}
