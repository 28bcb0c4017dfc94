/*
 * The map to change comes from AudioCacheService when it holds one under the file name. Otherwise
 * it is read from the file through AudioCacheLoader.read, or it is a new empty map when the file
 * does not exist yet. A map read or created here is not handed to AudioCacheService, so only the
 * written file carries the change.
 */
package com.lordenia.songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY complete and DOWNLOADED at PATH in the cache file AUDIO_CACHE_FILENAME,
 * in the loaded map if there is one, and saves that file. Broadcasts SAVED or ERROR with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_download_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.lordenia.songs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lordenia.songs.extra.KEY");
        Intent result = new Intent("com.lordenia.songs.AudioCacheUpdater.broadcast.SAVED");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing file counts as an empty cache; any other read error goes to the
                    // outer catch, and then nothing is written.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            // Path and complete flag are set before the status, so a statusListener that reads the
            // entry already sees them.
            map.setFilePath(key, intent.getStringExtra("com.lordenia.songs.extra.PATH"));
            map.setComplete(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
        } catch (IOException | JSONException e) {
            result.setAction("com.lordenia.songs.AudioCacheUpdater.broadcast.ERROR");
        }
        stopForeground(true);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The answer carries all of the request's extras, so its receiver learns which KEY and
        // PATH it concerns.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
