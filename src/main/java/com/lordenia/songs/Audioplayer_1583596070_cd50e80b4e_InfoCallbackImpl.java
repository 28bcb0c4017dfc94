package com.lordenia.songs;

final class Audioplayer_1583596070_cd50e80b4e_InfoCallbackImpl implements
    InfoCallback {
  final Audioplayer_1583596070_cd50e80b4e this$0;
  final AudioItem val$item;

  Audioplayer_1583596070_cd50e80b4e_InfoCallbackImpl(
      Audioplayer_1583596070_cd50e80b4e this$0, AudioItem paramAudioItem) {
    this.this$0 = this$0;
    this.val$item = paramAudioItem;
  }

  /**
   * A null result blanks artist, album and details rather than keeping the previous track's
   * values. trackInfoReady is set before dialog 2 is shown.
   */
  @Override
  public final void onTrackInfo(TrackInfo result) {
    this$0.removeDialog(3);
    Audioplayer_1583596070_cd50e80b4e.access$5300(this$0);
    this$0.infoTitle = val$item.title;
    if (result != null) {
      this$0.infoArtist = result.artist;
      this$0.infoAlbum = result.album;
      this$0.infoDetails = result.comment;
    } else {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoDetails = "";
    }
    this$0.infoExtra = "";
    this$0.infoLocation = val$item.path;
    Audioplayer_1583596070_cd50e80b4e.access$5100(this$0);
    this$0.trackInfoReady = true;
    Audioplayer_1583596070_cd50e80b4e.access$5500(this$0);
    this$0.showDialog(2);
  }
}
