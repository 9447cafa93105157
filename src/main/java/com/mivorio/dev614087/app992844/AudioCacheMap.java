/*
 * A LinkedHashMap in access order keeps the entries from least to most recently used. Every get
 * through item, getItem, isCached or getFilePath counts as a use, while contains does not. New
 * entries come only from item(), which also trims. A locked entry is never trimmed, and isCached
 * treats the lock as the sign that the file was downloaded. Most methods are synchronized on the
 * map, and the loader, saver and updater services reach the same instance from their worker
 * threads.
 */
package com.mivorio.dev614087.app992844;

import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The index of one cache file: track URL (the key) to its CacheItem. An entry's file lies in the
 * cache directory under a name made from its URL. Beyond maxSize entries, the least recently used
 * unlocked entries are dropped and their files deleted. The index is written to and read from its
 * .dat file by AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {

        void onDeleteResult(String key, String filePath, boolean deleted);
    }

    /**
     * With maxSize 0, any entry added through item() trims every other unlocked entry.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    /** The directory of the downloaded files; AudioCacheService sets it when it is created. */
    static String cacheDirectory = "";

    /**
     * Told about each file that trim tried to delete, together with whether the delete succeeded.
     */
    FileDeleteListener deleteListener;
    /**
     * Called by setStatus after the state is stored, and outside the map's lock.
     */
    AudioCacheApi.StatusListener statusListener;
    private final int maxSize;
    /**
     * The third constructor argument, true, selects access order, which trim relies on to find the
     * least recently used entries first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int maxSize, FileDeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /** The key's entry, made for it (with its file name) when there is none. */
    private synchronized CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // The name is the key's hash code in hex, an underscore and the name URLUtil guesses
            // from the URL. A key ending in song.mp3 gives the hex hash followed by _song.mp3, so
            // two URLs with the same last segment get different names unless their hashes collide.
            item.fileName = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
            items.put(key, item);
            // The new key is passed as the one to keep. Without that, a map whose other entries
            // are all locked would trim the entry it has just made.
            trim(key);
        }
        return item;
    }

    /**
     * Removes entries from the least recently used end until the size is at most maxSize. Locked
     * entries and the keep key are skipped. When all remaining entries are locked, the loop ends
     * at the iterator's end with the map still above maxSize. Example: with maxSize 2, unlocked A
     * then B, adding C removes A and deletes A's file if it exists.
     */
    private void trim(String keep) {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > maxSize && it.hasNext()) {
            Map.Entry<String, CacheItem> entry = it.next();
            if (!entry.getValue().locked && !entry.getKey().equals(keep)) {
                it.remove();
                File file = new File(cacheDirectory, entry.getValue().fileName);
                // The listener is told only about files that existed, whether or not the delete
                // succeeded; an entry without a file is dropped silently.
                if (file.exists()) {
                    boolean deleted = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleteResult(entry.getKey(), file.getPath(), deleted);
                    }
                }
            }
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * item() creates the entry when the key is new, so setting a status can add an entry and trim
     * others. The state itself is written outside the lock.
     */
    public void setStatus(String key, CacheItem.CacheState status) {
        item(key).state = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public void setLocked(String key, boolean locked) {
        item(key).locked = locked;
    }

    /** Takes in the other map's entries; where both hold a key, the other map's entry wins. */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock and merged under this one, so the two locks
        // are never held at the same time.
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
            // trim(null) keeps no key, so any unlocked entry, merged or not, can be dropped once
            // the size exceeds maxSize.
            trim(null);
        }
    }

    /** Whether the entry holds a downloaded file (its file may since have gone). */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.locked;
    }

    /** The path of the key's file; a name that is no key is taken as a file name in the cache directory. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return new File(cacheDirectory, item != null ? item.fileName : key).getPath();
    }

    public String getCacheDirectory() {
        return cacheDirectory;
    }

    /**
     * The temp path is the file path plus .tmp, whether or not the key has an entry.
     */
    public String getTempPath(String key) {
        return getFilePath(key) + ".tmp";
    }

    /**
     * tempPath is not written by writeTo, so it does not survive a save and a load.
     */
    public void setTempPath(String key, String tempPath) {
        item(key).tempPath = tempPath;
    }

    public CacheItem.CacheState getStatus(String key) {
        // A missing key yields the state of CacheItem.empty() and adds no entry, unlike the
        // setters.
        return getItem(key).state;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public String getCacheFileName(String key) {
        return getItem(key).fileName;
    }

    public void setFileSize(String key, int sizeKiB) {
        item(key).sizeKiB = sizeKiB;
    }

    public void setFileSizeAndStatus(String key, int sizeKiB, CacheItem.CacheState status) {
        setFileSize(key, sizeKiB);
        setStatus(key, status);
    }

    /** Writes the index: the entry count, then each entry's key, file name, state, lock and size. */
    synchronized void writeTo(File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.locked);
                out.writeInt(item.sizeKiB);
            }
        }
    }

    /** Reads an index written by writeTo into this map. */
    synchronized void readFrom(File file) throws IOException {
        // Entries are added with put and no trim, so a file holding more than maxSize entries
        // loads in full. A key that is already in the map is replaced by the file's entry.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                // An unknown state name throws IllegalArgumentException here; the loader and the
                // updater catch it as a failed read.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.locked = in.readBoolean();
                item.sizeKiB = in.readInt();
                items.put(key, item);
            }
        }
    }
}
