package com.lordenia.songs;

/**
 * Fills the track info fields from the audio item and the returned metadata, then swaps dialog 3
 * for dialog 2.
 */
final class Audioplayer_1583596131_eb151a3ce0_InfoCallbackImpl
implements InfoCallback {
    final /* synthetic */ Audioplayer_1583596131_eb151a3ce0 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Audioplayer_1583596131_eb151a3ce0_InfoCallbackImpl(Audioplayer_1583596131_eb151a3ce0 audioplayer_1583596131_eb151a3ce0, AudioItem audioItem) {
        this.this$0 = audioplayer_1583596131_eb151a3ce0;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1583596131_eb151a3ce0.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$audioItem.title;
        // A null trackInfo leaves artist, album and genre empty. Title and file name always come
        // from the audio item.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoFileName = this.val$audioItem.path;
        Audioplayer_1583596131_eb151a3ce0.access$5100(this.this$0);
        // Set before showDialog, so the dialog sees the flag when it is built.
        this.this$0.showingTrackInfo = true;
        Audioplayer_1583596131_eb151a3ce0.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
