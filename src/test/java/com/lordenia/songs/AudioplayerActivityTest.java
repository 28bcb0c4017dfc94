/*
 * Robolectric tests of the audio player screens, each run against a fresh StubServer and a
 * ScreenHost that supplies the cache service and runs whatever services a screen starts. Every
 * test opens a screen through host.open, which waits until the track list has children. It then
 * drives the screen by taps, long presses or a reattach, and checks the resulting status, dialog,
 * toast, file or span count. tearDown closes the host before stopping the server, so no screen's
 * receivers outlive the test.
 */
package com.lordenia.songs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    /**
     * Started in setUp on a fixed port; a test that stops it early sets the field to null so
     * tearDown skips it.
     */
    private StubServer server;
    private ScreenHost host;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        host = new ScreenHost();
    }

    @After
    public void tearDown() {
        // Host first: closing the screens and the cache service unregisters their local-broadcast
        // receivers before the server goes away.
        host.close();
        if (server != null)
            server.stop();
    }

    @Test
    public void firstOpenExpandsAndSavesTheArraysAndASecondOpenLoadsTheFile() {
        List<String> titles = Arrays.asList("Morning Light", "Night Train", "Evening Tide");
        Audioplayer_1583596197_9968078c04 screen = host.open(Audioplayer_1583596197_9968078c04.class);
        // On this first open the status ends at SAVED and the playlist file exists in the app's
        // files directory, so the arrays were expanded and then written.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1583596197_9968078c04_PlaylistManager.getStatus(screen));
        assertTrue(screen.getFileStreamPath(screen.getPlaylistFileName()).exists());
        assertEquals(titles, ScreenHost.shownTitles(screen));
        // The screen's cache file is not there yet: the cache's ERROR names no track, no toast.
        assertEquals(0, ShadowToast.shownToastCount());

        // Files persist between opens within one test, so this second open finds the saved file
        // and ends FRESH, showing the same three titles.
        screen = host.open(Audioplayer_1583596197_9968078c04.class);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1583596197_9968078c04_PlaylistManager.getStatus(screen));
        assertEquals(titles, ScreenHost.shownTitles(screen));
    }

    @Test
    public void aTapShowsTheTagsOfTheServedFile() {
        AudioplayerActivity screen = host.open(Audioplayer_1583596038_32b154d401.class);
        // Position 1 must be a served MP3; the dialog message holds its five tag values one per
        // line, in the order title, artist, album, year, comment.
        AlertDialog dialog = host.showTrackInfo(screen, 1);
        assertEquals("Evening Tide\nAnna Vale\nHarbour Songs\n2020\nWaves and strings at dusk",
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void aStreamShowsItsTitleAndDescriptionWithoutAFetch() {
        AudioplayerActivity screen = host.open(Audioplayer_1583596038_32b154d401.class);
        // Position 2 is a stream: its title and description come from the playlist, and the check
        // below shows that no ProgressDialog, and so no fetch, was ever shown.
        AlertDialog dialog = host.showTrackInfo(screen, 2);
        assertEquals("Local Radio\nA live stream from this machine", shadowOf(dialog).getMessage().toString());
        for (Dialog shown : ShadowDialog.getShownDialogs())
            assertFalse(shown instanceof ProgressDialog);
    }

    @Test
    public void aFailedFetchToastsUnableToGetTrackInfo() {
        // With the server down, the fetch for position 0 fails; showTrackInfo then returns null
        // because a toast, not a dialog, ended the wait.
        server.stop();
        server = null;
        AudioplayerActivity screen = host.open(Audioplayer_1583596038_32b154d401.class);
        assertNull(host.showTrackInfo(screen, 0));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLongPressKeepsATrackAndASecondDeletesIt() {
        AudioplayerActivity screen = host.open(Audioplayer_1583596038_32b154d401.class);
        String url = StubServer.BASE + "/audio/morning-light.mp3";
        // The first long press downloads the track through the cache service and toasts
        // track_downloaded; the cache's path for the URL must then be a regular file.
        assertEquals(screen.getString(R.string.track_downloaded), host.longPress(screen, 0));
        File file = new File(host.cache.getFilePath(url));
        assertTrue(file.isFile());

        // A second long press on the now cached track toasts track_deleted and removes the file.
        assertEquals(screen.getString(R.string.track_deleted), host.longPress(screen, 0));
        assertFalse(file.exists());
    }

    @Test
    public void theScreenInFrontOwnsTheCache() {
        AudioplayerActivity first = host.open(Audioplayer_1583596038_32b154d401.class);
        assertEquals(first.getString(R.string.track_downloaded), host.longPress(first, 0));
        // opened keeps controllers in open order, so index 0 is the first screen; it is paused
        // before the second opens, as a screen going behind another.
        ActivityController<? extends AudioplayerActivity> controller = host.opened.get(0);
        controller.pause();
        AudioplayerActivity second = host.open(Audioplayer_1583596070_cd50e80b4e.class);
        controller.stop();
        int toasts = ShadowToast.shownToastCount();
        // With the second screen in front, its long press yields exactly one new toast, so the
        // stopped first screen did not answer the cache as well.
        assertEquals(second.getString(R.string.track_downloaded), host.longPress(second, 1));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());

        // Back in front, the first screen answers again, and its track 0, downloaded earlier, is
        // now deleted.
        controller.restart().start().resume();
        assertEquals(first.getString(R.string.track_deleted), host.longPress(first, 0));
    }

    @Test
    public void theGridWidensTheRequestedSpanCountOnceAfterEachAttach() {
        AudioplayerActivity screen = host.open(Audioplayer_1583596038_32b154d401.class);
        RecyclerView list = ScreenHost.list(screen);
        GridLayoutManager grid = (GridLayoutManager) list.getLayoutManager();
        // 320 px wide, half the screen 160 px: columns near 160 / 1 = 160 px make 2 spans.
        assertEquals(2, grid.getSpanCount());
        // Removing and re-adding the list gives a second attach; the count is still 2 afterwards,
        // so the second attach does not widen it further.
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        assertEquals(2, grid.getSpanCount());
    }
}
