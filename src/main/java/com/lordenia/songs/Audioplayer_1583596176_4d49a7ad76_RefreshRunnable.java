/*
 * Built per item by createNoInfoRunnable of the 4d49a7ad76 screen; run closes dialog 3 and opens
 * dialog 2 for an item with no track info, showing only its title and path.
 */
package com.lordenia.songs;

/**
 * Fills the same fields as the info callback but with empty metadata. Unlike there, prepareTrackDialog
 * runs before the fields and trackInfoLoaded are set.
 */
final class Audioplayer_1583596176_4d49a7ad76_RefreshRunnable implements Runnable {
	final AudioItem item;
	final Audioplayer_1583596176_4d49a7ad76 owner;

	Audioplayer_1583596176_4d49a7ad76_RefreshRunnable(Audioplayer_1583596176_4d49a7ad76 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfoRequest();
		owner.prepareTrackDialog();
		owner.trackTitle = item.title;
		owner.trackGroup = "";
		owner.trackVersion = "";
		owner.trackAlbum = "";
		owner.trackAlbumDetails = "";
		owner.trackFile = item.path;
		// Reads the fields set just above, so it must stay after them.
		owner.applyTrackInfo();
		owner.trackInfoLoaded = true;
		owner.showDialog(2);
	}
}
