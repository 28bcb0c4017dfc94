package com.lordenia.songs;

/**
 * Shows the same info dialog as the metadata listener, but with only title and file name. Artist,
 * album, genre and comment are always empty.
 */
final class Audioplayer_1583596131_eb151a3ce0_RefreshRunnable
implements Runnable {
    final /* synthetic */ Audioplayer_1583596131_eb151a3ce0 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Audioplayer_1583596131_eb151a3ce0_RefreshRunnable(Audioplayer_1583596131_eb151a3ce0 audioplayer_1583596131_eb151a3ce0, AudioItem audioItem) {
        this.this$0 = audioplayer_1583596131_eb151a3ce0;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never open together.
        this.this$0.removeDialog(3);
        Audioplayer_1583596131_eb151a3ce0.access$5300(this.this$0);
        Audioplayer_1583596131_eb151a3ce0.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$audioItem.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoFileName = this.val$audioItem.path;
        Audioplayer_1583596131_eb151a3ce0.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
