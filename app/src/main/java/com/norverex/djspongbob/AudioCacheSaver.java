/*
 * Writes the registered map on the worker thread while in the foreground under notification 1,
 * then leaves the foreground and answers with a local broadcast ending in SAVED, CANCELLED or
 * ERROR. AudioCacheUpdater builds its notification here too, with its own id.
 */
package com.norverex.djspongbob;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * An IntentService, started in the foreground, that writes the {@link AudioCacheMap} registered
 * under FILENAME to the app's internal file of that name.
 */
public class AudioCacheSaver extends CancellableIntentService {

    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a foreground cache file service, on the channel AudioCacheService creates.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        startForeground(NOTIFICATION_ID, buildNotification(this));
        String filename = intent.getStringExtra("com.example.djspongbob.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // ERROR stays when no map is registered under FILENAME or the write throws.
        String event = "ERROR";
        // Checked once before writing; a destroy during the write does not stop it.
        if (cancelled) {
            event = "CANCELLED";
        } else if (cache != null) {
            try {
                cache.save(this, filename);
                event = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // true removes the notification; the tests expect none left once a download is done.
        stopForeground(true);
        broadcastLocally(buildBroadcast("com.example.djspongbob.AudioCacheSaver.broadcast." + event, intent));
    }
}
