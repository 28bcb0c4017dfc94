package com.lordenia.songs;

final class Audioplayer_1583596070_cd50e80b4e_RefreshRunnable implements
    Runnable {
  final Audioplayer_1583596070_cd50e80b4e this$0;
  final AudioItem val$item;

  Audioplayer_1583596070_cd50e80b4e_RefreshRunnable(
      Audioplayer_1583596070_cd50e80b4e this$0, AudioItem paramAudioItem) {
    this.this$0 = this$0;
    this.val$item = paramAudioItem;
  }

  /**
   * Same steps as the info callback with no result, except access$5500 runs before the fields are
   * filled rather than after.
   */
  @Override
  public final void run() {
    this$0.removeDialog(3);
    Audioplayer_1583596070_cd50e80b4e.access$5300(this$0);
    Audioplayer_1583596070_cd50e80b4e.access$5500(this$0);
    this$0.infoTitle = val$item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoDetails = "";
    this$0.infoExtra = "";
    this$0.infoLocation = val$item.path;
    Audioplayer_1583596070_cd50e80b4e.access$5100(this$0);
    this$0.trackInfoReady = true;
    this$0.showDialog(2);
  }
}
