/*
 * Keeps an in-memory map from audio URIs to cached file paths and coordinates the background
 * services that download files and load, save and update saved copies of that map. Requests arrive
 * as onStartCommand actions or, for bound clients, as public method calls; each is handed to
 * another service by Intent, and that service's results come back as local broadcasts handled by
 * four inner receivers. Those receivers update shared state: the running map, the set of in-flight
 * download URIs, a counter of foreground starts and the names of the pending load and save. When
 * the last tracked download completes, is cancelled or fails, the map is saved if it changed and
 * the foreground notification is removed. A static registry keyed by filename holds maps, because
 * the Intents sent to the saver and loader carry only the filename.
 */
package com.norverex.djspongbob;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCache by delegating reads and writes to the running AudioCacheMap, and
 * re-broadcasts every download, load, save and delete outcome with AudioCache actions so that
 * listeners never have to talk to the worker services directly.
 */
public class AudioCacheService extends Service implements AudioCache {

    /**
     * Each receiver is created and registered in onCreate and unregistered and nulled in
     * onDestroy; the null checks in onCreate keep a receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the cache file that the running map belongs to, set only by switchCache. It is the
     * default filename for SAVE_CACHE and LOAD_CACHE, and downloader results tagged with it are
     * applied to the running map without checking the key.
     */
    String currentFilename = "";
    /**
     * Filename of the save in flight. startSaving ignores a second request for the same name until
     * the saver receiver sees SAVED, CANCELLED or ERROR for it and resets the field to empty. It
     * stays null until onCreate sets it to empty.
     */
    private String pendingSaveFile;
    /**
     * Load that waits for the current save to finish; each saver result starts it and then clears
     * it.
     */
    private String pendingLoadFile = "";
    /**
     * Filename whose loader is running. loadFile ignores a repeated request for it, and loader
     * results are reported only if they match it, so a file whose loader never answers cannot be
     * requested again.
     */
    private String loadingFile;
    /**
     * Wall-clock millis of the last status change or successful load; hasChanged compares it with
     * lastSaveTime, so a change stamped in the same millisecond as the save counts as already
     * saved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused for every foreground start and progress
     * update.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose download was started here or reported as DOWNLOADING. It is null while empty:
     * created lazily by addDownloadingFile and set back to null whenever the last URI is removed.
     */
    private Set<String> downloadingFiles;
    /**
     * Number of foreground starts not yet matched by a finished, cancelled or failed download.
     * When it reaches zero or below it is clamped to 0, the map is saved if changed and the
     * service leaves the foreground.
     */
    private int activeCount;

