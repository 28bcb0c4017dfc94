package com.lordenia.songs;

final class Audioplayer_1583596364_a7a37548c1_RefreshRunnable implements Runnable {
    final Audioplayer_1583596364_a7a37548c1 owner;
    final AudioItem item;

    Audioplayer_1583596364_a7a37548c1_RefreshRunnable(final Audioplayer_1583596364_a7a37548c1 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // This gives the same fields as the null-info case in the info callback. Here access$5500 runs before
        // the fields are filled and before trackInfoReady is set.
        this.owner.removeDialog(3);
        Audioplayer_1583596364_a7a37548c1.access$5300(this.owner);
        Audioplayer_1583596364_a7a37548c1.access$5500(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoPath = this.item.path;
        Audioplayer_1583596364_a7a37548c1.access$5100(this.owner);
        this.owner.trackInfoReady = true;
        this.owner.showDialog(2);
    }
}
