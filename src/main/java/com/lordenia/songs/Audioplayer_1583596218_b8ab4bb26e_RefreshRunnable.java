/*
 * Built per item by createNoInfoRunnable of the b8ab4bb26e screen; run opens dialog 2 for an item
 * without track info, with only the title and URL non-empty.
 */
package com.lordenia.songs;

final class Audioplayer_1583596218_b8ab4bb26e_RefreshRunnable implements Runnable {
	final Audioplayer_1583596218_b8ab4bb26e	outer;
	final AudioItem				item;

	Audioplayer_1583596218_b8ab4bb26e_RefreshRunnable(Audioplayer_1583596218_b8ab4bb26e outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfoRequest();
		// Here prepareTrackDialog runs before the fields are filled, not after as in the details
		// callback.
		outer.prepareTrackDialog();

		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoUrl = item.path;
		// Must follow the field writes, or infoDialogText would be built from the previous item's
		// values.
		outer.applyTrackInfo();
		outer.trackInfoVisible = true;
		outer.showDialog(2);
	}
}
