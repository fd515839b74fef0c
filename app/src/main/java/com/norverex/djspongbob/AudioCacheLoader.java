/*
 * Runs on the IntentService worker thread and reads the named cache file. It registers the map
 * unless the service was destroyed meanwhile, then answers with one local broadcast whose last
 * action segment is LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
 */
package com.norverex.djspongbob;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that reads the app's internal file FILENAME into a new {@link AudioCacheMap}
 * and registers it with {@link AudioCacheService#putCache}.
 */
public class AudioCacheLoader extends CancellableIntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.example.djspongbob.extra.FILENAME");
        String event;
        try {
            AudioCacheMap cache = AudioCacheMap.load(this, filename);
            // Checked after the read, so a map read after onDestroy is dropped rather than
            // registered.
            if (cancelled) {
                event = "CANCELLED";
            } else {
                AudioCacheService.putCache(filename, cache);
                event = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so its catch must come before the general
            // one to be reached.
            event = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            event = "ERROR";
        }
        // FILENAME and MERGE_AND_DELETE go back as they came
        broadcastLocally(buildBroadcast("com.example.djspongbob.AudioCacheLoader.broadcast." + event, intent));
    }
}
