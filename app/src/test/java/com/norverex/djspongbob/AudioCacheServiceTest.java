/*
 * Robolectric tests that drive AudioCacheService through intents and bindings against a local
 * HttpServer. They check the local broadcasts it sends, the files it writes and the entries it
 * keeps. A ServiceHost, built with the broadcast actions the tests look at, starts, binds,
 * delivers to and stops services, and the tests read what it gathered in host.broadcasts. Each
 * test gets a fresh server, stopped afterwards.
 */
package com.norverex.djspongbob;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String PREFIX = "com.example.djspongbob.";
    /**
     * Bytes that only need to round-trip through a download, compared whole with the written file.
     */
    private static final byte[] SONG = "ID3 not really a song".getBytes();

    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        host = new ServiceHost(PREFIX + "AudioCache.broadcast.STATUS_CHANGE",
            PREFIX + "AudioCache.broadcast.DOWNLOADING", PREFIX + "AudioCache.broadcast.DOWNLOADED",
            PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE", PREFIX + "AudioCache.broadcast.DELETED",
            PREFIX + "AudioCache.broadcast.ERROR", PREFIX + "AudioCache.broadcast.SAVED",
            PREFIX + "AudioCache.broadcast.LOADED", PREFIX + "AudioCacheLoader.broadcast.LOADED");
        // Port 0 picks a free port, read back by uri.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .mp3 get SONG as audio/mpeg, every other path an HTML page as
            // text/html; charset=utf-8, and any path containing missing answers 404 with that
            // body.
            byte[] body = path.endsWith(".mp3") ? SONG : "<html></html>".getBytes();
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServing() {
        server.stop(0);
    }

    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Extras come in name-value pairs, each name prefixed: action("DOWNLOAD", "FROM_URI", u) gives
     * the action ending AudioCache.action.DOWNLOAD with the extra ending extra.FROM_URI set to u;
     * an odd count throws ArrayIndexOutOfBoundsException.
     */
    private Intent action(String name, String... extras) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + name, null, context, AudioCacheService.class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(PREFIX + "extra." + extras[i], extras[i + 1]);
        }
        return intent;
    }

    /** The actions of the broadcasts so far, less their prefix, and the STATUS of each STATUS_CHANGE. */
    private List<String> events() {
        List<String> events = new ArrayList<String>();
        for (Intent intent : host.broadcasts) {
            String status = intent.getStringExtra(PREFIX + "extra.STATUS");
            // Example: a STATUS_CHANGE whose STATUS is QUEUED yields
            // AudioCache.broadcast.STATUS_CHANGE QUEUED.
            events.add(intent.getAction().substring(PREFIX.length()) + (status != null ? " " + status : ""));
        }
        return events;
    }

    /**
     * The latest broadcast with that action, or null when there is none.
     */
    private Intent last(String event) {
        Intent found = null;
        for (Intent intent : host.broadcasts) {
            if (intent.getAction().equals(PREFIX + event)) {
                found = intent;
            }
        }
        return found;
    }

    private AudioCacheService start() {
        // START is expected to create the notification channel and an empty cache, as
        // startCreatesTheChannelAndAnEmptyCache checks.
        host.start(action("START"));
        return host.service(AudioCacheService.class);
    }

    @Test
    public void downloadFetchesIntoTheCacheAndAutoplays() throws Exception {
        AudioCacheService service = start();
        Intent download = action("DOWNLOAD", "FROM_URI", uri("song.mp3"));
        download.putExtra(PREFIX + "extra.AUTOPLAY", true);
        download.putExtra(PREFIX + "extra.AUTOPLAY_INTENT",
                PendingIntent.getBroadcast(context, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE));
        host.start(download);

        // QUEUED comes on the request, and each status change comes just before the event of the
        // same name.
        assertEquals(List.of("AudioCache.broadcast.STATUS_CHANGE QUEUED", "AudioCache.broadcast.STATUS_CHANGE DOWNLOADING",
                "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.STATUS_CHANGE DOWNLOADED",
                "AudioCache.broadcast.DOWNLOADED"), events());
        String path = last("AudioCache.broadcast.DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH");
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCachedFile(uri("song.mp3")));
        // The autoplay PendingIntent fired its play broadcast.
        assertEquals("play", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // No foreground notification is left once the work is done.
        assertEquals(0, notifications.getActiveNotifications().length);

        // A second request for a cached URI downloads nothing and answers ALREADY_IN_CACHE with
        // the same path.
        host.start(action("DOWNLOAD", "FROM_URI", uri("song.mp3")));
        assertEquals(path, last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    /**
     * Returns the entry's path even when the download failed, so callers can check that no file
     * was left.
     */
    private String download(String name) {
        host.start(action("DOWNLOAD", "FROM_URI", uri(name)));
        return host.service(AudioCacheService.class).getFilePath(uri(name));
    }

    private AudioCacheService bind() {
        // The binder from onBind is a ServiceBinder handing back the service itself.
        return ((ServiceBinder<AudioCacheService>) host.bind(new Intent(context, AudioCacheService.class))).getService();
    }

    @Test
    public void startCreatesTheChannelAndAnEmptyCache() {
        AudioCacheService service = start();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("audio_cache"));
        assertFalse(service.hasItem(uri("song.mp3")));
        assertEquals("", service.getFilePath(uri("song.mp3")));
    }

    @Test
    public void failingDownloadsAnswerErrorAndLeaveNoFile() {
        AudioCacheService service = start();
        // missing.mp3 fails on the 404 and page.html on its HTML content type; each must end with
        // an ERROR broadcast and status and leave no file.
        for (String name : new String[] {"missing.mp3", "page.html"}) {
            String path = download(name);
            assertEquals(PREFIX + "AudioCache.broadcast.ERROR", host.broadcasts.get(host.broadcasts.size() - 1).getAction());
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri(name)).status);
            assertFalse(new File(path).exists());
        }
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheEntry() {
        AudioCacheService service = start();
        String path = download("song.mp3");
        // Deleting keeps the entry but resets it to READY and not downloaded, and reports the
        // deleted path.
        host.start(action("DELETE", "FROM_URI", uri("song.mp3")));

        assertFalse(new File(path).exists());
        CacheItem item = service.getItem(uri("song.mp3"));
        assertFalse(item.downloaded);
        assertEquals(CacheItem.Status.READY, item.status);
        assertEquals(path, last("AudioCache.broadcast.DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
    }

    @Test
    public void boundClientQueriesAndSetsEntriesByUriAndPath() {
        AudioCacheService service = bind();
        assertTrue(service.downloadFile(uri("song.mp3")));
        host.settle();
        String path = service.getFilePath(uri("song.mp3"));

        // The file lies directly in the cache directory, and queries by that path reach the entry
        // keyed by the URI.
        assertEquals(service.getCacheDirectory(), new File(path).getParent());
        assertTrue(service.isCachedFile(path));
        assertEquals("song.mp3", service.getFileName(path));
        assertEquals(uri("song.mp3"), service.getItem(path).key);
        // Cleared so the check below sees only broadcasts from the four calls that follow.
        host.broadcasts.clear();
        service.setProgressStatus(path, 50, CacheItem.Status.DOWNLOADING);
        service.setProgress2(uri("song.mp3"), 70);
        service.setDownloaded(uri("song.mp3"), false);
        service.setStatus(uri("other.mp3"), CacheItem.Status.QUEUED);
        host.settle();

        CacheItem item = service.getItem(uri("song.mp3"));
        // The later setProgress2 overwrites the 50 from setProgressStatus.
        assertEquals(70, item.progress);
        assertEquals(CacheItem.Status.DOWNLOADING, item.status);
        assertFalse(service.isCachedFile(uri("song.mp3")));
        assertTrue(service.hasItem(uri("other.mp3")));
        // Only setProgressStatus and setStatus broadcast; setProgress2 and setDownloaded change
        // fields silently, and the first broadcast carries the URI as FILE though it was set by
        // path.
        assertEquals(List.of("AudioCache.broadcast.STATUS_CHANGE DOWNLOADING", "AudioCache.broadcast.STATUS_CHANGE QUEUED"), events());
        assertEquals(uri("song.mp3"), host.broadcasts.get(0).getStringExtra(PREFIX + "extra.FILE"));
    }

    @Test
    public void pastTheCapacityTheLeastRecentlyUsedFileGoes() throws Exception {
        AudioCacheService service = start();
        String deleted = download("first.mp3");
        String undeletable = download("second.mp3");
        // Replacing the second file with a non-empty directory makes its deletion fail.
        new File(undeletable).delete();
        new File(undeletable, "in-the-way").mkdirs();
        // Adding a default capacity's worth of new keys leaves capacity plus two entries, so both
        // downloaded entries, the least recently used, are evicted.
        for (int i = 0; i < AudioCacheService.getDefaultCapacity(); i++) {
            service.setStatus("key" + i, CacheItem.Status.READY);
        }
        host.settle();

        assertFalse(new File(deleted).exists());
        assertEquals(deleted, last("AudioCache.broadcast.DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        // The undeletable file is reported as ERROR, with unable_to_delete_file formatted with its
        // path, rather than as DELETED.
        assertEquals(context.getString(R.string.unable_to_delete_file, undeletable),
                last("AudioCache.broadcast.ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertFalse(service.hasItem(uri("first.mp3")));
        // Removes the directory so the cache folder is left as it was.
        new File(undeletable, "in-the-way").delete();
        new File(undeletable).delete();
    }

    @Test
    public void saveThenLoadGivesTheEntriesBack() throws Exception {
        AudioCacheService service = start();
        String path = download("song.mp3");
        service.setStatus(uri("other.mp3"), CacheItem.Status.QUEUED);
        // The first save writes the file; the ONLY_IF_CHANGED save follows with nothing changed,
        // so exactly one SAVED is expected.
        host.start(action("SAVE_CACHE", "FILENAME", "saved"));
        Intent onlyIfChanged = action("SAVE_CACHE", "FILENAME", "saved");
        onlyIfChanged.putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true);
        // Each LOAD_CACHE is expected to yield one LOADED broadcast from AudioCacheLoader, two in
        // all.
        host.start(onlyIfChanged, action("LOAD_CACHE", "FILENAME", "saved"));
        host.start(action("LOAD_CACHE", "FILENAME", "saved"));

        assertEquals(1, events().stream().filter(e -> e.equals("AudioCache.broadcast.SAVED")).count());
        assertEquals(2, events().stream().filter(e -> e.equals("AudioCacheLoader.broadcast.LOADED")).count());
        AudioCacheMap loaded = AudioCacheService.getCache("saved");
        // The loaded map keeps each entry's downloaded state, path and status.
        assertTrue(loaded.isCached(uri("song.mp3")));
        assertEquals(path, loaded.getFilePath(uri("song.mp3")));
        assertEquals(CacheItem.Status.QUEUED, loaded.getItem(uri("other.mp3")).status);
        assertFalse(loaded.isCached(uri("other.mp3")));
    }

    @Test
    public void switchCacheLoadsTheFileAndKeepsEntriesAddedMeanwhile() {
        AudioCacheService service = start();
        service.setStatus(uri("saved.mp3"), CacheItem.Status.READY);
        host.start(action("SAVE_CACHE", "FILENAME", "switched"));
        // Unregisters the saved map, so the switch has none registered under that name to reuse.
        AudioCacheService.putCache("switched", null);

        service.switchCache("switched", true);
        // Set after the switch began; the test expects it to survive in both the service and the
        // registered map once the file is loaded.
        service.setStatus(uri("meanwhile.mp3"), CacheItem.Status.QUEUED);
        host.settle();

        assertEquals("switched", last("AudioCache.broadcast.LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(service.hasItem(uri("saved.mp3")));
        assertTrue(service.hasItem(uri("meanwhile.mp3")));
        assertTrue(AudioCacheService.getCache("switched").hasItem(uri("meanwhile.mp3")));
    }

    @Test
    public void loadingAMissingFileAnswersError() {
        start();
        host.start(action("LOAD_CACHE", "FILENAME", "absent"));
        // A missing file surfaces as one AudioCache ERROR broadcast and nothing else.
        assertEquals(List.of("AudioCache.broadcast.ERROR"), events());
    }

    @Test
    public void mergeAndDeleteFoldsASecondaryFileIntoTheRunningCache() throws Exception {
        // Written before the service starts, with capacity 10 and no listener.
        AudioCacheMap secondary = new AudioCacheMap(10, null);
        secondary.setStatus(uri("secondary.mp3"), CacheItem.Status.READY);
        secondary.save(context, "secondary");
        AudioCacheService service = start();
        service.setStatus(uri("running.mp3"), CacheItem.Status.READY);
        // The loader is started directly with MERGE_AND_DELETE; the service is expected to merge
        // the entries into its running cache, delete the file and record notfound_secondary in its
        // preferences.
        Intent merge = new Intent(context, AudioCacheLoader.class);
        merge.putExtra(PREFIX + "extra.FILENAME", "secondary");
        merge.putExtra(PREFIX + "extra.MERGE_AND_DELETE", true);
        host.start(merge);

        assertEquals("secondary", last("AudioCache.broadcast.LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(service.hasItem(uri("secondary.mp3")));
        assertTrue(service.hasItem(uri("running.mp3")));
        assertFalse(context.getFileStreamPath("secondary").exists());
        assertTrue(context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_secondary", false));
    }

    @Test
    public void aDownloadForAFileNoLongerCurrentReachesItThroughTheUpdater() throws Exception {
        AudioCacheService service = bind();
        service.switchCache("before", false);
        Intent download = action("DOWNLOAD", "FROM_URI", uri("song.mp3"));
        download.putExtra(PREFIX + "extra.AUTOPLAY", true);
        download.putExtra(PREFIX + "extra.AUTOPLAY_INTENT",
                PendingIntent.getBroadcast(context, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE));
        // The download is handed over before the switch to after, so its result belongs to a file
        // that is no longer current.
        host.deliver(download);
        service.switchCache("after", false);
        host.settle();

        assertNotNull(last("AudioCache.broadcast.DOWNLOADED"));
        // The current map never gets the entry, yet the before file has it and autoplay still
        // fires.
        assertFalse(service.hasItem(uri("song.mp3")));
        assertTrue(AudioCacheMap.load(context, "before").isCached(uri("song.mp3")));
        assertEquals("play", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void stoppingSavesTheChangedCurrentFile() throws Exception {
        AudioCacheService service = bind();
        service.switchCache("current", false);
        host.settle();
        service.setStatus(uri("song.mp3"), CacheItem.Status.QUEUED);
        // Stopping the service is expected to save the changed current map to its file.
        host.stop(AudioCacheService.class);

        assertTrue(AudioCacheMap.load(context, "current").hasItem(uri("song.mp3")));
    }
}
