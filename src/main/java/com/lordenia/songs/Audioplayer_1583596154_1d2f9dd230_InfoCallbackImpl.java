/*
 * Built per item by createInfoCallback of the 1d2f9dd230 screen; onTrackInfo replaces dialog 3
 * with dialog 2 after writing six info fields, rebuilding infoDialogText and setting
 * infoDialogShown.
 */
package com.lordenia.songs;

/**
 * Fills the player's info fields for one item once its track info arrives, then shows dialog 2.
 */
final class Audioplayer_1583596154_1d2f9dd230_InfoCallbackImpl
    implements InfoCallback
{

    final Audioplayer_1583596154_1d2f9dd230 audioplayer;
    final AudioItem item;

    Audioplayer_1583596154_1d2f9dd230_InfoCallbackImpl(Audioplayer_1583596154_1d2f9dd230 player, AudioItem audioitem)
    {
        audioplayer = player;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // removeDialog discards dialog 3 instead of only hiding it, so it is not reused the next
        // time id 3 is shown.
        audioplayer.removeDialog(3);
        audioplayer.resetTrackInfoRequest();
        audioplayer.infoTitle = item.title;
        // A null track info clears artist, album and genre, so values from an earlier item are not
        // shown.
        if(trackinfo != null)
        {
            audioplayer.infoArtist = trackinfo.artist;
            audioplayer.infoAlbum = trackinfo.album;
            audioplayer.infoGenre = trackinfo.genre;
        } else
        {
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoGenre = "";
        }
        // The comment is always cleared because track info supplies none.
        audioplayer.infoComment = "";
        // The last field comes from the item's description, never from the track info.
        audioplayer.infoDescription = item.description;
        // Must follow all six writes because it reads them to build infoDialogText.
        audioplayer.applyTrackInfo();
        // Set before showDialog so the flag is already true when the dialog is built.
        audioplayer.infoDialogShown = true;
        audioplayer.prepareTrackDialog();
        audioplayer.showDialog(2);
    }
}
