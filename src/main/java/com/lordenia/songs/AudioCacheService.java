/*
 * Keeps an in-memory map from remote audio URIs to downloaded files for one named cache file, and
 * coordinates separate downloader, saver, loader and updater services through local broadcasts.
 * Requests arrive through onStartCommand or the public methods; download starts FileDownloader and
 * goes to the foreground, and four receivers turn each helper's results into map status changes
 * and re-broadcasts under AudioCache actions. activeDownloads counts started downloads, and when
 * the last one ends the map is saved if it changed and the foreground notification is removed.
 * Maps are shared by file name through the static sCacheMaps registry, which startSave fills
 * before starting the saver. Only one save and one load run per name at a time, and unsaved work
 * is found by comparing lastChangeTime with lastSaveTime.
 */
package com.lordenia.songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also implements AudioCacheListener, whose downloadFile hands off to download with no overwrite
 * and no autoplay.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Name of the cache file that cacheMap belongs to; empty until switchToFile or a finished load
     * sets it. Each download carries it as AUDIO_CACHE_FILENAME, so the receivers can tell this
     * cache's broadcasts from those of another cache.
     */
    private String currentFileName = "";
    /**
     * Name whose save is in flight. startSave drops a second request for the same name, and saver
     * results for any other name are ignored. It goes back to empty when the save ends and when
     * the receiver is registered or unregistered.
     */
    private String savingFileName;
    /**
     * Name whose plain load is in flight; startLoad drops a repeat request for it, and CANCELLED,
     * FILE_NOT_FOUND and ERROR results for other names are ignored.
     */
    private String loadingFileName;
    /**
     * A name to load once the running save ends; each saver result starts it and then clears it,
     * and startLoad or a LOADED for that name also clears it.
     */
    private String queuedFileName = "";

    /**
     * Set in onCreate; every broadcast helper and receiver registration goes through it, so none
     * of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * A receiver field is null while its receiver is unregistered; onCreate registers only null
     * ones, and onDestroy unregisters them and nulls them again.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Used to post progress under the same id that startForeground uses, so progress updates
     * replace the foreground notification.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused, so each progress update changes the text
     * and progress on the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads that went to the foreground; each end of an active download lowers it,
     * it is clamped at zero, and reaching zero saves changes and removes the foreground
     * notification.
     */
    private int activeDownloads;
    /**
     * Wall-clock milliseconds of the last status change, merge or load; hasUnsavedChanges compares
     * it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only from saveStartTime when the saver reports SAVED, never from the time the save
     * finished.
     */
    private long lastSaveTime;
    /**
     * Time startSave launched the saver; changes stamped later than this still count as unsaved
     * after that save.
     */
    private long saveStartTime;

    /**
     * URIs whose downloads this service started or saw begin. It is null rather than empty
     * whenever nothing is pending, so every reader checks for null, and the end handlers set it
     * back to null after removing the last URI.
     */
    private Set<String> pendingDownloads;

    /**
     * When non-null, it receives every status change after cacheStatusListener has broadcast it.
     */
    private AudioCacheListener.StatusListener statusListener;

    /**
     * Given to every map this service creates or adopts. A successful delete is re-broadcast as
     * DELETED, and a failed one as an ERROR whose message names the file path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String toPath,
                                    boolean success) {

            if (success)
                AudioCacheService.this.broadcastDeleted(fromUri, toPath);
            else {
                AudioCacheService.this.broadcastErrorMessage(fromUri,
                        AudioCacheService.this.getString
                                (R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Built at field initialisation, before onCreate, with the default capacity of 1024.
     * switchCache and merge loads replace it, onCreate replaces it if it is null or the EMPTY map,
     * and onDestroy sets it to null, which is why every public accessor checks for null.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(),
            deleteListener);

    /**
     * Attached to whichever map is current, so status changes in that map reach broadcast
     * receivers and statusListener.
     */
    private AudioCacheListener.StatusListener cacheStatusListener = new AudioCacheListener.StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.Status status) {

            // Stamping the time makes hasUnsavedChanges true, so the next saveIfChanged writes
            // this change out.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.lordenia.songs.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.lordenia.songs.extra.STATUS", status.name());
            intent.putExtra("com.lordenia.songs.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null)
                statusListener.onStatusChanged(fromUri, status);
        }
    };

    /**
     * Handles the downloader's DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR broadcasts.
     * Each action acts only on a non-empty FROM_URI that either was tagged with currentFileName or
     * is already a key in cacheMap, so downloads that belong to another cache do not add entries
     * here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String src = intent.getStringExtra
                    ("com.lordenia.songs.extra.AUDIO_CACHE_FILENAME");
            // A missing AUDIO_CACHE_FILENAME gives false, so map membership alone then decides
            // whether the broadcast is handled.
            boolean isCurrentFile = src != null && src.equals(currentFileName);

            if ("com.lordenia.songs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra
                        ("com.lordenia.songs.extra.FROM_URI");
                if (fromUri != null && !fromUri.isEmpty())
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra
                                ("com.lordenia.songs.extra.TO_PATH");
                        // Downloads started elsewhere become pending here too, so their later
                        // DOWNLOADED, CANCELLED or ERROR counts as active; adding a URI that is
                        // already in the set does nothing.
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        AudioCacheService.this.trackDownload(fromUri);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.lordenia.songs.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.lordenia.songs.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.lordenia.songs.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
            }

            if ("com.lordenia.songs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra
                        ("com.lordenia.songs.extra.FROM_URI");
                if (fromUri != null && !fromUri.isEmpty()) {
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra
                                ("com.lordenia.songs.extra.TO_PATH");
                        // The complete flag is set before the status, so the entry is already
                        // marked complete when setStatus notifies the status listener of
                        // DOWNLOADED.
                        cacheMap.setComplete(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // With AUTOPLAY set, the caller's PendingIntent is fired once the file is
                        // in place; a cancelled PendingIntent is silently skipped.
                        if (intent.getBooleanExtra("com.lordenia.songs.extra.AUTOPLAY",
                                false)) {
                            PendingIntent pendingIntent =
                                    intent.getParcelableExtra("com.lordenia.songs.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    /* Do nothing. */
                                }
                            }
                        }

                        // Worked out before the URI is removed from pendingDownloads, because
                        // isDownloadPending gives false afterwards.
                        boolean active = isCurrentFile ||
                                AudioCacheService.this.isDownloadPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

                        // Example: two downloads start, so the count is 2; the first DOWNLOADED
                        // makes it 1 and nothing else happens; the second makes it 0, which saves
                        // any changes and drops the foreground notification. Clamping to 0 keeps
                        // extra end events from driving it negative.
                        if (active) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are recorded by the updater service.
                    if (!isCurrentFile) {
                        // This runs even when the URI was handled above through map membership, so
                        // a broadcast tagged with another cache both updates this map and is
                        // passed to AudioCacheUpdater, together with all its original extras, so
                        // the updater can record it in that other cache file.
                        String toPath = intent.getStringExtra("com.lordenia.songs.extra.TO_PATH");
                        if (src != null && !src.isEmpty() && fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent asIntent = new Intent("com.lordenia.songs.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                asIntent.putExtras(intent.getExtras());
                            }
                            asIntent.putExtra("com.lordenia.songs.extra.AUDIO_CACHE_FILENAME", src);
                            asIntent.putExtra("com.lordenia.songs.extra.KEY", fromUri);
                            asIntent.putExtra("com.lordenia.songs.extra.PATH", toPath);
                            // From Android O on, a service started while the app is in the
                            // background has to be started as a foreground service.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                startForegroundService(asIntent);
                            else
                                startService(asIntent);
                        }
                    }
                }
            }

            if ("com.lordenia.songs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra
                        ("com.lordenia.songs.extra.FROM_URI");
                if (fromUri != null && !fromUri.isEmpty())
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        // Both counts default to 0 when the extra is missing.
                        long downloaded = intent.getLongExtra
                                ("com.lordenia.songs.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra
                                ("com.lordenia.songs.extra.TOTAL_BYTES", 0);

                        String toPath = intent.getStringExtra
                                ("com.lordenia.songs.extra.TO_PATH");
                        // Takes the part after the last separator as the display name:
                        // "/x/songs/a.mp3" gives "a.mp3", "C:\\b\\c.mp3" gives "c.mp3", a path
                        // with no separator stays whole, and a null path gives "".
                        String fileName = "";
                        if (toPath != null) {
                            fileName = toPath;
                            int lastSlash = toPath.lastIndexOf('/');
                            if (lastSlash < 0)
                                lastSlash = toPath.lastIndexOf('\\');
                            if (lastSlash >= 0)
                                fileName = toPath.substring(lastSlash + 1);
                        }

                        // setProgress takes ints, so the byte counts are cast; because the id is
                        // the one given to startForeground, the ongoing foreground notification is
                        // updated in place.
                        Notification note = AudioCacheService.this.getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) downloaded, false).build();
                        notificationManager.notify(R.id.audio_download_notification, note);
                    }
            }

            if ("com.lordenia.songs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra
                        ("com.lordenia.songs.extra.FROM_URI");
                if (fromUri != null && !fromUri.isEmpty())
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        // Cancellation ends the download the same way DOWNLOADED does, including
                        // the active count, but it neither sets the complete flag nor
                        // re-broadcasts.
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        boolean active = isCurrentFile ||
                                AudioCacheService.this.isDownloadPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        if (active) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
            }

            if ("com.lordenia.songs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra
                        ("com.lordenia.songs.extra.FROM_URI");
                if (fromUri != null && !fromUri.isEmpty())
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra
                                ("com.lordenia.songs.extra.ERROR_MESSAGE");
                        // A download error with a message is re-broadcast with that message and
                        // the URI; without one, broadcastError sends a bare ERROR.
                        if (errorMessage != null && !errorMessage.isEmpty()) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.lordenia.songs.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.lordenia.songs.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.lordenia.songs.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else
                            AudioCacheService.this.broadcastError();

                        boolean active = isCurrentFile ||
                                AudioCacheService.this.isDownloadPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        if (active) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads tagged with another cache
     * file. These broadcasts carry the URI as KEY, and only URIs still in pendingDownloads change
     * the active count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lordenia.songs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra
                        ("com.lordenia.songs.extra.KEY");
                if (fromUri != null && !fromUri.isEmpty()) {
                    String toPath = intent.getStringExtra("com.lordenia.songs.extra.PATH");

                    // Autoplay is fired here as well, because the forwarded intent carried every
                    // extra of the original DOWNLOADED broadcast.
                    if (intent.getBooleanExtra("com.lordenia.songs.extra.AUTOPLAY",
                            false)) {
                        PendingIntent pendingIntent =
                                intent.getParcelableExtra("com.lordenia.songs.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                /* Do nothing. */
                            }
                        }
                    }

                    // DOWNLOADED is broadcast either way; only a pending URI is removed and lowers
                    // the active count, so an unknown key cannot unbalance it.
                    if (AudioCacheService.this.isDownloadPending(fromUri)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                }
            }

            // CANCELLED and ERROR from the updater only clear the pending URI and its count, with
            // no re-broadcast.
            if ("com.lordenia.songs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra
                        ("com.lordenia.songs.extra.KEY");
                if (fromUri != null && !fromUri.isEmpty())
                    if (AudioCacheService.this.isDownloadPending(fromUri)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
            }

            if ("com.lordenia.songs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra
                        ("com.lordenia.songs.extra.KEY");
                if (fromUri != null && !fromUri.isEmpty())
                    if (AudioCacheService.this.isDownloadPending(fromUri)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
            }
        }
    }

    /**
     * Handles saver results for the name in savingFileName. Each outcome broadcasts a result,
     * clears savingFileName and then starts the queued load, so a load waiting on the save runs
     * once it ends in any way.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lordenia.songs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String src = intent.getStringExtra
                        ("com.lordenia.songs.extra.FILENAME");
                // A late result for an earlier save, or a result arriving after savingFileName was
                // cleared, is ignored.
                if (src == null || !src.equals(savingFileName))
                    return;

                // Changes made while the saver ran may be missing from the file, so only those
                // before the save started count as saved.
                lastSaveTime = saveStartTime;
                String fileName = src;

                Intent savedIntent = new Intent();
                savedIntent.setAction("com.lordenia.songs.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.lordenia.songs.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(savedIntent);

                // Cleared before the queued load starts, so a later startSave for the same name is
                // not dropped as a duplicate.
                savingFileName = "";
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    AudioCacheService.this.startLoad(queuedFileName);
                    queuedFileName = "";
                }
            }

            if ("com.lordenia.songs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String src = intent.getStringExtra
                        ("com.lordenia.songs.extra.FILENAME");
                // A cancelled save leaves lastSaveTime as it was, so its changes still count as
                // unsaved.
                if (src == null || !src.equals(savingFileName))
                    return;

                String fileName = src;
                AudioCacheService.this.broadcastCancelled(fileName);

                savingFileName = "";
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    AudioCacheService.this.startLoad(queuedFileName);
                    queuedFileName = "";
                }
            }

            if ("com.lordenia.songs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String src = intent.getStringExtra
                        ("com.lordenia.songs.extra.FILENAME");
                if (src == null || !src.equals(savingFileName))
                    return;

                // A failed save sends a bare ERROR with no file name and also leaves lastSaveTime
                // unchanged.
                AudioCacheService.this.broadcastError();

                savingFileName = "";
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    AudioCacheService.this.startLoad(queuedFileName);
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Handles loader results in two modes. With MERGE_AND_DELETE, which loadIfNotNotFound
     * requests, another file's map is folded into the current one and that file is deleted and
     * marked not found. Without it, which is what startLoad requests, the loaded map becomes
     * current only if its name is still currentFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lordenia.songs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String src = intent.getStringExtra
                        ("com.lordenia.songs.extra.FILENAME");
                if (src == null || src.isEmpty())
                    return;

                boolean mergeAndDelete = intent.getBooleanExtra
                        ("com.lordenia.songs.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    boolean merged = false;
                    String fileName = src;

                    // Merging the current file into itself is skipped.
                    if (fileName != null && fileName.length() > 0 &&
                            !fileName.equals(currentFileName)) {

                        // The loaded map is looked up in the static registry under the other
                        // file's name; if there is none, nothing is merged and no LOADED is sent.
                        AudioCacheMap cache = AudioCacheService.getCacheMap(fileName);
                        if (cache != null) {
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = cacheStatusListener;
                                // The current entries are merged into the loaded map, and that map
                                // then becomes current and is registered under currentFileName, so
                                // both files' entries now live under the current name.
                                if (cache != cacheMap && cacheMap != null) {
                                    cache.merge(cacheMap);
                                }
                                cacheMap = cache;
                                AudioCacheService.putCacheMap(currentFileName, cacheMap);
                            }

                            // getFileStreamPath names the file in the app's private files
                            // directory; it is deleted on a background task, and the outcome does
                            // not matter here.
                            File source = getFileStreamPath(fileName);
                            String sourcePath = source.getAbsolutePath();
                            if (source.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean success) {
                                        // The result is ignored.
                                    }
                                }).execute(sourcePath);
                            }
                            // Recorded so loadIfNotNotFound will not ask for this file again.
                            markNotFound(AudioCacheService.this, fileName);

                            // The merged map is unregistered from the old name, so it can be found
                            // only under currentFileName.
                            if (fileName != null && fileName.length() > 0 && sCacheMaps != null) {
                                sCacheMaps.remove(fileName);
                            }
                            merged = true;
                        }
                    }

                    if (merged) {
                        // Stamping a change makes the next saveIfChanged write the merged entries
                        // into the current file.
                        lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                    }

                } else {
                    // If the user has switched to another name since the load began, the result is
                    // dropped here.
                    if (src.equals(currentFileName)) {
                        String fileName = src;
                        // If the registry holds no map under this name, switchCache builds a fresh
                        // map with the current entries; its own startLoad then returns at once
                        // while loadingFileName still holds this name, so no second load starts.
                        AudioCacheService.this.switchCache(fileName, true);

                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }

            // Only the load recorded in loadingFileName can be cancelled; the cancellation is
            // broadcast and the name cleared.
            if ("com.lordenia.songs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String src = intent.getStringExtra
                        ("com.lordenia.songs.extra.FILENAME");
                if (src == null || !src.equals(loadingFileName))
                    return;

                String fileName = src;
                AudioCacheService.this.broadcastCancelled(fileName);

                loadingFileName = "";
            }

            // In merge mode a missing file is just marked not found so it is not requested again;
            // a missing file for a plain load is reported as a bare error.
            if ("com.lordenia.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String src = intent.getStringExtra
                        ("com.lordenia.songs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra
                        ("com.lordenia.songs.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    String fileName = src;
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (src == null || !src.equals(loadingFileName))
                        return;

                    AudioCacheService.this.broadcastError();

                    loadingFileName = "";
                }
            }

            if ("com.lordenia.songs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String src = intent.getStringExtra
                        ("com.lordenia.songs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra
                        ("com.lordenia.songs.extra.MERGE_AND_DELETE", false);
                // A merge load that fails is dropped without marking the file, so
                // loadIfNotNotFound may request it again.
                if (mergeAndDelete)
                    return;

                if (src == null || !src.equals(loadingFileName))
                    return;

                AudioCacheService.this.broadcastError();

                loadingFileName = "";
            }
        }
    }

    /**
     * Capacity used for every map this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Process-wide registry of maps keyed by cache file name; being static, it outlives any one
     * service instance. It is created on the first put as a ConcurrentHashMap, which rejects null
     * keys and values, and that is why a null map removes its key instead of being stored.
     */
    private static Map<String, AudioCacheMap> sCacheMaps;

    /**
     * A null or empty key is ignored; a null map removes any entry under that key.
     */
    public static void putCacheMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (sCacheMaps == null) {
                sCacheMaps = new ConcurrentHashMap<>();
            }
            if (sCacheMaps == null) {
                return;
            }
            if (map != null) {
                sCacheMaps.put(key, map);
            } else {
                sCacheMaps.remove(key);
            }
        }
    }

    /**
     * Gives null for an empty key, before the registry exists, or when nothing is stored under the
     * key.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key == null || key.length() <= 0) {
            return null;
        }
        return sCacheMaps != null ? sCacheMaps.get(key) : null;
    }

    /**
     * Writes the flag "notfound_" plus the name into the service's private preferences; for
     * "a.cache" the key is "notfound_a.cache". apply commits the change in the background, and
     * loadIfNotNotFound reads the same key.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(
                "AudioCacheService", MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        String prefName = "notfound_".concat(String.valueOf(filename));
        editor.putBoolean(prefName, true);
        editor.apply();
    }

    /**
     * Safe to call with a null URI or while the pending set is null; both give false.
     */
    final boolean isDownloadPending(String fromUri) {
        if (pendingDownloads != null && fromUri != null &&
                pendingDownloads.contains(fromUri))
            return true;
        else
            return false;
    }

    /**
     * Creates the set on first use; it is an ArraySet, so the same URI is never counted twice.
     */
    private void trackDownload(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later.
     * setOnlyAlertOnce keeps progress updates from alerting again, and setOngoing keeps the
     * notification from being swiped away while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Each call adds one active download, which a later end event has to take away; calling
     * startForeground again with the same id only updates the notification.
     */
    private void showForegroundNotification(Notification not) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, not);
    }

    /**
     * Nothing happens for an empty name, a null map, or a name whose save is already in flight.
     * The map is registered under the name before the saver starts, because the intent carries
     * only the name. saveStartTime is recorded so that changes made during the save remain unsaved
     * afterwards.
     */
    private void startSave(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(savingFileName))
                    return;

                Intent servIntent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(fileName, cache);
                servIntent.putExtra("com.lordenia.songs.extra.FILENAME", fileName);
                savingFileName = fileName;
                saveStartTime = System.currentTimeMillis();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    startForegroundService(servIntent);
                else
                    startService(servIntent);
            }
        }
    }

    /**
     * An empty name, or the name already loading, is ignored. The result arrives at
     * AudioCacheLoaderReceiver as a plain load, not a merge, and starting it also clears a
     * matching queued name.
     */
    final void startLoad(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (fileName.equals(loadingFileName))
                return;

            Intent servIntent = new Intent(this, AudioCacheLoader.class);
            servIntent.putExtra("com.lordenia.songs.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(servIntent);
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * With no map stored for fileName, a new map is installed at once and a load is started; with
     * create set, the current entries are merged into it. The LOADED broadcast comes back here with
     * create set and merges whatever was added meanwhile.
     */
    private void switchCache(String fileName, boolean create) {
        // For a name that is already registered, the stored map is adopted and given this
        // service's listeners, because a map registered earlier may have lost them in onDestroy.
        AudioCacheMap cache = getCacheMap(fileName);
        if (cache == null) {
            cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            if (create && cacheMap != null)
                cache.merge(cacheMap);
            cacheMap = cache;
            cacheMap.statusListener = cacheStatusListener;
            putCacheMap(fileName, cacheMap);
            AudioCacheService.this.startLoad(fileName);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheStatusListener;
            if (create && cacheMap != null && cache != cacheMap) {
                cache.merge(cacheMap);
            }
            cacheMap = cache;
        }
        // Set in both branches, after cacheMap is replaced, so later downloads are tagged with the
        // new name.
        currentFileName = fileName;
    }

    /**
     * Example: a change at time 5000 during a save that started at 4000 leaves lastSaveTime at
     * 4000 once SAVED arrives, so 5000 > 4000 is still unsaved. At start both values are 0, which
     * gives false.
     */
    private boolean hasUnsavedChanges() {
        boolean unsavedChanges = false;
        if (lastChangeTime > lastSaveTime)
            unsavedChanges = true;
        return unsavedChanges;
    }

    /**
     * Does nothing when currentFileName is empty, because startSave ignores empty names.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFileName, cacheMap);
        }
    }

    /**
     * Always writes the current map, whatever name is passed; switchToFile calls it before
     * switching, so the old map goes to the old name.
     */
    private void saveCache(String fileName) {
        startSave(fileName, cacheMap);
    }

    /**
     * Sent on a finished download, whether it came from the downloader or the updater; the
     * FROM_URI and TO_PATH extras match those of the downloader's broadcasts.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lordenia.songs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordenia.songs.extra.FROM_URI", fromUri);
        intent.putExtra("com.lordenia.songs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by the map's delete listener and by deleteCache once the file is gone.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lordenia.songs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordenia.songs.extra.FROM_URI", fromUri);
        intent.putExtra("com.lordenia.songs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a cancelled save or load by cache file name.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.lordenia.songs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordenia.songs.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load has been applied or a merge has finished.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.lordenia.songs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordenia.songs.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.lordenia.songs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordenia.songs.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.lordenia.songs.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastErrorMessage, this ERROR carries no ERROR_MESSAGE extra and no file name.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lordenia.songs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordenia.songs.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells callers that download found a complete entry whose file still exists, so no request
     * was sent.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lordenia.songs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordenia.songs.extra.FROM_URI", fromUri);
        intent.putExtra("com.lordenia.songs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Each bind gets a new binder that wraps this instance.
        ServiceBinder<AudioCacheService> binder;
        binder = new ServiceBinder<>(this);
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService
                (android.content.Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on; the channel is low importance,
        // hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new
                    NotificationChannel("audio_cache",
                    name, importance);

            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            notificationManager.createNotificationChannel(mChannel);
        }

        // The map from the field initialiser is kept unless it is null or the shared EMPTY map;
        // the status listener is attached here because the initialiser did not attach one.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        cacheMap.statusListener = cacheStatusListener;

        // Each receiver is registered only once and only for its own actions, all under
        // CATEGORY_DEFAULT, which every broadcast in this class also adds.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.lordenia.songs.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.lordenia.songs.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.lordenia.songs.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.lordenia.songs.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.lordenia.songs.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {

            IntentFilter intentFilter = new IntentFilter(
                    "com.lordenia.songs.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.lordenia.songs.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.lordenia.songs.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save in flight, so a name left over from before cannot block
                // startSave.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {

            IntentFilter intentFilter = new IntentFilter(
                    "com.lordenia.songs.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.lordenia.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.lordenia.songs.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.lordenia.songs.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.lordenia.songs.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.lordenia.songs.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.lordenia.songs.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returns START_NOT_STICKY for every action, so the system does not recreate the service
        // just to redeliver commands after killing it.
        String action = intent.getAction();
        if (action.equals("com.lordenia.songs.AudioCache.action.START")) {
            // Nothing to do for this action.
        } else if (action
                .equals("com.lordenia.songs.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra
                    ("com.lordenia.songs.extra.FILENAME");
            // With no name in the intent the current name is used; if both are empty, startSave
            // receives an empty or null name and does nothing.
            if (fileName == null || fileName.length() == 0)
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }

            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.lordenia.songs.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, a save runs only when a change is newer than the last
            // completed save.
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(fileName);
        } else if (action
                .equals("com.lordenia.songs.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra
                    ("com.lordenia.songs.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }

            // A plain load; its result replaces the map only if this name is still currentFileName
            // when LOADED arrives.
            AudioCacheService.this.startLoad(fileName);
        } else if (action
                .equals("com.lordenia.songs.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action.
        } else if (action
                .equals("com.lordenia.songs.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra
                    ("com.lordenia.songs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra
                    ("com.lordenia.songs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra
                    ("com.lordenia.songs.extra.AUTOPLAY", false);
            // Passed on to download, which attaches it to the downloader request so it can be
            // fired when the file arrives.
            PendingIntent autoplayIntent = intent
                    .getParcelableExtra
                            ("com.lordenia.songs.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action
                .equals("com.lordenia.songs.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra
                    ("com.lordenia.songs.extra.FROM_URI");
            // The boolean result of deleteCache is discarded here.
            deleteCache(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first, so no broadcast can reach this instance while it shuts
        // down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The saver is still started, but its SAVED or ERROR result will no longer reach this
        // instance.
        saveIfChanged();

        // Listeners are detached because the map may stay in the static registry and must not call
        // back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Gives true when the URI is already pending, when a complete entry's file still exists, or
     * when a request was sent; it gives false with no map, an empty URI or no network, and none of
     * those paths counts an active download.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay,
                                  PendingIntent autoplayIntent) {

        // A second request for a pending URI sends nothing and does not touch the active count.
        if (isDownloadPending(fromUri)) {
            return true;
        }

        Notification not = getNotificationBuilder()
                .setContentText("")
                .build();

        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // A complete entry whose file still exists is only marked READY and announced; if the file
        // has gone, the download runs again.
        if (!overwrite && cacheMap.isComplete(fromUri)) {
            String toPath = cacheMap.getFilePath(fromUri);
            if (new File(toPath).exists()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                AudioCacheService.this.broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }

        if (!NetworkUtils.isNetworkAvailable())
            return false;

        // Only a download that is started raises activeDownloads and goes to the foreground.
        showForegroundNotification(not);

        // Marked QUEUED through the map, which broadcasts the status; cancelDownload accepts only
        // QUEUED or DOWNLOADING.
        cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

        // The result of mkdirs is not checked; a directory that already exists is fine.
        File saveDir = new File(cacheMap.getDirectory());
        saveDir.mkdirs();

        // A new path is generated and stored for each download, and TO_PATH is then read back from
        // the map.
        String filePath = cacheMap.generateFilePath(fromUri);
        cacheMap.setFilePath(fromUri, filePath);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.lordenia.songs.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.lordenia.songs.extra.TO_PATH",
                cacheMap.getFilePath(fromUri));
        downloadIntent.putExtra("com.lordenia.songs.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.lordenia.songs.extra.AUTOPLAY", autoplay);
        // Tagging with currentFileName is what lets FileDownloaderReceiver decide whether this map
        // or the updater handles the result.
        downloadIntent.putExtra("com.lordenia.songs.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloadIntent.putExtra("com.lordenia.songs.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloadIntent.putExtra("com.lordenia.songs.extra.AUTOPLAY_INTENT",
                    autoplayIntent);
        }
        downloadIntent.putExtra("com.lordenia.songs.extra.OVERWRITE", false);

        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        downloadIntent.putStringArrayListExtra
                ("com.lordenia.songs.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        startService(downloadIntent);
        // Tracked after the request is sent; the later DOWNLOADING broadcast adds the same URI
        // again, which the set ignores.
        trackDownload(fromUri);
        return true;
    }

    /**
     * Returns false when there is no map, an empty URI or an incomplete entry. An
     * entry with no stored path returns true and changes nothing.
     */
    public final boolean deleteCache(final String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0 ||
                !cacheMap.isComplete(fromUri))
            return false;

        final String toPath = cacheMap.getFilePath(fromUri);
        // The callback updates the map the entry is in, even after a switch or destroy.
        final AudioCacheMap map = cacheMap;
        if (toPath == null || toPath.length() <= 0)
            return true;
        // When the file exists, the map is updated only after the background delete succeeds; a
        // failure leaves the entry complete and broadcasts an error naming the path.
        if (new File(toPath).exists()) {

            FileDeleteTask.DeleteCallback callback = new
                    FileDeleteTask.DeleteCallback() {

                        @Override
                        public final void onDeleted(boolean success) {
                            if (success) {
                                // Marked incomplete and READY, so a later download fetches the
                                // file again instead of reporting it as already cached.
                                map.setComplete(fromUri, false);
                                map.setStatus(fromUri, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(fromUri,
                                        toPath);
                            } else {
                                AudioCacheService.this.broadcastErrorMessage
                                        (fromUri,
                                                AudioCacheService.this.getString
                                                        (R.string.unable_to_delete_file,
                                                                toPath));
                            }
                        }
                    };
            new FileDeleteTask(callback).execute(toPath);
        } else {
            // When the file is already gone, the entry is reset at once and no DELETED is
            // broadcast.
            cacheMap.setComplete(fromUri, false);
            cacheMap.setStatus(fromUri, CacheItem.Status.READY);
        }
        return true;
    }

    /**
     * Each accessor below returns a neutral default while cacheMap is null, which is the case
     * after onDestroy.
     */
    public final boolean isInCache(String fromUri) {

        boolean inCache = false;
        if (cacheMap != null)
            inCache = cacheMap.contains(fromUri);
        return inCache;
    }

    public final boolean isComplete(String fromUri) {

        boolean complete = false;
        if (cacheMap != null)
            complete = cacheMap.isComplete(fromUri);
        return complete;
    }

    public final String getItemName(String fromUri) {
        String name = "";
        if (cacheMap != null)
            name = cacheMap.getName(fromUri);
        return name;
    }

    /**
     * Gives CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getItem(String fromUri) {
        CacheItem item;
        if (cacheMap != null)
            item = cacheMap.getItem(fromUri);
        else
            item = CacheItem.empty();
        return item;
    }

    public final String getFilePath(String fromUri) {
        String path = "";
        if (cacheMap != null)
            path = cacheMap.getFilePath(fromUri);
        return path;
    }

    /**
     * Starts a merge-mode load for another cache file unless that file is the current one or has
     * been marked not found. It does not set loadingFileName, so it can run alongside a plain
     * load; the result is handled by the MERGE_AND_DELETE branch of AudioCacheLoaderReceiver.
     */
    public final void loadIfNotNotFound(String fileName) {
        if (fileName.length() > 0) {
            boolean isNotFound = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(
                        "AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    String prefName = "notfound_".concat(String.valueOf(fileName));
                    isNotFound = prefs.getBoolean(prefName, false);
                }
            }
            if (!isNotFound && !fileName.equals(currentFileName)) {
                Intent servIntent = new Intent(this, AudioCacheLoader.class);
                servIntent.putExtra("com.lordenia.songs.extra.FILENAME", fileName);
                servIntent.putExtra("com.lordenia.songs.extra.MERGE_AND_DELETE", true);
                startService(servIntent);
            }
        }
    }

    /**
     * Gives "" when there is no map.
     */
    public final String getCacheDirectory() {
        return (cacheMap != null ? cacheMap.getDirectory() : "");
    }

    /**
     * Switching to the current name does nothing. With no current name yet, the existing map is
     * merged into the new file's map, so entries gathered before any file was chosen are kept.
     * Otherwise the old map is registered and saved under its own name, and the switch happens
     * without merging.
     */
    public final void switchToFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName))
                    return;

                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                }

                // Registered before saving, so switching back later finds the old map in memory
                // without loading it.
                putCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            }

            // Also reached when cacheMap is null; switchCache then builds a fresh map with no
            // merge and starts loading it.
            switchCache(fileName, false);
        }
    }


    /**
     * The setters below forward to the current map and do nothing while it is null.
     */
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null)
            cacheMap.setComplete(key, flag);
    }

    public final void setItemSize(String key, int size) {
        if (cacheMap != null)
            cacheMap.setSize(key, size);
    }

    public final void setItemSizeAndStatus(String key, int size, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setSizeAndStatus(key, size, status);
    }

    /**
     * Only a QUEUED or DOWNLOADING entry is cancelled. The downloader's later CANCELLED broadcast
     * is what updates the status and the active count, and it carries the current file name so
     * that broadcast reaches this cache.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent fdServIntent =
                        new Intent("com.lordenia.songs.FileDownloader.action.CANCEL",
                                null,
                                getApplicationContext(),
                                FileDownloader.class);
                fdServIntent.putExtra("com.lordenia.songs.extra.FROM_URI", fromUri);
                fdServIntent.putExtra("com.lordenia.songs.extra.TIMESTAMP", System.currentTimeMillis());
                fdServIntent.putExtra("com.lordenia.songs.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(fdServIntent);
            }
        }
    }
}
