/*
 * Entries live in an insertion-ordered LinkedHashMap, so the eldest is the first URI added, and
 * updating an existing entry does not make it younger. Setters create a missing entry on demand.
 * Getters never do and answer from CacheItem.empty() instead. AudioCacheLoader and AudioCacheSaver
 * reach items directly, holding the map's lock while they do.
 */
package com.lordenia.songs;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries of one cache file, by URI. Past its capacity the oldest entry is dropped and
 * its file deleted, which deleteListener hears. Saver and updater threads read it, so access is
 * synchronized.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * With capacity 0, every put is followed at once by the removal of that same entry, so EMPTY
     * stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheListener.StatusListener statusListener;
    public DeleteListener deleteListener;

    /**
     * Guarded by this map's monitor; code outside the class holds it while touching items.
     */
    final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each put, including those made by merge. With capacity 2, putting
                // a, b and c gives size 3, so a is removed and its file deleted.
                if (size() <= capacity)
                    return false;
                deleteFile(eldest.getKey(), eldest.getValue().filePath);
                return true;
            }
        };
    }

    private void deleteFile(final String fromUri, final String toPath) {
        // An entry without a path has no file, so nothing is deleted and deleteListener is not
        // told.
        if (toPath.isEmpty())
            return;
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleted(boolean success) {
                // The field is read when the delete finishes, so a listener set after the delete
                // began is still the one told.
                if (deleteListener != null)
                    deleteListener.onDeleted(fromUri, toPath, success);
            }
        }).execute(toPath);
    }

    /** The entry for the key, made READY if there is none. */
    private CacheItem item(String key) {
        // Callers hold the lock; putting the new entry may let the capacity drop the eldest one.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** The entry, or an empty item when the key has none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public boolean isComplete(String key) {
        return getItem(key).complete;
    }

    public String getFilePath(String key) {
        return getItem(key).filePath;
    }

    /** The last segment of the URI, for example "song.mp3"; empty when the key has no entry. */
    public String getName(String key) {
        return contains(key) ? lastSegment(key) : "";
    }

    private static String lastSegment(String key) {
        // A key without a slash is returned whole, since lastIndexOf gives -1 and the substring
        // starts at 0.
        return key.substring(key.lastIndexOf('/') + 1);
    }

    /** Creates the entry if it is missing, then tells statusListener. */
    public void setStatus(String key, CacheItem.Status status) {
        // Only the write is locked; statusListener is called after the lock is released.
        synchronized (this) {
            item(key).status = status;
        }
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    public synchronized void setComplete(String key, boolean complete) {
        item(key).complete = complete;
    }

    public synchronized void setFilePath(String key, String filePath) {
        item(key).filePath = filePath;
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    public void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        setSize(key, size);
        setStatus(key, status);
    }

    /** "audio" in the app's cache directory. */
    public String getDirectory() {
        return new File(CacheDirProvider.cacheDir, "audio").getPath();
    }

    /**
     * A path in getDirectory() that is the URI's alone: a name-based UUID of the URI, then its last
     * segment, which the progress notification shows.
     */
    public String generateFilePath(String key) {
        return new File(getDirectory(), UUID.nameUUIDFromBytes(key.getBytes()) + "-" +
                lastSegment(key)).getPath();
    }

    /** Copies the other map's entries into this one; where both have a key, the other's wins. */
    public synchronized void merge(AudioCacheMap other) {
        // This map's lock is taken first, then the other's. putAll stores the other map's
        // CacheItem objects themselves, so both maps then share them. Puts beyond capacity drop
        // the eldest entries together with their files.
        synchronized (other) {
            items.putAll(other.items);
        }
    }
}
