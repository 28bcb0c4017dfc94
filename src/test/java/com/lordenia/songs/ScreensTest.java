/*
 * Runs once per listed screen class, each run with a fresh StubServer and ScreenHost. The single
 * test opens the screen and compares its shown titles with the screen's titles array. It then taps
 * the first track whose type is a file and checks the dialog text against the stub that the
 * track's path names.
 */
package com.lordenia.songs;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each of the eleven screens with callbacks of its own shows its playlist, and dialog 2 for a
 * served MP3 shows the tags that its own callbacks put in its own fields.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row holds the simple name, which the {0} pattern uses to label the run, and the
        // class itself.
        List<Object[]> screens = new ArrayList<>();
        for (Class<?> screen : Arrays.asList(Audioplayer_1583596070_cd50e80b4e.class,
                Audioplayer_1583596131_eb151a3ce0.class, Audioplayer_1583596154_1d2f9dd230.class,
                Audioplayer_1583596176_4d49a7ad76.class, Audioplayer_1583596218_b8ab4bb26e.class,
                Audioplayer_1583596242_5299154571.class, Audioplayer_1583596266_5baf93eb23.class,
                Audioplayer_1583596291_dce00bd596.class, Audioplayer_1583596314_1339c87811.class,
                Audioplayer_1583596342_69ae55c709.class, Audioplayer_1583596364_a7a37548c1.class))
            screens.add(new Object[] {screen.getSimpleName(), screen});
        return screens;
    }

    private final Class<? extends AudioplayerActivity> screenClass;
    private StubServer server;
    private ScreenHost host;

    /**
     * name only labels the run and is not kept.
     */
    public ScreensTest(String name, Class<? extends AudioplayerActivity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        host = new ScreenHost();
    }

    @After
    public void tearDown() {
        host.close();
        server.stop();
    }

    @Test
    public void showsItsPlaylistAndTheTagsOfAServedTrack() {
        AudioplayerActivity screen = host.open(screenClass);
        // The test takes index 1 of getPlaylistArrays as the titles array's resource id.
        String[] titles = screen.getResources().getStringArray(screen.getPlaylistArrays()[1]);
        assertEquals(Arrays.asList(titles), ScreenHost.shownTitles(screen));

        List<AudioItem> tracks = screen.getCurrentPlaylist().tracks;
        int position = 0;
        // Skips to the first file track; with none, the index runs past the list and get throws.
        while (!AudioItem.TYPE_FILE.equals(tracks.get(position).trackType))
            position++;
        String path = tracks.get(position).path;
        AlertDialog dialog = host.showTrackInfo(screen, position);
        String text = shadowOf(dialog).getMessage().toString();
        // Every screen's callbacks keep the artist and the album; the stubs hold two of each.
        if (path.endsWith("evening-tide.mp3"))
            assertTrue(text, text.contains("Anna Vale\n") && text.contains("Harbour Songs"));
        else
            assertTrue(text, text.contains("The Lordenia Players\n") && text.contains("First Songs"));
        // The track's title must appear in the dialog as well.
        assertTrue(text, text.contains(tracks.get(position).title));
    }
}