    /**
     * Set on every map this service runs, so a deletion the map performs itself produces the same
     * DELETED broadcast or error message as deleteFile does.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String uriOrPath, String path, boolean success) {
            if (success) {
                broadcastDeleted(uriOrPath, path);
            } else {
                broadcastErrorMessage(uriOrPath, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Running map. This initializer creates one before onCreate runs; onCreate replaces it only if
     * it is null or EMPTY, switchCache and a merge-and-delete load swap it, and onDestroy nulls
     * it, which is why the public accessors check for null.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
    
    /**
     * Optional second listener; internalStatusListener forwards every status change to it when it
     * is non-null.
     */
    private StatusListener externalListener;
    /**
     * Attached as statusListener of whichever map is running. Each status change stamps
     * lastChangeTime, so hasChanged becomes true and the next saveIfChanged writes the map; the
     * change is then broadcast as STATUS_CHANGE with the status's enum name and the item key.
     */
    private StatusListener internalStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            // tell local listeners about the new status
            Intent intent = new Intent();
            intent.setAction("com.example.djspongbob.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.djspongbob.extra.STATUS", status.name());
            intent.putExtra("com.example.djspongbob.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            // forward to the external listener, if one is set
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Capacity of every fresh map created here: by the field initializer, by onCreate and by
     * switchCache.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Obtained in onCreate; all broadcasts and receiver registrations go through it, so they stay
     * inside this app's process, and any broadcast must come after onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /////////////////////////////////// AUDIO NOTIFICATION ////////////////////////////////////

    private void showForegroundNotification(Notification notification) {
        // Counts each foreground start so the receivers can tell when the last download has ended.
        // The same notification id is used each time, so repeated starts update a single
        // notification.
        activeCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Static registry, created lazily by putCache and shared by every instance of the service for
     * the life of the process. A ConcurrentHashMap accepts no null keys or values, which putCache
     * and getCache respect.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Null or empty filenames are ignored. A null cache removes the entry instead of storing it,
     * since ConcurrentHashMap rejects null values.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cache != null) {
                caches.put(filename, cache);
            } else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, before the registry exists or for an unknown name;
     * switchCache relies on that null to decide whether to start a load.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    private static final String PREFS_NAME = "AudioCacheService";
    private static final String PREFS_NOTFOUND_PREFIX = "notfound_";

    /**
     * Stores the boolean true under the key "notfound_" plus the filename in the service's private
     * preferences; for "mix.cache" the key is "notfound_mix.cache". apply() writes asynchronously
     * and the caller does not wait.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREFS_NOTFOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under filename before the saver starts, because the Intent carries
     * only the filename. A repeat for the pending name is dropped; a different name overwrites
     * pendingSaveFile, so the saver receiver then acts only on results for the newest save.
     * ContextCompat uses startForegroundService on API 26 and later and startService below.
     */
    private void startSaving(String filename, AudioCacheMap cacheToSave) {
        if (filename != null && filename.length() > 0) {
            if (cacheToSave != null) {
                if (!filename.equals(pendingSaveFile)) {
                    // register cacheToSave under filename, then let the saver write it
                    final Intent intent = new Intent(this, AudioCacheSaver.class);
                    AudioCacheService.putCache(filename, cacheToSave);
                    intent.putExtra("com.example.djspongbob.extra.FILENAME", filename);
                    pendingSaveFile = filename;
                    ContextCompat.startForegroundService(AudioCacheService.this, intent);
                }
            }
        }
    }

    /////////////////////////////////// GETTERS / SETTERS ////////////////////////////////////

    final void saveFile(String filename) {
        // Saves the running map under filename; a null or empty name makes startSaving do nothing.
        startSaving(filename, cache);
    }

    /**
     * This setter and the three after it write through to the running map and silently do nothing
     * once onDestroy has cleared it.
     */
    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fromUri, downloaded);
        }
    }

    public final void setProgressStatus(String fromUri, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressStatus(fromUri, progress, status);
        }
    }

    public final void setProgress2(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    /**
     * True only when a change was stamped strictly after the last confirmed save; both start at 0,
     * so a new instance reports no change until something happens.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id "audio_cache" matches the channel created in onCreate on API 26 and
            // later. The ongoing, alert-once and no-timestamp settings keep the repeated progress
            // updates quiet and prevent the user from swiping the notification away.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Lazily creates the set; ArraySet keeps each URI once, so calling this from both download and
     * the DOWNLOADING branch leaves a single entry.
     */
    private void addDownloadingFile(String fromUri) {
        if (downloadingFiles == null) {
            downloadingFiles = new ArraySet<String>();
        }
        downloadingFiles.add(fromUri);
    }

    /////////////////////////////////// AUDIO CACHE SERVICE METHODS ////////////////////////////////////

    @Override
    public final String getCacheDirectory() {
        // This getter and the ones after it return an empty string, false or CacheItem.empty()
        // when no map is running, instead of throwing.
        return cache != null ? cache.getDirectory() : "";
    }

    @Override
    public final boolean hasItem(String key) {
        return cache != null && cache.hasItem(key);
    }

    @Override
    public final boolean isCachedFile(String uriOrPath) {
        return cache != null && cache.isCached(uriOrPath);
    }

    @Override
    public final String getFilePath(String uriOrPath) {
        return cache != null ? cache.getFilePath(uriOrPath) : "";
    }

    @Override
    public final String getFileName(String uriOrPath) {
        return cache != null ? cache.getFileName(uriOrPath) : "";
    }

    @Override
    public final CacheItem getItem(String uriOrPath) {
        return cache != null ? cache.getItem(uriOrPath) : CacheItem.empty();
    }

    /**
     * Shorthand for download with overwrite and autoplay off and no autoplay intent.
     */
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    public final boolean deleteFile(final String uriOrPath) {
        // Returns false without doing anything when there is no map, the key is null or empty, the
        // network is unavailable or the entry is not cached; otherwise the method returns true
        // even though the deletion of an existing file finishes later in the FileDeleter callback.
        if (cache == null || uriOrPath == null || uriOrPath.length() == 0 || !NetworkChecker.isNetworkAvailable() || !cache.isCached(uriOrPath)) {
            return false;
        }
        final String path = cache.getFilePath(uriOrPath);
        if (path != null && path.length() > 0) {
            // If the file is already gone, the entry is reset at once and no DELETED broadcast is
            // sent; only a real deletion is broadcast.
            if (new File(path).exists()) {
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onComplete(boolean success) {
                        if (success) {
                            // The entry stays in the map but is marked as not downloaded and
                            // READY, so a later download can refill it under the same key.
                            cache.setDownloaded(uriOrPath, false);
                            cache.setStatus(uriOrPath, CacheItem.Status.READY);
                            broadcastDeleted(uriOrPath, path);
                        } else {
                            broadcastErrorMessage(uriOrPath, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                cache.setDownloaded(uriOrPath, false);
                cache.setStatus(uriOrPath, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /**
     * Returns true when the URI is already downloading, is already cached with its file present,
     * or has just been handed to the downloader. It returns false when there is no map, the URI is
     * null or empty, or the network is unavailable; overwrite only skips the cached-file check.
     */
    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before the null test because isDownloading handles a null URI itself and returns
        // false.
        if (isDownloading(fromUri)) {
            // already downloading
            return true;
        }

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // if NOT overwrite, check if the file is already in the cache map and exists
            if (!overwrite && cache.isCached(fromUri)) {
                // check if file actually exists in path
                final String toPath = cache.getFilePath(fromUri);
                // A cached entry whose file has been removed from disk falls through and is
                // downloaded again into a new path.
                if (new File(toPath).exists()) {
                    // file already exists
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyCached(fromUri, toPath);
                    return true;
                }
            }

            if (NetworkChecker.isNetworkAvailable()) {
                // mark as queued
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);

                // make sure the directory exists
                new File(cache.getDirectory()).mkdirs();

                // The new path is stored in the map before the downloader starts, so TO_PATH below
                // and any getFilePath call made during the download return the same path.
                final String path = cache.createFilePath(fromUri);

                cache.setFilePath(fromUri, path);

                // Enters the foreground with an empty content text before the downloader starts,
                // which raises activeCount; each DOWNLOADED, CANCELLED or ERROR result for a
                // tracked URI lowers it again.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());

                // launch the downloader
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.djspongbob.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.djspongbob.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("com.example.djspongbob.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.djspongbob.extra.AUTOPLAY", autoplay);
                // Tags the request with the running cache's filename, so a result arriving after
                // switchCache can be recognised as belonging to another cache file and passed to
                // the updater.
                intent.putExtra("com.example.djspongbob.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.example.djspongbob.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.example.djspongbob.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.example.djspongbob.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.djspongbob.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(intent);
                // Recorded after startService, so a second request for the same URI returns early
                // at the top of this method until a result removes it.
                addDownloadingFile(fromUri);

                return true;
            }
        }
        return false;
    }

    /**
     * False for a null URI or while the set is null, which is how an empty set is represented.
     */
    final boolean isDownloading(String fromUri) {
        return downloadingFiles != null && fromUri != null && downloadingFiles.contains(fromUri);
    }

    /////////////////////////////////// LOAD AND SAVE ////////////////////////////////////

    final void switchCache(String filename, boolean mergeWithCurrent) {
        // Makes the map registered under filename the running one and updates currentFilename in
        // both branches. If none is registered, a fresh empty map is registered and the loader is
        // started, so the map stays empty until LOADED arrives; a registered map gets this
        // service's listeners and, if asked, the current map's entries.
        AudioCacheMap newCache = getCache(filename);

        if (newCache == null) {
            // not registered yet: start with an empty map and load the file in the background
            cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            cache.statusListener = internalStatusListener;
            // Registered before the load, so getCache(filename) returns this map at once and a
            // repeated switchCache takes the registered branch instead of creating another map.
            AudioCacheService.putCache(filename, cache);
            loadFile(filename);
        } else {
            // registered: attach the listeners and optionally merge the current map into it
            newCache.deleteListener = deleteListener;
            newCache.statusListener = internalStatusListener;
            // The identity check avoids merging a map into itself, which happens when the loader
            // reports the current file and the registered map is already the running one.
            if (mergeWithCurrent && cache != null && newCache != cache) {
                newCache.merge(cache); // make the two caches consistent
            }
            cache = newCache;
        }
        currentFilename = filename;
    }

    /**
     * Starts the loader for filename unless that same file is already loading. loadingFile is set
     * before startService so the loader's result can be matched, and a matching pending load is
     * cleared because this call fulfils it.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (filename.equals(loadingFile)) {
                // already loading
                return;
            }

            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.djspongbob.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(pendingLoadFile)) {
                pendingLoadFile = "";
            }
        }
    }

    ////////////////////////////////// BROADCASTING EVENTS /////////////////////////////////

    final void broadcastDownloaded(String fromUri, String toPath) {
        // Every AudioCache broadcast carries CATEGORY_DEFAULT; an Intent matches only filters that
        // list all of its categories, so listeners' filters must include it, as the filters in
        // onCreate do.
        Intent intent = new Intent();
        intent.setAction("com.example.djspongbob.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.djspongbob.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.djspongbob.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.djspongbob.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.djspongbob.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.djspongbob.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.djspongbob.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.djspongbob.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.djspongbob.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.djspongbob.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra is empty, so listeners cannot tell which file failed; broadcastErrorMessage
     * carries both the file and a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.djspongbob.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.djspongbob.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String error) {
        Intent intent = new Intent();
        intent.setAction("com.example.djspongbob.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.djspongbob.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.example.djspongbob.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.djspongbob.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.djspongbob.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.djspongbob.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /////////////////////////////////// BROADCAST RECEIVER ////////////////////////////////////

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String fromUri;
            String toPath;
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.example.djspongbob.extra.AUDIO_CACHE_FILENAME");
            // A missing filename extra counts as a different cache file; such a result is then
            // applied only if the running map already has the key.
            boolean isCurrentCache = filename != null && filename.equals(currentFilename);

            // DOWNLOADING is tested on its own rather than in the else-if chain, but the actions
            // are mutually exclusive, so at most one branch runs per broadcast.
            if ("com.example.djspongbob.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.example.djspongbob.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.hasItem(fromUri)) {
                        toPath = intent.getStringExtra("com.example.djspongbob.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Records the URI even when the download was started elsewhere, but does
                        // not raise activeCount, since only showForegroundNotification does that.
                        addDownloadingFile(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.example.djspongbob.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.example.djspongbob.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.example.djspongbob.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.example.djspongbob.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.example.djspongbob.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.hasItem(fromUri)) {
                        toPath = intent.getStringExtra("com.example.djspongbob.extra.TO_PATH");
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // When autoplay was requested, the PendingIntent is sent; a cancelled
                        // PendingIntent is ignored and the download still counts as completed.
                        if (intent.getBooleanExtra("com.example.djspongbob.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.djspongbob.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch(PendingIntent.CanceledException e) {

                                }
                            }
                        }

                        // Read before the URI is removed, since isDownloading turns false
                        // afterwards; a result tagged with the current file counts even if the URI
                        // was never recorded.
                        boolean wasDownloading = isCurrentCache || isDownloading(fromUri);
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);
                            // Resetting to null keeps the rule that a null set means no downloads
                            // are in flight.
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        
                        // Listeners learn about the finished download before the service leaves
                        // the foreground.
                        broadcastDownloaded(fromUri, toPath);
                        if (wasDownloading) {
                            activeCount--;
                            // Clamped because a URI recorded only through DOWNLOADING, or a result
                            // tagged with the current file, lowers the counter without a matching
                            // foreground start. The map is written when the last tracked download
                            // ends rather than after each one.
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                // Remove the notification and exit the foreground state.
                                stopForeground(true);
                            }
                        }
                    }

                    // this download belongs to another cache file: let the updater record it there
                    if (!isCurrentCache) {
                        // Re-read here because the branch above may not have run when the running
                        // map lacks the key. When it does hold the key, both branches run for the
                        // same broadcast.
                        toPath = intent.getStringExtra("com.example.djspongbob.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            // Copies every extra from the downloader's broadcast, including
                            // AUTOPLAY and AUTOPLAY_INTENT, then sets the target filename, key and
                            // path; AudioCacheUpdaterReceiver reads the autoplay extras from the
                            // updater's SAVED reply.
                            Intent updaterIntent = new Intent("com.example.djspongbob.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.example.djspongbob.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.example.djspongbob.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.example.djspongbob.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.example.djspongbob.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.example.djspongbob.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Progress only updates the notification; the map and the listeners are not
                    // told.
                    if (isCurrentCache || cache.hasItem(fromUri)) {
                        long written = intent.getLongExtra("com.example.djspongbob.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.example.djspongbob.extra.TOTAL_BYTES", 0);
                        toPath = intent.getStringExtra("com.example.djspongbob.extra.TO_PATH");
                        String contentFilename = "";
                        if (toPath != null) {
                            // Takes the last path segment as the notification text:
                            // "/music/cache/song.mp3" gives "song.mp3", "C:\x\t.mp3" has no slash
                            // and falls back to the backslash to give "t.mp3", and "track" with no
                            // separator is shown whole.
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = toPath.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                contentFilename = toPath.substring(pos+1);
                            } else {
                                contentFilename = toPath;
                            }
                        }

                        Notification updatedNotification = getNotificationBuilder()
                                .setContentText(contentFilename)
                                .setProgress((int)total, (int)written, false)
                                .build();
                        // Reuses the foreground notification's id, so the update replaces that
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, updatedNotification);
                    }
                }
            } else if ("com.example.djspongbob.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.example.djspongbob.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.hasItem(fromUri)) {
                        // A cancelled download is marked in the map but no cancellation is
                        // broadcast; listeners see only the STATUS_CHANGE broadcast that results
                        // from setStatus.
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        boolean wasDownloading = isCurrentCache || isDownloading(fromUri);
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }

                        if (wasDownloading) {
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                // Remove the notification and exit the foreground state.
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.example.djspongbob.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.example.djspongbob.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.hasItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra("com.example.djspongbob.extra.ERROR_MESSAGE");
                        // The downloader's own message is forwarded with the URI when present;
                        // otherwise only the generic ERROR with an empty FILE extra is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // broadcast the downloader's error message
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }

                        boolean wasDownloading = isCurrentCache || isDownloading(fromUri);
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }

                        if (wasDownloading) {
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                // Remove the notification and exit the foreground state.
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves under currentFilename; while that is empty, startSaving ignores the request even if
     * something changed.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            saveFile(currentFilename);
        }
    }

    /**
     * Handles the updater's replies for downloads that were recorded into another cache file. The
     * running map is not touched: SAVED fires autoplay and broadcasts DOWNLOADED, and every reply
     * releases the tracked URI and the foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String fromUri;
            String toPath;
            String action = intent.getAction();

            if ("com.example.djspongbob.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                fromUri = intent.getStringExtra("com.example.djspongbob.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    toPath = intent.getStringExtra("com.example.djspongbob.extra.PATH");

                    // check if play requested
                    if (intent.getBooleanExtra("com.example.djspongbob.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.djspongbob.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch(PendingIntent.CanceledException e) {

                            }
                        }
                    }

                    // If the running map also held the key, the downloader receiver already
                    // removed the URI and lowered the counter, so isDownloading is false here and
                    // the counter is not lowered twice; otherwise this is where the download is
                    // finally released.
                    boolean wasDownloading = isDownloading(fromUri);
                    if (wasDownloading) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                    }

                    broadcastDownloaded(fromUri, toPath);

                    if (wasDownloading) {
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            // Remove the notification and exit the foreground state.
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.djspongbob.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.example.djspongbob.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean wasDownloading = isDownloading(fromUri);
                    if (wasDownloading) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }

                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            // Remove the notification and exit the foreground state.
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.djspongbob.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.example.djspongbob.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean wasDownloading = isDownloading(fromUri);
                    if (wasDownloading) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }

                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            // Remove the notification and exit the foreground state.
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's results. A normal load of the current file makes its registered map the
     * running one; a merge-and-delete load folds a secondary file's map into the running cache and
     * discards that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String action = intent.getAction();

            if ("com.example.djspongbob.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.example.djspongbob.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    boolean isMergeAndDelete = intent.getBooleanExtra("com.example.djspongbob.extra.MERGE_AND_DELETE", false);
                    if (isMergeAndDelete) {
                        // a secondary cache file: merge the current map into it, use it, then delete the file
                        boolean success = false;
                        // A merge file equal to the current file is not processed, so success
                        // stays false and no LOADED broadcast is sent.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap mergeCache = AudioCacheService.getCache(filename);
                            if (mergeCache != null) {
                                mergeCache.deleteListener = deleteListener;
                                mergeCache.statusListener = internalStatusListener;
                                // take over the entries of the running cache
                                if (mergeCache != cache && cache != null) {
                                    mergeCache.merge(cache);
                                }

                                // the merged map becomes the running cache of the current file
                                cache = mergeCache;
                                // Registers the merged map under the current filename; the
                                // lastChangeTime stamp below makes the next saveIfChanged write
                                // the merged entries to the current file.
                                AudioCacheService.putCache(currentFilename, cache);

                                // now delete the merge file
                                final File savedFile = AudioCacheService.this.getFileStreamPath(filename);
                                final String path = savedFile.getAbsolutePath();
                                if (savedFile.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean deleted) {
                                            // ignore any delete errors: just no longer use the file
                                        }
                                    }).execute(path);
                                }

                                // Flags the merged file so it is known to be gone, both here and
                                // when the loader reports FILE_NOT_FOUND for a merge file.
                                markNotFound(AudioCacheService.this, filename);
                                // drop the merged file's map from the registry
                                if (caches != null) {
                                    // Dropped from the registry so a later getCache for that name
                                    // returns null and switchCache would load it afresh.
                                    caches.remove(filename);
                                }

                                success = true;
                            }
                        }
                    
                        if (success) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        if (filename.equals(currentFilename)) {
                            // only react to the file that is the current cache
                            switchCache(filename, true);
                            if (filename.equals(pendingLoadFile)) {
                                pendingLoadFile = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared only after the switch, so loadFile keeps ignoring repeat
                            // requests for this file until its map is running.
                            loadingFile = "";
                        } else if (filename.equals(loadingFile)) {
                            // only loaded into the registry: a later request may load it again
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.example.djspongbob.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.example.djspongbob.extra.FILENAME");
                // A cancellation is reported only for the file recorded in loadingFile; results
                // for other files are ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.example.djspongbob.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.example.djspongbob.extra.FILENAME");
                boolean isMergeAndDelete = intent.getBooleanExtra("com.example.djspongbob.extra.MERGE_AND_DELETE", false);
                // A missing merge file is only flagged: no error is broadcast and loadingFile is
                // left unchanged.
                if (isMergeAndDelete) {
                    // mark this file as "not existing"
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.example.djspongbob.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.example.djspongbob.extra.FILENAME");
                boolean isMergeAndDelete = intent.getBooleanExtra("com.example.djspongbob.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are not reported, so a failed merge never
                // shows an error to listeners.
                if (!isMergeAndDelete && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles the saver's results, matched against pendingSaveFile so results for an overwritten
     * save request are ignored. Every outcome clears the pending save and starts any load that was
     * waiting for it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String action = intent.getAction();

            if ("com.example.djspongbob.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.example.djspongbob.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    // Stamped when the reply arrives, so hasChanged stays false until the next
                    // status change or load.
                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.djspongbob.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.djspongbob.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    pendingSaveFile = "";

                    // start a load that was waiting for the save
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        // loadFile clears pendingLoadFile itself when the names match; the
                        // explicit reset also covers a load that loadFile skipped because the same
                        // file was already loading.
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.example.djspongbob.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.example.djspongbob.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastCancelled(filename);
                    pendingSaveFile = "";

                    // start a load that was waiting for the save
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.example.djspongbob.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.example.djspongbob.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastError();
                    pendingSaveFile = "";

                    // start a load that was waiting for the save
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first: the receivers registered below and every broadcast method use this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; below that the builder's channel id is not
        // used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id of the channel.
            String id = "audio_cache";

            // The user-visible name of the channel.
            CharSequence name = getString(R.string.audio_manager_notification_channel);

            // Low importance shows the notification without sound, and the settings below also
            // turn off badges, lights and vibration and hide it on the lock screen.
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel(id, name, importance);

            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            
            channel.setShowBadge(false);

            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already created a map, so this replaces it only when it is null or
        // the shared EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }
        
        // Attached here because the map from the field initializer has no status listener; without
        // it changes would not be stamped or broadcast.
        cache.statusListener = internalStatusListener;

        // create the broadcast receivers for files downloading, saving, loading and updating
        if (downloaderReceiver == null) {
            // Each filter lists CATEGORY_DEFAULT because the worker services' broadcasts carry
            // that category, and an Intent matches only filters that include all of its
            // categories.
            IntentFilter filter = new IntentFilter("com.example.djspongbob.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.djspongbob.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.djspongbob.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.djspongbob.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.djspongbob.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.djspongbob.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.djspongbob.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.djspongbob.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Reset together with creating the receiver so no stale save or load blocks new
            // requests.
            pendingSaveFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.djspongbob.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.djspongbob.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.djspongbob.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.djspongbob.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFile = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.djspongbob.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.djspongbob.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.djspongbob.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so that no result arrives and touches the map after it
        // is cleared below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save the cache if it changed
        saveIfChanged();

        // remove references
        if (cache != null) {
            // Detached because the map may remain in the static registry after this service is
            // gone, and it would otherwise keep calling back into the destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only defers to the base class; removing the task triggers no saving or cleanup here.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the Intent's action; an unknown action does nothing, and every action returns
     * START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.example.djspongbob.AudioCache.action.START")) {
            // nothing to do: onCreate has set everything up
        } else if (action.equals("com.example.djspongbob.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.djspongbob.extra.FILENAME");
            // Without a filename the current file is used; if both are empty, saveFile or loadFile
            // ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.djspongbob.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set the save is skipped when nothing was stamped after the last
            // save; without it the map is always saved.
            if (!onlyIfChanged || hasChanged()) {
                saveFile(filename);
            }
        } else if (action.equals("com.example.djspongbob.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.djspongbob.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals("com.example.djspongbob.AudioCache.action.SET_ITEM")) {
            // ignore
        } else if (action.equals("com.example.djspongbob.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.example.djspongbob.extra.FROM_URI");
            // The OVERWRITE extra becomes download's overwrite flag, so a cached file whose file
            // still exists is downloaded again.
            boolean forceDownload = intent.getBooleanExtra("com.example.djspongbob.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.djspongbob.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.djspongbob.extra.AUTOPLAY_INTENT");
            download(fromUri, forceDownload, autoplay, autoplayIntent);
        } else if (action.equals("com.example.djspongbob.AudioCache.action.DELETE")) {
            String uriOrPath = intent.getStringExtra("com.example.djspongbob.extra.FROM_URI");
            deleteFile(uriOrPath);
        }

        // not restarted by the system after being killed
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind call gets a new ServiceBinder wrapping this instance, so bound clients call
        // the public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }
}
