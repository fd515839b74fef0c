/*
 * Keeps cache entries in an access-ordered LinkedHashMap guarded by the object's monitor. The
 * getters and setters look an entry up by key or, failing that, by file path, and the setters
 * create the entry they name. Every insertion runs put, which trims the map to its capacity from
 * the least recently used end. Files of evicted downloaded entries go to a FileDeleter, whose
 * outcome reaches deleteListener on the main thread. save and load write and read the entries in
 * that same order, so a reload keeps the recency order.
 */
package com.norverex.djspongbob;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The map behind the audio cache, URI to {@link CacheItem}, bounded by a capacity: past it the
 * least recently used entry goes, and its downloaded file with it. An entry is found by its URI or
 * by its file path. Its file is one line an entry: key, path, downloaded, status and progress,
 * separated by tabs.
 */
public class AudioCacheMap {

    /**
     * Told on the main thread whether an evicted entry's file was deleted; uriOrPath receives the
     * entry's key.
     */
    public interface DeleteListener {
        void onDeleted(String uriOrPath, String path, boolean success);
    }

    /**
     * Stands for "no map".
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Read once into a local before the call, since another thread can replace it while a deletion
     * is pending; null means nobody is told.
     */
    volatile DeleteListener deleteListener;
    volatile StatusListener statusListener;

    /**
     * Largest number of entries put keeps; EMPTY, built with 0, drops every entry put into it.
     */
    private final int capacity;
    /**
     * In access order, so iteration starts at the least recently used entry.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Needs no Context: on Android java.io.tmpdir is the app's own cache folder.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * Tries the key first, which counts as an access and moves that entry to the most recent end;
     * only then scans the entries' paths, which leaves the order alone.
     */
    private CacheItem find(String uriOrPath) {
        CacheItem item = items.get(uriOrPath);
        // A null or empty argument never reaches the scan, because every entry without a file
        // still has the empty path and the first of them would match.
        if (item == null && uriOrPath != null && uriOrPath.length() > 0) {
            for (CacheItem candidate : items.values()) {
                if (uriOrPath.equals(candidate.path)) {
                    return candidate;
                }
            }
        }
        return item;
    }

    /**
     * Finds the entry of a URI or file path, creating one under that key when there is none.
     */
    private CacheItem obtain(String uriOrPath) {
        CacheItem item = find(uriOrPath);
        if (item == null) {
            item = new CacheItem(uriOrPath);
            put(item);
        }
        return item;
    }

    private void put(CacheItem item) {
        // Replacing an existing key also moves it to the most recent end, so the item just put is
        // the last the loop reaches and goes only when capacity is 0.
        items.put(item.key, item);
        Iterator<CacheItem> leastRecentlyUsed = items.values().iterator();
        // Example: with capacity 3 holding A, B and C, A least recently used, putting D makes the
        // size 4, so only A is removed and, if downloaded with a path, its file is deleted.
        while (items.size() > capacity && leastRecentlyUsed.hasNext()) {
            final CacheItem removed = leastRecentlyUsed.next();
            leastRecentlyUsed.remove();
            if (removed.downloaded && removed.path.length() > 0) {
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onComplete(boolean success) {
                        DeleteListener listener = deleteListener;
                        if (listener != null) {
                            listener.onDeleted(removed.key, removed.path, success);
                        }
                    }
                }).execute(removed.path);
            }
        }
    }

    /**
     * Copies the values under the lock, least recently used first, so save and merge can iterate
     * without holding it.
     */
    synchronized List<CacheItem> items() {
        return new ArrayList<CacheItem>(items.values());
    }

    /**
     * Exact key only: unlike the other queries it matches no file path, and containsKey leaves the
     * recency order unchanged.
     */
    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String uriOrPath) {
        CacheItem item = find(uriOrPath);
        return item != null && item.downloaded;
    }

    public synchronized String getFilePath(String uriOrPath) {
        CacheItem item = find(uriOrPath);
        return item != null ? item.path : "";
    }

    public synchronized String getFileName(String uriOrPath) {
        return new File(getFilePath(uriOrPath)).getName();
    }

    public synchronized CacheItem getItem(String uriOrPath) {
        CacheItem item = find(uriOrPath);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Creates the entry if needed, which can evict another; the listener runs on the caller's
     * thread.
     */
    public synchronized void setStatus(String uriOrPath, CacheItem.Status status) {
        CacheItem item = obtain(uriOrPath);
        item.status = status;
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(item.key, status);
        }
    }

    public synchronized void setDownloaded(String uriOrPath, boolean downloaded) {
        obtain(uriOrPath).downloaded = downloaded;
    }

    public synchronized void setProgress(String uriOrPath, int progress) {
        obtain(uriOrPath).progress = progress;
    }

    /**
     * Progress is set first, so a status listener already sees the new progress.
     */
    public synchronized void setProgressStatus(String uriOrPath, int progress, CacheItem.Status status) {
        setProgress(uriOrPath, progress);
        setStatus(uriOrPath, status);
    }

    public synchronized void setFilePath(String uriOrPath, String path) {
        obtain(uriOrPath).path = path;
    }

    /**
     * A path in {@link #getDirectory()} named after the URI's last path segment; a name that
     * another URI's entry holds gets a number in front.
     */
    public synchronized String createFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        File file = new File(getDirectory(), name);
        CacheItem owner;
        for (int i = 1; (owner = find(file.getPath())) != null && !owner.key.equals(uri); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getPath();
    }

    /**
     * Carries the other map's entries into this one; the other's entry wins on the same key.
     */
    public void merge(AudioCacheMap other) {
        // Snapshots the other map before locking this one, so the two locks are never held
        // together; merged entries count toward this capacity and can evict entries and delete
        // their files here.
        List<CacheItem> others = other.items();
        synchronized (this) {
            for (CacheItem item : others) {
                put(item);
            }
        }
    }

    /**
     * One line per entry, least recently used first; MODE_PRIVATE replaces the file's earlier
     * content.
     */
    public void save(Context context, String filename) throws IOException {
        Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
        try {
            for (CacheItem item : items()) {
                writer.write(item.key + '\t' + item.path + '\t' + item.downloaded + '\t' + item.status + '\t' + item.progress + '\n');
            }
        } finally {
            writer.close();
        }
    }

    /**
     * Reads a map that {@link #save} wrote. A missing file throws FileNotFoundException, a line
     * that is no entry IOException.
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        // No delete listener is set, so when a file has more lines than the default capacity, the
        // earliest ones are evicted and their downloaded files are deleted without anyone being
        // told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit -1 keeps empty trailing fields, so a line always yields its tab count
                // plus one fields.
                String[] fields = line.split("\t", -1);
                if (fields.length != 5) {
                    throw new IOException("Not a cache entry: " + line);
                }
                CacheItem item = new CacheItem(fields[0]);
                item.path = fields[1];
                // parseBoolean never throws: any text other than true, ignoring case, reads as
                // false, while valueOf and parseInt throw IllegalArgumentException, turned into
                // IOException below.
                item.downloaded = Boolean.parseBoolean(fields[2]);
                item.status = CacheItem.Status.valueOf(fields[3]);
                item.progress = Integer.parseInt(fields[4]);
                map.put(item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Not a cache entry", e);
        } finally {
            reader.close();
        }
        return map;
    }
}
