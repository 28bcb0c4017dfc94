/*
 * Runs on the IntentService worker thread, one request at a time, as a foreground service while it
 * works. The map is looked up in AudioCacheService by the FILENAME extra, so a map must be held
 * under that name. write is static and shared with AudioCacheUpdater. The format it writes is the
 * one AudioCacheLoader.read parses.
 */
package com.lordenia.songs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the map that AudioCacheService holds under FILENAME to the app's private file of that
 * name, then broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Saver and updater are started as foreground services; this is their notification. */
    static Notification notification(Context context) {
        // Saver and updater post under the same notification id, so their foreground notifications
        // share one slot.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download).build();
    }

    /** The file is one JSON object: per URI its path, size, complete flag and status. */
    static void write(Context context, String fileName, AudioCacheMap map)
            throws IOException, JSONException {
        JSONObject json = new JSONObject();
        // The JSON is built while holding the map's lock, so setters on other threads wait and the
        // snapshot stays consistent. The slower file write happens after the lock is released.
        synchronized (map) {
            for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("path", item.filePath)
                        .put("size", item.size).put("complete", item.complete)
                        .put("status", item.status.name()));
            }
        }
        // MODE_PRIVATE replaces any earlier content of the file instead of appending to it.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before the request is queued for onHandleIntent.
        startForeground(R.id.audio_download_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.lordenia.songs.extra.FILENAME");
        Intent result = new Intent("com.lordenia.songs.AudioCacheSaver.broadcast.SAVED");
        try {
            write(this, fileName, AudioCacheService.getCacheMap(fileName));
        } catch (IOException | JSONException e) {
            result.setAction("com.lordenia.songs.AudioCacheSaver.broadcast.ERROR");
        }
        // The notification is removed after each request, whether or not the write succeeded.
        stopForeground(true);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.lordenia.songs.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
