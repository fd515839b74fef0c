/*
 * A mutable record that AudioCacheMap shares by reference and changes under its own lock; only the
 * key is fixed at creation.
 */
package com.norverex.djspongbob;

/**
 * One cached URI: its key, the path of its file, whether that file is downloaded, its status and
 * its download progress.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public final String key;
    public String path = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int progress;

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * Stands for "no such item": an empty key and path.
     */
    public static CacheItem empty() {
        // A new instance each call, so changing it affects no other caller.
        return new CacheItem("");
    }
}
