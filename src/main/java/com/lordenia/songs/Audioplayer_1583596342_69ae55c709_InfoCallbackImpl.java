/*
 * Turns a finished track-info lookup into the screen's info dialog. Dialog 3 closes, the pending
 * request is reset, the six fields are written and composed by applyTrackInfo, and dialog 2 opens
 * after prepareTrackDialog.
 */
package com.lordenia.songs;

final class Audioplayer_1583596342_69ae55c709_InfoCallbackImpl
    implements InfoCallback
{

    Audioplayer_1583596342_69ae55c709_InfoCallbackImpl(Audioplayer_1583596342_69ae55c709 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    /**
     * Without track info, title, artist and album become empty strings so values from an earlier
     * item are not shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.resetTrackInfoRequest();
        // infoName always comes from the item, so the dialog keeps the item title even when
        // trackinfo is null.
        outer.infoName = item.title;
        if(trackinfo != null)
        {
            outer.infoTitle = trackinfo.title;
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
        } else
        {
            outer.infoTitle = "";
            outer.infoArtist = "";
            outer.infoAlbum = "";
        }
        // infoComment is blanked on both branches, since TrackInfo here supplies only title,
        // artist and album.
        outer.infoComment = "";
        outer.infoLocation = item.path;
        outer.applyTrackInfo();
        // All info fields are filled before infoLoaded is set and dialog 2 is shown.
        outer.infoLoaded = true;
        outer.prepareTrackDialog();
        outer.showDialog(2);
    }

    final Audioplayer_1583596342_69ae55c709 outer;

    final AudioItem item;
}
