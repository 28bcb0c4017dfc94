/*
 * Handles the track-info lookup result for one item: it fills the activity's info fields, using
 * blank strings when the result is null, and then swaps dialog 3 for dialog 2.
 */
package com.lordenia.songs;

final class Audioplayer_1583596070_cd50e80b4e_InfoCallbackImpl implements
    InfoCallback {
  final Audioplayer_1583596070_cd50e80b4e activity;
  final AudioItem item;

  Audioplayer_1583596070_cd50e80b4e_InfoCallbackImpl(
      Audioplayer_1583596070_cd50e80b4e activity, AudioItem audioItem) {
    this.activity = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo result) {
    activity.removeDialog(3);
    activity.resetTrackInfoRequest();
    activity.infoTitle = item.title;
    if (result != null) {
      activity.infoArtist = result.artist;
      activity.infoAlbum = result.album;
      activity.infoDetails = result.comment;
    } else {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoDetails = "";
    }
    activity.infoExtra = "";
    activity.infoLocation = item.path;
    // prepareTrackDialog runs only after the fields are applied and trackInfoReady is set, and
    // showDialog comes last.
    activity.applyTrackInfo();
    activity.trackInfoReady = true;
    activity.prepareTrackDialog();
    activity.showDialog(2);
  }
}
