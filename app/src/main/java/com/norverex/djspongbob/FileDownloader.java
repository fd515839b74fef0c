/*
 * Handles one intent at a time on the worker thread, sending DOWNLOADING, then PROGRESS as bytes
 * arrive, then DOWNLOADED, CANCELLED or ERROR. An HTTP status of 400 or more, or a content type
 * listed in UNACCEPTABLE_MIME_TYPES, ends in ERROR. Any failure or cancel deletes the partial file
 * at TO_PATH, and the finally block disconnects any connection that was opened.
 */
package com.norverex.djspongbob;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * An IntentService that downloads one file at a time: an HTTP(S) GET of FROM_URI written to
 * TO_PATH. Every broadcast carries the extras of the intent that started it.
 */
public class FileDownloader extends CancellableIntentService {

    private static final String BROADCAST = "com.example.djspongbob.FileDownloader.broadcast.";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        File file = new File(intent.getStringExtra("com.example.djspongbob.extra.TO_PATH"));
        broadcastLocally(buildBroadcast(BROADCAST + "DOWNLOADING", intent));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.example.djspongbob.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.example.djspongbob.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any code below 400 counts as success; 404, for example, becomes an IOException whose
            // message starts with HTTP 404.
            if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.example.djspongbob.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any semicolon is compared, trimmed and lower-cased:
            // text/html; charset=utf-8 matches a listed text/html, so listed entries must be lower
            // case.
            if (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            // -1 when the server sends no length.
            long total = connection.getContentLengthLong();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long written = 0;
                int reportedPercent = -1;
                int count;
                // Cancelling is noticed between reads, so at most one more buffer is written after
                // onDestroy.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    written += count;
                    // one PROGRESS for each percent
                    int percent = total > 0 ? (int) (written * 100 / total) : 0;
                    // Example: with 200000 bytes expected, a first read of 8192 bytes gives 4
                    // percent and sends PROGRESS; with no known length the percent stays 0 and
                    // only the first read is reported, and percents a large read skips are never
                    // sent.
                    if (percent != reportedPercent) {
                        reportedPercent = percent;
                        Intent progress = buildBroadcast(BROADCAST + "PROGRESS", intent);
                        progress.putExtra("com.example.djspongbob.extra.PROGRESS_BYTES", written);
                        progress.putExtra("com.example.djspongbob.extra.TOTAL_BYTES", total);
                        broadcastLocally(progress);
                    }
                }
            } finally {
                // Both streams are closed before a cancelled file is deleted.
                out.close();
                in.close();
            }
            if (cancelled) {
                file.delete();
            }
            broadcastLocally(buildBroadcast(BROADCAST + (cancelled ? "CANCELLED" : "DOWNLOADED"), intent));
        } catch (IOException e) {
            // The IOException can come from the URL, the connection, the response checks or the
            // copy; the delete runs in every case, even when no file was created.
            file.delete();
            Intent error = buildBroadcast(BROADCAST + "ERROR", intent);
            error.putExtra("com.example.djspongbob.extra.ERROR_MESSAGE", e.getMessage());
            broadcastLocally(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
