/*
 * Builds the cache service once per test and registers its binder for binds; open, showTrackInfo
 * and longPress then act on a screen and call runUntil until the expected list, dialog or toast
 * appears. runUntil alternates idling the main looper with running the next started service, so a
 * chain in which one service's result starts another completes within one wait. opened records
 * every screen so close can tear them all down along with the cache service.
 */
package com.lordenia.songs;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for a screen under Robolectric, which starts no services or providers itself:
 * creates the cache's provider, runs the services a screen starts (the playlist manager, the
 * cache's downloader, saver and loader) and hands it AudioCacheService's binder.
 */
final class ScreenHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so close can destroy the service this host created.
     */
    private final ServiceController<AudioCacheService> cacheController;
    final AudioCacheService cache;
    final List<ActivityController<? extends AudioplayerActivity>> opened = new ArrayList<>();

    ScreenHost() {
        Robolectric.setupContentProvider(CacheDirProvider.class);
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        // Any bind to AudioCacheService now receives this one instance's binder, so every screen
        // opened here and the test's cache field share the same service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
    }

    /** Opens the screen and runs what it starts until its playlist shows. */
    <T extends AudioplayerActivity> T open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        opened.add(controller);
        T activity = controller.get();
        // Children in the list mean the adapter has bound at least one track, so the playlist has
        // arrived through the manager.
        runUntil(() -> list(activity).getChildCount() > 0);
        return activity;
    }

    /**
     * Pauses and destroys the opened screens and destroys the cache service, so that their
     * receivers, registered with the static LocalBroadcastManager, don't answer a later test's
     * broadcasts.
     */
    void close() {
        for (ActivityController<? extends AudioplayerActivity> controller : opened)
            controller.close();
        cacheController.destroy();
    }

    /**
     * Taps the track at the position and waits for the outcome: dialog 2, which is returned, or a
     * toast (null).
     */
    AlertDialog showTrackInfo(AudioplayerActivity screen, int position) {
        int toasts = ShadowToast.shownToastCount();
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // only positions on screen can be tapped.
        list(screen).findViewHolderForAdapterPosition(position).itemView.performClick();
        // Toasts are counted against the count before the tap, so an earlier toast cannot end the
        // wait.
        runUntil(() -> ShadowToast.shownToastCount() > toasts || infoDialog() != null);
        return infoDialog();
    }

    /** Long-presses the track at the position and waits for the cache's toast. */
    String longPress(AudioplayerActivity screen, int position) {
        int toasts = ShadowToast.shownToastCount();
        list(screen).findViewHolderForAdapterPosition(position).itemView.performLongClick();
        runUntil(() -> ShadowToast.shownToastCount() > toasts);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The titles of the tracks the screen shows. */
    static List<String> shownTitles(AudioplayerActivity screen) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = list(screen);
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.track_title)).getText().toString());
        return titles;
    }

    static RecyclerView list(AudioplayerActivity screen) {
        return screen.findViewById(R.id.track_list);
    }

    private static AlertDialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // ProgressDialog is itself an AlertDialog, so it is excluded explicitly and the progress
        // dialog shown during a fetch is never taken for the info dialog.
        return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)
                && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /**
     * Runs the started services and the main looper's work until done holds, waiting at most ten
     * seconds for the screen's own threads (the track-info fetch, file deletes).
     */
    void runUntil(BooleanSupplier done) {
        // A deadline ten seconds from now.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            // A started service is run before done is checked and the loop idles again afterwards,
            // so chained work finishes first; the loop sleeps only when nothing is queued.
            if (intent != null)
                run(intent);
            else if (done.getAsBoolean() || System.currentTimeMillis() > end)
                return;
            else
                sleep();
        }
    }

    /** Runs a started IntentService; AudioCacheService's bind, which Robolectric lists too, is done. */
    private void run(Intent intent) {
        try {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            // The cache service's bind is listed among started services, but its instance already
            // exists, so it is skipped.
            if (service != AudioCacheService.class)
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent)
                        .create().handleIntent().destroy();
        } catch (ClassNotFoundException e) {
            // A started component whose class is not on the test classpath fails the test.
            throw new AssertionError(e);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set rather than swallowing it.
            Thread.currentThread().interrupt();
        }
    }
}
