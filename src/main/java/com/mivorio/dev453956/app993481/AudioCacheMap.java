package com.mivorio.dev453956.app993481;

import com.mivorio.dev453956.app993481.CacheItem.CacheStatus;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per episode URL, at most capacity of them, the least recently
 * used dropped first (its downloaded file is deleted and reported to deleteCallback). Status
 * changes go to statusListener. The screens use it from worker threads too, so every method holds
 * the map's lock. Saved and loaded whole by Java serialization (AudioCacheSaver, AudioCacheLoader).
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Where downloads go; set by AudioCacheService.onCreate, which has a Context. */
    static volatile File directory;

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean success);
    }

    transient StatusListener statusListener;
    transient DeleteCallback deleteCallback;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /** Takes over every record of other; other's records win over this map's. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.persistent;
    }

    /** A copy of the record, or an empty one. */
    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        CacheItem copy = CacheItem.empty();
        if (item != null) {
            copy.persistent = item.persistent;
            copy.filePath = item.filePath;
            copy.status = item.status;
            copy.progress = item.progress;
        }
        return copy;
    }

    public synchronized CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheStatus.NONE;
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.progress : -1;
    }

    public String getCacheDirectory() {
        File dir = directory;
        return dir != null ? dir.getPath() : "";
    }

    /** The path of the file of a key; an argument that is no key counts as a file name. */
    public synchronized String getFilePath(String keyOrFileName) {
        CacheItem item = items.get(keyOrFileName);
        String name = (item != null && item.filePath != null) ? item.filePath : keyOrFileName;
        return new File(getCacheDirectory(), name).getPath();
    }

    /** Where a download of key may be written before it is complete. */
    public String getTempPath(String key) {
        return getFilePath(key) + ".tmp";
    }

    /** A file name for url, the same for the same URL: a hash of it and its last path segment. */
    public String createFileName(String url) {
        String path = url.replaceAll("[?#].*$", "");
        String last = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (last.length() > 64) {
            last = last.substring(last.length() - 64);
        }
        return Integer.toHexString(url.hashCode()) + "_" + last;
    }

    public synchronized void setFileName(String key, String name) {
        item(key).filePath = name;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).persistent = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setStatus(String key, CacheStatus status) {
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheStatus status) {
        item(key).progress = progress;
        setStatus(key, status);
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            put(key, item);
        }
        return item;
    }

    /** Adds a record, then drops the least recently used ones past capacity. */
    private void put(String key, CacheItem item) {
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > capacity && eldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            if (entry.getKey().equals(key)) {
                continue;
            }
            eldest.remove();
            if (entry.getValue().persistent && entry.getValue().filePath != null) {
                File file = new File(getCacheDirectory(), entry.getValue().filePath);
                boolean success = file.delete() || !file.exists();
                if (deleteCallback != null) {
                    deleteCallback.onDeleted(entry.getKey(), file.getPath(), success);
                }
            }
        }
    }

    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
}
