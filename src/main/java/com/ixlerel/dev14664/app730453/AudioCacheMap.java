/*
 * Keeps one CacheItem per track URL in insertion order. Every setter goes through obtain, which
 * creates a missing item and, once the count passes capacity, evicts the oldest unpinned item and
 * deletes its file. save and load move the items to and from a JSON file in app storage, and merge
 * copies another map's items in as newest. All item access synchronizes on the map; setStatus
 * calls statusListener after leaving the lock, and only when the status really changed.
 */
package com.ixlerel.dev14664.app730453;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The audio cache: one CacheItem per track URL with its status, pin, file and kept progress. It is
 * saved to and loaded from a file in app storage. Beyond its capacity the oldest unpinned item is
 * dropped and its file deleted; the outcome goes to deleteCallback.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Capacity 0 means any unpinned item added to EMPTY_MAP is evicted at once.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * Folder of the downloaded files, set from the app's storage by init.
     */
    private static String directory = "";

    public CacheStatusSource.CacheStatusListener statusListener;
    public CacheDeleteListener deleteCallback;

    private final int capacity;
    /**
     * Iteration follows insertion order, so the first unpinned item met is the oldest added.
     * Updating an existing key does not reorder it; only merge moves a key to the end.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap() {
        // The default capacity comes from AudioCacheService, and the map starts with no delete
        // callback.
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(int capacity, CacheDeleteListener deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    static void init(Context context) {
        directory = new File(context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * The item for the key, created (and the oldest unpinned one dropped beyond capacity) when
     * missing.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
            // Eviction runs only when a new key is added, never when an existing item is updated.
            evict();
        }
        return item;
    }

    private void evict() {
        // Items go one at a time until the size fits; for example, 4 items at capacity 3 drop
        // exactly one.
        while (items.size() > capacity) {
            CacheItem eldest = null;
            for (CacheItem item : items.values()) {
                if (!item.pinned) {
                    eldest = item;
                    break;
                }
            }
            // When every item is pinned nothing can be dropped, and the map stays over capacity.
            if (eldest == null) {
                return;
            }
            items.remove(eldest.key);
            // An item with no file name just leaves the map. deleteCallback hears only about files
            // that existed, together with the result of delete.
            if (eldest.fileName.length() > 0) {
                File file = new File(toFullPath(eldest.fileName));
                if (file.exists()) {
                    boolean success = file.delete();
                    if (deleteCallback != null) {
                        deleteCallback.onFileDeleted(eldest.key, file.getPath(), success);
                    }
                }
            }
        }
    }

    private String toFullPath(String name) {
        // Absolute names are used as stored; others are joined to the cache folder, so "a.mp3"
        // becomes directory + "/a.mp3".
        if (name.startsWith("/")) {
            return name;
        }
        return directory + "/" + name;
    }

    /**
     * A new file name in the cache folder for the URL, made from the URL's last segment and not
     * yet taken by a file.
     */
    public synchronized String createPartialPath(String uri) {
        String last = uri;
        int ix = last.indexOf('?');
        if (ix >= 0) {
            last = last.substring(0, ix);
        }
        last = last.substring(last.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        String base = Integer.toHexString(uri.hashCode()) + "_" + last;
        String name = base;
        // A taken name gets a counter prefix, trying "1_" + base, then "2_" + base, until no file
        // has that name. Names are checked only against existing files, and nothing is created
        // here.
        for (int n = 1; new File(toFullPath(name)).exists(); n++) {
            name = n + "_" + base;
        }
        return name;
    }

    public synchronized void setPath(String uri, String path) {
        // The path is stored as given, relative or absolute; toFullPath resolves it when it is
        // read.
        obtain(uri).fileName = path;
    }

    /**
     * The full path of the key's file. A name that is not a key is taken as a file name in the
     * cache folder, which is how the audio screen checks an item's fileName.
     */
    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        // For example, "x.mp3" with no such key resolves to the cache folder's "x.mp3", while a
        // key whose fileName is empty gives "".
        String name = item != null ? item.fileName : uri;
        if (name == null || name.length() == 0) {
            return "";
        }
        return toFullPath(name);
    }

    /**
     * The key's file as stored, relative to the cache folder.
     */
    public synchronized String getPartialPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.fileName : "";
    }

    public void setStatus(String uri, CacheItem.CacheStatus status) {
        boolean changed;
        // The item changes under the lock. The listener field is read once into a local and called
        // after the lock is released, so listener code never runs while the map is held.
        synchronized (this) {
            CacheItem item = obtain(uri);
            changed = item.status != status;
            item.status = status;
            // DOWNLOADED sets the flag and the five listed statuses clear it. Any other status,
            // such as the PAUSED or STOPPED the player records, leaves it as it was, so a
            // downloaded file stays cached while its position is kept.
            if (status == CacheItem.CacheStatus.DOWNLOADED) {
                item.downloaded = true;
            } else if (status == CacheItem.CacheStatus.NONE || status == CacheItem.CacheStatus.QUEUED
                    || status == CacheItem.CacheStatus.DOWNLOADING || status == CacheItem.CacheStatus.CANCELLED
                    || status == CacheItem.CacheStatus.ERROR) {
                item.downloaded = false;
            }
        }
        CacheStatusSource.CacheStatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public synchronized CacheItem.CacheStatus getStatus(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URL reads as NONE, and no item is created for it.
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheStatus status) {
        // Progress is stored first, so a listener told of the status change already finds the new
        // progress in the item.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    public synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    public synchronized void setPinned(String uri, boolean pinned) {
        obtain(uri).pinned = pinned;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        obtain(uri).downloaded = downloaded;
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // Only the downloaded flag is read; whether the file still exists on disk is not checked
        // here.
        return item != null && item.downloaded;
    }

    public synchronized boolean hasItem(String uri) {
        return uri != null && items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A missing URL gives CacheItem.empty() rather than null, and nothing is added to the map.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Takes over every item of the other map; where both hold a URL, the other map's item wins.
     */
    public void merge(AudioCacheMap other) {
        List<CacheItem> others = new ArrayList<>();
        // Copies are taken under the other map's lock and inserted under this one's, never holding
        // both locks. Two maps merging into each other therefore cannot deadlock.
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                others.add(item.copy());
            }
        }
        synchronized (this) {
            for (CacheItem item : others) {
                // Removing the key before the put moves it to the end of the order, so merged
                // items count as newest and this map's older items are evicted first.
                items.remove(item.key);
                items.put(item.key, item);
            }
            evict();
        }
    }

    /**
     * Writes the map as JSON to the named file in app storage. A cancel before the write leaves the
     * file as it was.
     */
    public void save(Context context, String fileName, Cancellable token) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // The snapshot is built under the lock, and the file is written only after the lock is
            // released.
            synchronized (this) {
                for (CacheItem item : items.values()) {
                    // A cancel returns normally without writing anything.
                    if (token.isCancelled()) {
                        return;
                    }
                    JSONObject json = new JSONObject();
                    json.put("key", item.key);
                    json.put("fileName", item.fileName);
                    json.put("status", item.status.name());
                    json.put("pinned", item.pinned);
                    json.put("downloaded", item.downloaded);
                    json.put("progress", item.progress);
                    array.put(json);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (token.isCancelled()) {
            return;
        }
        File file = context.getFileStreamPath(fileName);
        // The data is written to a ".tmp" sibling and then renamed over the target, so a failed
        // write never leaves a half-written cache file.
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * Reads the named file from app storage into this map. A missing file throws
     * FileNotFoundException; a cancel stops before the items are taken over.
     */
    public void load(Context context, String fileName, Cancellable token) throws IOException {
        String text;
        // getFileStreamPath resolves the name inside the app's files folder. A missing file throws
        // FileNotFoundException, which AudioCacheLoader reports apart from other errors.
        try (InputStream in = new FileInputStream(context.getFileStreamPath(fileName))) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Reading stops on a cancel; the partial text is then discarded by the check after the
            // stream closes.
            while ((n = in.read(buffer)) > 0 && !token.isCancelled()) {
                bytes.write(buffer, 0, n);
            }
            // UTF-8 matches the encoding that save writes.
            text = bytes.toString("UTF-8");
        }
        if (token.isCancelled()) {
            return;
        }
        List<CacheItem> loaded = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length() && !token.isCancelled(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem(json.getString("key"));
                item.fileName = json.optString("fileName", "");
                // valueOf throws IllegalArgumentException for an unknown status name. Together
                // with JSON errors this becomes an IOException, so one bad entry fails the whole
                // load and leaves the map untouched.
                item.status = CacheItem.CacheStatus.valueOf(json.optString("status", "NONE"));
                // Missing optional fields default to false, false and 0, as fileName defaults to
                // "" and status to NONE.
                item.pinned = json.optBoolean("pinned");
                item.downloaded = json.optBoolean("downloaded");
                item.progress = json.optInt("progress");
                loaded.add(item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        if (token.isCancelled()) {
            return;
        }
        synchronized (this) {
            for (CacheItem item : loaded) {
                // A key already in the map is replaced in its old position, while new keys go to
                // the end; eviction then runs once for the whole batch.
                items.put(item.key, item);
            }
            evict();
        }
    }
}
