/*
 * Built per item by createInfoCallback of the b8ab4bb26e screen; onTrackInfo closes dialog 3,
 * writes six info fields, rebuilds infoDialogText and then opens dialog 2.
 */
package com.lordenia.songs;

final class Audioplayer_1583596218_b8ab4bb26e_InfoCallbackImpl implements InfoCallback {
	final Audioplayer_1583596218_b8ab4bb26e	outer;
	final AudioItem				item;

	Audioplayer_1583596218_b8ab4bb26e_InfoCallbackImpl(Audioplayer_1583596218_b8ab4bb26e outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// removeDialog discards dialog 3 rather than hiding it, so a later showDialog(3) builds it
		// anew.
		outer.removeDialog(3);
		outer.resetTrackInfoRequest();

		outer.infoTitle = item.title;
		// A null trackInfo still shows the dialog, with empty artist, album and genre.
		if (null != trackInfo) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoGenre = trackInfo.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		// The comment is always cleared, and the title and URL always come from the item.
		outer.infoComment = "";
		outer.infoUrl = item.path;
		outer.applyTrackInfo();
		// Set after the text is built and before prepareTrackDialog and showDialog run.
		outer.trackInfoVisible = true;
		outer.prepareTrackDialog();
		outer.showDialog(2);
	}
}
