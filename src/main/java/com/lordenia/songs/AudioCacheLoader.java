/*
 * Runs one request at a time on the IntentService worker thread. The FILENAME extra names the
 * file, and read parses it into a new map with the default capacity. Only a successful read is
 * handed to AudioCacheService. The result goes out through LocalBroadcastManager, so only this
 * app's receivers hear it. read is static, so AudioCacheUpdater can load a file without starting
 * this service.
 */
package com.lordenia.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;

/**
 * Reads the app's private file FILENAME, as AudioCacheSaver wrote it, into a map that it puts under
 * that name (AudioCacheService.putCacheMap), then broadcasts LOADED; FILE_NOT_FOUND or ERROR
 * otherwise. Each broadcast has FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        File file = context.getFileStreamPath(fileName);
        // The whole file is read in one go: its length sizes the buffer and readFully fills it,
        // throwing EOFException if the file turns out shorter.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(new String(data, "UTF-8"));
        // There is no delete listener here. When the file holds more entries than the default
        // capacity, the eldest are dropped while loading and their files are deleted without
        // anyone being told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.filePath = entry.getString("path");
            item.size = entry.getInt("size");
            item.complete = entry.getBoolean("complete");
            // The status is stored by enum name, as AudioCacheSaver.write puts it.
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            map.items.put(key, item);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.lordenia.songs.extra.FILENAME");
        // The action starts as LOADED and is replaced only on failure; a missing file is told
        // apart from other read errors.
        Intent result = new Intent("com.lordenia.songs.AudioCacheLoader.broadcast.LOADED");
        try {
            AudioCacheService.putCacheMap(fileName, read(this, fileName));
        } catch (FileNotFoundException e) {
            result.setAction("com.lordenia.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (IOException | JSONException e) {
            result.setAction("com.lordenia.songs.AudioCacheLoader.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.lordenia.songs.extra.FILENAME", fileName);
        // MERGE_AND_DELETE is not used here, only copied from the request to the answer, and it is
        // false when absent.
        result.putExtra("com.lordenia.songs.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.lordenia.songs.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
