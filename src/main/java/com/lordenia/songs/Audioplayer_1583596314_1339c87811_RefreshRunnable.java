package com.lordenia.songs;

/**
 * Fallback that opens the same info dialog with only the title and description. Dialog 3 is
 * removed first.
 */
final class Audioplayer_1583596314_1339c87811_RefreshRunnable implements Runnable {
    final /* synthetic */ Audioplayer_1583596314_1339c87811 this$0;
    final /* synthetic */ AudioItem val$a;

    Audioplayer_1583596314_1339c87811_RefreshRunnable(Audioplayer_1583596314_1339c87811 audioplayer, AudioItem audioItem) {
        this.this$0 = audioplayer;
        this.val$a = audioItem;
        }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1583596314_1339c87811.access$5300(this.this$0);
        Audioplayer_1583596314_1339c87811.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$a.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$a.description;
        Audioplayer_1583596314_1339c87811.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        // Opened after every field is set, so no stale values from an earlier track remain.
        this.this$0.showDialog(2);
        }
}
