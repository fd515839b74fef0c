/*
 * Acts only on the SET_DOWNLOADED action; any other returns silently with no broadcast. It prefers
 * the registered map, so its unsaved changes are kept, and otherwise reads the file, whose absence
 * ends in ERROR. It runs in the foreground under notification 2, apart from AudioCacheSaver's 1,
 * and answers with SAVED, CANCELLED or ERROR.
 */
package com.norverex.djspongbob;

import android.content.Intent;

import java.io.IOException;

/**
 * An IntentService, started in the foreground, that records a finished download in a cache file
 * that is no longer the current one: KEY is marked downloaded at PATH in the map of
 * AUDIO_CACHE_FILENAME (the registered one, else the one read from its file), which is saved.
 */
public class AudioCacheUpdater extends CancellableIntentService {

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.example.djspongbob.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        String filename = intent.getStringExtra("com.example.djspongbob.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.djspongbob.extra.KEY");
        String event;
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = AudioCacheMap.load(this, filename);
            }
            // Both setters create the entry when the map lacks KEY, and the path is set before the
            // entry counts as downloaded.
            cache.setFilePath(key, intent.getStringExtra("com.example.djspongbob.extra.PATH"));
            cache.setDownloaded(key, true);
            // A registered map already holds the change in memory here; cancelling only skips
            // writing the file.
            if (cancelled) {
                event = "CANCELLED";
            } else {
                cache.save(this, filename);
                event = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
            event = "ERROR";
        }
        stopForeground(true);
        // KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back as they came
        broadcastLocally(buildBroadcast("com.example.djspongbob.AudioCacheUpdater.broadcast." + event, intent));
    }
}
