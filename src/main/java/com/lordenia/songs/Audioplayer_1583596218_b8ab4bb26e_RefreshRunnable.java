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
		Audioplayer_1583596218_b8ab4bb26e.access$5300(outer);
		// Here access$5500 runs before the fields are filled, not after as in the details
		// callback.
		Audioplayer_1583596218_b8ab4bb26e.access$5500(outer);

		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoUrl = item.path;
		Audioplayer_1583596218_b8ab4bb26e.access$5100(outer);
		outer.trackInfoVisible = true;
		outer.showDialog(2);
	}
}
