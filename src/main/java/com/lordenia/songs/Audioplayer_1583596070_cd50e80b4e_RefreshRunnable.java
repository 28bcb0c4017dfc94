package com.lordenia.songs;

final class Audioplayer_1583596070_cd50e80b4e_RefreshRunnable implements
    Runnable {
  final Audioplayer_1583596070_cd50e80b4e activity;
  final AudioItem item;

  Audioplayer_1583596070_cd50e80b4e_RefreshRunnable(
      Audioplayer_1583596070_cd50e80b4e activity, AudioItem audioItem) {
    this.activity = activity;
    this.item = audioItem;
  }

  /**
   * Same steps as the info callback with no result, except prepareTrackDialog runs before the fields are
   * filled rather than after.
   */
  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.resetTrackInfoRequest();
    activity.prepareTrackDialog();
    activity.infoTitle = item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoDetails = "";
    activity.infoExtra = "";
    activity.infoLocation = item.path;
    activity.applyTrackInfo();
    activity.trackInfoReady = true;
    activity.showDialog(2);
  }
}
