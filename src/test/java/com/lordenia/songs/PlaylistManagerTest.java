/*
 * Robolectric tests of the playlist manager IntentServices, driven by the intents the app would
 * send and observed through the local broadcasts they answer with. listen registers one receiver
 * for the five broadcast actions under a manager's prefix and records each broadcast as its bare
 * name plus any status. run creates the service for one intent, handles it, destroys it and idles
 * the main looper so queued broadcasts arrive. PlaylistManager is tested in detail: missing, stale
 * and empty-name loads, saves and status queries. The reflective call helper lets the cancel and
 * expand-save-load checks repeat for every manager in MANAGERS, whose static accessors differ in
 * name.
 */
package com.lordenia.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist managers as the app starts them: intents handled by the service, answers heard
 * as local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every extra key starts with this prefix; the tests append names such as FILENAME, STATUS or
     * MAX_AGE_MILLISECS.
     */
    private static final String EXTRA = "com.lordenia.songs.PlaylistManager.extra.";
    /**
     * The screen whose resource arrays and preferences file the base PlaylistManager tests use.
     */
    private static final String SCREEN = "Audioplayer_1583596176_4d49a7ad76";
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * The base manager and every per-screen manager; the two looping tests repeat their checks for
     * each.
     */
    private static final List<Class<? extends IntentService>> MANAGERS = Arrays.asList(
            PlaylistManager.class,
            Audioplayer_1583596038_32b154d401_PlaylistManager.class,
            Audioplayer_1583596070_cd50e80b4e_PlaylistManager.class,
            Audioplayer_1583596131_eb151a3ce0_PlaylistManager.class,
            Audioplayer_1583596154_1d2f9dd230_PlaylistManager.class,
            Audioplayer_1583596197_9968078c04_PlaylistManager.class,
            Audioplayer_1583596218_b8ab4bb26e_PlaylistManager.class,
            Audioplayer_1583596242_5299154571_PlaylistManager.class,
            Audioplayer_1583596266_5baf93eb23_PlaylistManager.class,
            Audioplayer_1583596291_dce00bd596_PlaylistManager.class,
            Audioplayer_1583596314_1339c87811_PlaylistManager.class,
            Audioplayer_1583596342_69ae55c709_PlaylistManager.class,
            Audioplayer_1583596364_a7a37548c1_PlaylistManager.class);

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private String prefix;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Strips the prefix and "broadcast." to leave the bare name; for example
            // PLAYLIST_NOT_LOADED with status NOT_FOUND is recorded as "PLAYLIST_NOT_LOADED
            // NOT_FOUND".
            heard.add(intent.getAction().substring(prefix.length() + "broadcast.".length())
                    + (status == null ? "" : " " + status));
        }
    };
    /**
     * Kept in a field because SharedPreferences holds its change listeners only by weak reference,
     * so a local-only listener could be collected before the changes arrive.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener statusListener;

    @After
    public void stopListening() {
        // LocalBroadcastManager is one instance per process, so a receiver left registered would
        // record the next test's broadcasts.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Points the receiver at one manager's prefix, clearing what was heard and unregistering
     * first, so switching managers in a loop never leaves it registered twice or holding earlier
     * answers.
     */
    private void listen(String actionPrefix) {
        prefix = actionPrefix;
        heard.clear();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(actionPrefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private void run(Class<? extends IntentService> manager, Intent intent) {
        // Each intent gets its own service instance, handled synchronously; the local broadcasts
        // it sends are delivered only when the main looper is idled next.
        Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent intent(Class<?> manager, String action, String filename) {
        // The action is the prefix plus "action." plus the name, addressed to the given manager
        // class, with the file name as an extra.
        return new Intent(prefix + "action." + action, null, app, manager)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand(Class<?> manager, String screen, String filename) {
        Resources res = app.getResources();
        // An EXPAND intent that asks for a save afterwards; the loop adds the four array resource
        // ids, looked up by names such as <screen>_titles, and getIdentifier gives 0 for a missing
        // name.
        Intent i = intent(manager, "EXPAND", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            i.putExtra(EXTRA + array + "_RES_ID", res.getIdentifier(
                    screen + "_" + array.toLowerCase(), "array", app.getPackageName()));
        }
        return i;
    }

    private static Playlist playlist(String id) {
        // Every metadata field is set and no tracks are added here, so describe can check that a
        // save and load keep each field.
        Playlist p = new Playlist(id, "Songs of " + id);
        p.description = "Evening songs";
        p.artwork = "http://localhost:8765/art.png";
        p.author = "Lordenia";
        p.genre = "Folk";
        return p;
    }

    private static List<String> describe(Playlist p) {
        // Flattens a playlist into the six metadata fields followed by one
        // title|description|path|trackType line per track, so list equality also checks track
        // order.
        List<String> out = new ArrayList<>(Arrays.asList(
                p.id, p.name, p.description, p.artwork, p.author, p.genre));
        for (AudioItem item : p.tracks) {
            out.add(item.title + "|" + item.description + "|" + item.path + "|" + item.trackType);
        }
        return out;
    }

    /** Saves a playlist through the manager and returns its file. */
    private File saved(String filename) {
        // SAVE writes whatever playlist is current, so one is set first; the file lands in the
        // app's files directory.
        PlaylistManager.setCurrentPlaylist(playlist("saved"));
        run(PlaylistManager.class, intent(PlaylistManager.class, "SAVE", filename));
        return new File(app.getFilesDir(), filename);
    }

    @Test
    public void loadOfAMissingFileIsNotLoadedNotFound() {
        listen(PlaylistManager.getActionPrefix());
        // A file that does not exist answers only PLAYLIST_NOT_LOADED with status NOT_FOUND.
        run(PlaylistManager.class, PlaylistManager.createLoadIntent(app, "missing.json"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), heard);
    }

    @Test
    public void loadWithAMaxAgeRefusesAFileTooOldOrDatedInTheFuture() {
        listen(PlaylistManager.getActionPrefix());
        File file = saved("old.json");
        // Drops the PLAYLIST_SAVED from saving so only the loads are recorded, and clears the
        // current playlist so a refused load shows up as null.
        heard.clear();
        PlaylistManager.setCurrentPlaylist(null);
        // Without the extra the max age is one day; createLoadIntent's 0 accepts any age.
        file.setLastModified(System.currentTimeMillis() - 2 * DAY);
        run(PlaylistManager.class, intent(PlaylistManager.class, "LOAD", "old.json"));
        // A modification time one day ahead is refused even with a seven-day max age, so the age
        // check rejects files dated in the future as well as old ones.
        file.setLastModified(System.currentTimeMillis() + DAY);
        run(PlaylistManager.class, intent(PlaylistManager.class, "LOAD", "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 7 * DAY));
        assertNull(PlaylistManager.getCurrentPlaylist());
        // createLoadIntent's age of 0 lets the same future-dated file load, and the loaded
        // playlist matches the one saved field for field.
        run(PlaylistManager.class, PlaylistManager.createLoadIntent(app, "old.json"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED STALE",
                "PLAYLIST_LOADED"), heard);
        assertEquals(describe(playlist("saved")), describe(PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void loadOfAnEmptyFileNameIsAnErrorLoading() {
        listen(PlaylistManager.getActionPrefix());
        // An empty name is not treated as a missing file: the answer is an ERROR broadcast with
        // ERROR_LOADING, not PLAYLIST_NOT_LOADED.
        run(PlaylistManager.class, PlaylistManager.createLoadIntent(app, ""));
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), heard);
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsThatThereIsNone() {
        listen(PlaylistManager.getActionPrefix());
        assertTrue(saved("saved.json").isFile());
        PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, SAVE broadcasts ERROR with ERROR_SAVING and writes no file.
        run(PlaylistManager.class, intent(PlaylistManager.class, "SAVE", "none.json"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR ERROR_SAVING"), heard);
        assertFalse(new File(app.getFilesDir(), "none.json").exists());
    }

    @Test
    public void cancelStopsTheLoadAndExpansionsThatFollowIt() throws Exception {
        saved("cancel.json");
        for (Class<? extends IntentService> manager : MANAGERS) {
            // The managers name their static accessors differently, so call picks the static
            // method matching the pattern, for example getActionPrefix, getPackagePrefix or
            // getPrefix.
            listen((String) call(manager, "get(Action|Package)?Prefix"));
            Playlist current = playlist("current");
            call(manager, "set(Current|Loaded)Playlist", current);
            IntentServiceController<? extends IntentService> controller = Robolectric
                    .buildIntentService(manager, intent(manager, "LOAD", "cancel.json")).create();
            // CANCEL goes in through onStartCommand while the LOAD is still waiting to be handled;
            // the LOAD must then answer CANCELLED_LOADING.
            controller.get().onStartCommand(intent(manager, "CANCEL", null), 0, 1);
            controller.handleIntent();
            // Reflection is needed because onHandleIntent is protected; the EXPAND goes straight
            // to the same instance after the cancel and must answer CANCELLED_EXPANDING.
            Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            // Split on dots, the prefix's fourth part (index 3) is the screen name that follows
            // the three package parts.
            onHandleIntent.invoke(controller.get(), expand(manager, prefix.split("\\.")[3], "cancel.json"));
            controller.destroy();
            shadowOf(Looper.getMainLooper()).idle();
            // A cancelled expansion reports its cancel once and stops there.
            assertEquals(manager.getSimpleName(),
                    Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), heard);
            // Neither cancelled step replaced the current playlist.
            assertEquals(current, call(manager, "get(Current|Loaded)Playlist"));
        }
    }

    @Test
    public void statusQueriesFollowEachStep() {
        final List<String> seen = new ArrayList<>();
        // Each preference change records the status and the three busy queries, so the list traces
        // every status write in order.
        statusListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                seen.add(PlaylistManager.getStatus(app) + " " + PlaylistManager.isExpanding(app)
                        + " " + PlaylistManager.isLoadingOrExpanding(app)
                        + " " + PlaylistManager.isSavingOrExpanding(app));
            }
        };
        // The base manager's status lives in this preferences file named after SCREEN, so its
        // writes can be observed here.
        app.getSharedPreferences("com.lordenia.songs." + SCREEN + ".PlaylistManager",
                Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(statusListener);
        // Before any step has run, the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.getStatus(app));
        listen(PlaylistManager.getActionPrefix());
        PlaylistManager.setCurrentPlaylist(playlist("queries"));
        run(PlaylistManager.class, expand(PlaylistManager.class, SCREEN, "queries.json"));
        run(PlaylistManager.class, PlaylistManager.createLoadIntent(app, "queries.json"));
        // Expanding counts as both loading and saving, saving counts only for isSavingOrExpanding,
        // and loading only for isLoadingOrExpanding; each step ends with nothing busy, and the
        // load after the save ends FRESH.
        assertEquals(Arrays.asList("EXPANDING true true true", "EXPANDED false false false",
                "SAVING false false true", "SAVED false false false",
                "LOADING false true false", "FRESH false false false"), seen);
    }

    /**
     * Invokes the first declared static method whose name matches the regex; getDeclaredMethods
     * has no fixed order, so each pattern must match only one method per manager, and no match
     * throws NoSuchMethodException.
     */
    private static Object call(Class<?> manager, String regex, Object... args) throws Exception {
        for (Method m : manager.getDeclaredMethods()) {
            if (m.getName().matches(regex) && Modifier.isStatic(m.getModifiers())) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(manager.getSimpleName() + "." + regex);
    }

    @Test
    public void eachManagerExpandsSavesAndLoadsUnderItsOwnPrefix() throws Exception {
        // AudioService's private static sPlaylist is read by reflection so the test can check that
        // it holds the playlist an expansion produced.
        Field audioServicePlaylist = AudioService.class.getDeclaredField("sPlaylist");
        audioServicePlaylist.setAccessible(true);
        for (Class<? extends IntentService> manager : MANAGERS) {
            String name = manager.getSimpleName();
            listen((String) call(manager, "get(Action|Package)?Prefix"));
            String screen = prefix.split("\\.")[3];
            // Every manager's prefix is the package, its screen and "PlaylistManager.", which also
            // tells the test which screen's arrays it expands.
            assertEquals(name, "com.lordenia.songs." + screen + ".PlaylistManager.", prefix);
            call(manager, "set(Current|Loaded)Playlist", playlist(screen));
            run(manager, expand(manager, screen, screen + ".json"));
            Playlist expanded = (Playlist) call(manager, "get(Current|Loaded)Playlist");
            assertEquals(name, expanded, audioServicePlaylist.get(null));
            // The cast to Object passes null as one argument instead of as a null varargs array.
            call(manager, "set(Current|Loaded)Playlist", (Object) null);
            run(manager, intent(manager, "LOAD", screen + ".json"));
            // A file that is not a playlist answers PLAYLIST_NOT_LOADED with ERROR_LOADING, unlike
            // the empty name's ERROR broadcast.
            Files.write(new File(app.getFilesDir(), "bad.json").toPath(), "no playlist".getBytes());
            run(manager, intent(manager, "LOAD", "bad.json"));
            assertEquals(name, Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED",
                    "PLAYLIST_NOT_LOADED ERROR_LOADING"), heard);

            // The expected playlist is the metadata set before expanding, followed by one line per
            // array entry, so expansion keeps that metadata and appends the tracks in array order.
            List<String> expected = describe(playlist(screen));
            Resources res = app.getResources();
            String[][] arrays = new String[4][];
            int a = 0;
            for (String array : new String[] {"titles", "descriptions", "files", "track_types"}) {
                arrays[a++] = res.getStringArray(res.getIdentifier(
                        screen + "_" + array, "array", app.getPackageName()));
            }
            // The titles array sets the count; the other three arrays are indexed as if they were
            // the same length, and a shorter one would throw.
            for (int i = 0; i < arrays[0].length; i++) {
                expected.add(arrays[0][i] + "|" + arrays[1][i] + "|" + arrays[2][i] + "|" + arrays[3][i]);
            }
            assertEquals(name, expected, describe(expanded));
            // The playlist loaded back from the saved file must match the expansion entry for
            // entry.
            assertEquals(name, expected,
                    describe((Playlist) call(manager, "get(Current|Loaded)Playlist")));
        }
    }
}
