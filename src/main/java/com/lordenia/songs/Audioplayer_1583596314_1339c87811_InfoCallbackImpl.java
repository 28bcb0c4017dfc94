package com.lordenia.songs;

/**
 * Fills the track-info fields for the captured item, then shows dialog 2. Dialog 3 is removed
 * first.
 */
final class Audioplayer_1583596314_1339c87811_InfoCallbackImpl implements InfoCallback {
    final /* synthetic */ Audioplayer_1583596314_1339c87811 this$0;
    final /* synthetic */ AudioItem val$a;

    Audioplayer_1583596314_1339c87811_InfoCallbackImpl(Audioplayer_1583596314_1339c87811 audioplayer, AudioItem audioItem) {
        this.this$0 = audioplayer;
        this.val$a = audioItem;
        }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1583596314_1339c87811.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$a.title;
        // A null result leaves artist, album and year empty, so the dialog still opens with the
        // title and description.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoYear = trackInfo.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$a.description;
        Audioplayer_1583596314_1339c87811.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audioplayer_1583596314_1339c87811.access$5500(this.this$0);
        // Shown last, so the dialog reads the fields set above.
        this.this$0.showDialog(2);
        }
}
