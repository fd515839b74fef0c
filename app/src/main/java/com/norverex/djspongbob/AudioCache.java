/*
 * Declares the audio cache's lookups, by exact key or by URI-or-path, and its download request,
 * which can overwrite a cached file and autoplay through a PendingIntent when done.
 */
package com.norverex.djspongbob;

import android.app.PendingIntent;

/**
 * A cache of audio files downloaded from URIs, each file found by its URI or by its path.
 */
public interface AudioCache {

    String getCacheDirectory();

    boolean hasItem(String key);

    boolean isCachedFile(String uriOrPath);

    String getFilePath(String uriOrPath);

    String getFileName(String uriOrPath);

    CacheItem getItem(String uriOrPath);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
