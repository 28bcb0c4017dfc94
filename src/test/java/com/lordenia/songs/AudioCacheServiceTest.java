/*
 * Robolectric tests that drive AudioCacheService through its binder and through intents, against a
 * StubServer serving files from stubs. Each test binds a new service. await() plays the host's
 * part: it keeps one controller per started service class, delivers each started intent to it, and
 * then idles the main looper so local broadcasts reach the recorder. A shadow of NetworkUtils lets
 * a test switch the network off. tearDown destroys every hosted service and stops the server.
 */
package com.lordenia.songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService as a screen uses it (bound, and by intents), with the host's part
 * done here: each service it starts is run, one instance per class, as Android would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioCacheServiceTest.ShadowNetworkUtils.class)
public class AudioCacheServiceTest {

    /** Lets a test take the network away. */
    @Implements(NetworkUtils.class)
    public static class ShadowNetworkUtils {
        /**
         * Reset to true in setUp, so one test's network outage does not carry over into the next.
         */
        static boolean up;

        @Implementation
        protected static boolean isNetworkAvailable() {
            return up;
        }
    }

    private static final String TRACK = StubServer.BASE + "/audio/morning-light.mp3";
    /**
     * Prefix shared by every extra key the service and the downloader use.
     */
    private static final String EXTRA = "com.lordenia.songs.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so repeated starts of one service class reuse a single instance.
     */
    private final Map<String, ServiceController<?>> hosted = new HashMap<>();
    /**
     * Every recorded broadcast, in arrival order; heard(action) returns the earliest match.
     */
    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    private StubServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    /**
     * Keeps counting across await calls, so each startCommand gets a new id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        ShadowNetworkUtils.up = true;
        server = new StubServer();
        // Android creates the app's provider before any of its services.
        Robolectric.setupContentProvider(CacheDirProvider.class);
        IntentFilter filter = new IntentFilter();
        // Only these six AudioCache events are recorded.
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "SAVED"})
            filter.addAction("com.lordenia.songs.AudioCache.broadcast." + action);
        // Broadcasts that carry CATEGORY_DEFAULT match only filters that list it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        bind();
    }

    @SuppressWarnings("unchecked")
    private void bind() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent()))
                .getService();
    }

    @After
    public void tearDown() {
        // Destroys the bound service first, then every service that await started.
        controller.destroy();
        for (ServiceController<?> service : hosted.values())
            service.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop();
    }

    /** The host's part: runs the services started so far, until done. */
    @SuppressWarnings("unchecked")
    private void await(BooleanSupplier done) throws Exception {
        // Up to 1000 rounds of at least 10 ms, about ten seconds, before the final assert fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Intent started;
            // Drains every start queued so far, including starts made by services while they
            // handle earlier intents.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String name = started.getComponent().getClassName();
                // The first start of a class creates its service with that intent; later starts
                // reuse the same instance.
                if (!hosted.containsKey(name))
                    hosted.put(name, Robolectric.buildService(
                            (Class<? extends Service>) Class.forName(name), started).create());
                hosted.get(name).withIntent(started).startCommand(0, ++startId);
            }
            // The sleep gives background threads time to work; idling the looper then runs the
            // work they posted and delivers the broadcasts.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test when the condition is still false after the last round.
        assertTrue(done.getAsBoolean());
    }

    private Intent heard(String action) {
        // Scans from the oldest recorded broadcast, so a repeated event returns its first
        // occurrence.
        for (Intent intent : heard)
            if (intent.getAction().equals("com.lordenia.songs.AudioCache.broadcast." + action))
                return intent;
        return null;
    }

    private Notification notification() {
        // Null when no notification with this id is showing.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    private void download(String cacheFile) throws Exception {
        // Each test uses its own cache file name, so saved maps stay separate between tests.
        cache.switchToFile(cacheFile);
        assertTrue(cache.downloadFile(TRACK));
        await(() -> heard("DOWNLOADED") != null);
        assertNull(notification());
        // The cache file is saved when the last download ends.
        await(() -> heard("SAVED") != null);
    }

    @Test
    public void downloadsThenAnswersAlreadyInCache() throws Exception {
        download("download");
        String path = cache.getFilePath(TRACK);
        assertTrue(path.startsWith(app.getCacheDir().getPath()));
        // The cached bytes must equal the stub file that the server serves for TRACK.
        assertArrayEquals(Files.readAllBytes(new File("stubs/audio/morning-light.mp3").toPath()),
                Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isComplete(TRACK));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(TRACK).status);

        // Neither the cached track nor an empty URI leaves a notification behind.
        assertTrue(cache.downloadFile(TRACK));
        // An empty URI is refused outright and starts nothing.
        assertFalse(cache.downloadFile(""));
        await(() -> heard("ALREADY_IN_CACHE") != null);
        // ALREADY_IN_CACHE carries the existing path in TO_PATH.
        assertEquals(path, heard("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(notification());
    }

    @Test
    public void deletesWithoutNetwork() throws Exception {
        download("delete");
        String path = cache.getFilePath(TRACK);
        ShadowNetworkUtils.up = false;
        // No network, no download and no notification.
        assertFalse(cache.downloadFile(StubServer.BASE + "/audio/evening-tide.mp3"));
        // Deleting a local file needs no network.
        assertTrue(cache.deleteCache(TRACK));
        await(() -> heard("DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(cache.isComplete(TRACK));
        // A delete returns the entry to READY rather than removing it, so getItem still finds it.
        assertEquals(CacheItem.Status.READY, cache.getItem(TRACK).status);
        assertNull(notification());
    }

    @Test
    public void cancelsRunningDownload() throws Exception {
        // A /slow path keeps the download running long enough to cancel it partway through.
        String slow = StubServer.BASE + "/slow/audio/night-train.mp3";
        assertTrue(cache.downloadFile(slow));
        await(() -> heard("DOWNLOADING") != null);
        cache.cancelDownload(slow);
        // Waits on the item's status, because no CANCELLED event is in the receiver's filter.
        await(() -> cache.getItem(slow).status == CacheItem.Status.CANCELLED);
        // The partly written file is gone after the cancel.
        assertFalse(new File(cache.getFilePath(slow)).exists());
        assertNull(notification());
    }

    @Test
    public void savesCacheThenLoadsIt() throws Exception {
        // The size 1058 and the flag set next must come back unchanged after the save and the
        // load.
        cache.setItemSizeAndStatus(TRACK, 1058, CacheItem.Status.DOWNLOADED);
        cache.setItemFlag(TRACK, true);
        controller.withIntent(new Intent("com.lordenia.songs.AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "FILENAME", "saved")).startCommand(0, 1);
        await(() -> heard("SAVED") != null);

        // A new process: nothing in memory until LOAD_CACHE reads the file; the switch finds it.
        controller.destroy();
        // Clearing the static map for "saved" forces the next lookup to come from the file rather
        // than from memory.
        AudioCacheService.putCacheMap("saved", null);
        bind();
        controller.withIntent(new Intent("com.lordenia.songs.AudioCache.action.LOAD_CACHE")
                .putExtra(EXTRA + "FILENAME", "saved")).startCommand(0, 1);
        // Waits until the loader has registered the map that switchToFile then picks up.
        await(() -> AudioCacheService.getCacheMap("saved") != null);
        cache.switchToFile("saved");
        CacheItem item = cache.getItem(TRACK);
        assertEquals(1058, item.size);
        assertTrue(item.complete);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
    }

    @Test
    public void theFirstSwitchKeepsTheEntriesMadeBeforeIt() throws Exception {
        cache.setItemSizeAndStatus(TRACK, 1058, CacheItem.Status.DOWNLOADED);
        // Nothing was saved under this name, so the switch ends in an ERROR broadcast; the entry
        // made before it must keep its size.
        cache.switchToFile("first-switch");
        await(() -> heard("ERROR") != null);
        assertEquals(1058, cache.getItem(TRACK).size);
    }

    @Test
    public void aChangeWhileTheSaverRunsIsSavedNextTime() throws Exception {
        Intent save = new Intent("com.lordenia.songs.AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "FILENAME", "changed-while-saving");
        controller.withIntent(save).startCommand(0, 1);
        // The saver writes the file; its SAVED waits on the main looper while a status changes.
        Intent saver = shadowOf(app).getNextStartedService();
        hosted.put(AudioCacheSaver.class.getName(),
                Robolectric.buildService(AudioCacheSaver.class, saver).create());
        hosted.get(AudioCacheSaver.class.getName()).startCommand(0, ++startId);
        // Waits until the file is written and the saver's result is queued on the main looper but
        // has not yet run.
        while (!app.getFileStreamPath("changed-while-saving").exists()
                || shadowOf(Looper.getMainLooper()).isIdle())
            Thread.sleep(1);
        // This change comes after the file was written but before SAVED is handled, so it must
        // still count as unsaved.
        cache.setItemStatus(TRACK, CacheItem.Status.DOWNLOADED);
        await(() -> heard("SAVED") != null);
        heard.clear();
        // With ONLY_IF_CHANGED, a second SAVED shows the change was still pending; the read then
        // finds TRACK in the file.
        controller.withIntent(save.putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 2);
        await(() -> heard("SAVED") != null);
        assertTrue(AudioCacheLoader.read(app, "changed-while-saving").contains(TRACK));
    }

    @Test
    public void downloadEndingAfterSwitchIsWrittenIntoItsCacheFile() throws Exception {
        cache.switchToFile("first");
        // The download starts while "first" is the active file; switching to "second" before it
        // ends must still record it in "first".
        assertTrue(cache.downloadFile(TRACK));
        cache.switchToFile("second");
        await(() -> heard("DOWNLOADED") != null);
        assertNull(notification());
        // The active map, now "second", has no entry for TRACK.
        assertFalse(cache.isInCache(TRACK));
        assertTrue(AudioCacheLoader.read(app, "first").isComplete(TRACK));
        cache.switchToFile("first");
        assertTrue(cache.isComplete(TRACK));
    }

    @Test
    public void downloadErrorNamesTheUri() throws Exception {
        // The stub server answers this path with a 404.
        String missing = StubServer.BASE + "/audio/missing.mp3";
        assertTrue(cache.downloadFile(missing));
        await(() -> heard("ERROR") != null);
        // Sent as broadcastErrorMessage sends it.
        assertEquals(missing, heard("ERROR").getStringExtra(EXTRA + "FILE"));
        assertEquals("404 Not Found", heard("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // The failed download leaves its entry in ERROR status.
        assertEquals(CacheItem.Status.ERROR, cache.getItem(missing).status);
        assertNull(notification());
    }
}
