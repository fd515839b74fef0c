/*
 * Drives the playlist manager service through ServiceHost with SAVE, LOAD, EXPAND and CANCEL
 * intents, and checks the local broadcasts it answers with, the current playlist it holds and the
 * status it stores in shared preferences. Before each test, setUp registers for the five broadcast
 * actions and installs a one-track playlist "mix-1" titled "Party" as the current one. The helper
 * action builds an intent carrying a FILENAME extra, and last renders the newest broadcast as its
 * action suffix plus STATUS. Broadcasts are kept in arrival order, so the tests pick particular
 * answers by index.
 */
package com.norverex.djspongbob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every action and broadcast name is PREFIX plus a suffix, and the shared preferences name is
     * PREFIX without its last character.
     */
    private static final String PREFIX = Audioplayer_1585267188_196f6b45ca_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.norverex.djspongbob.PlaylistManager.extra.";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * A new host per test, since its constructor resets the LocalBroadcastManager and starts an
     * empty broadcast list.
     */
    private ServiceHost host;

    @Before
    public void setUp() {
        // Only these five actions are recorded, so last() and the indexes below see nothing else.
        host = new ServiceHost(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
        Playlist.Expander expander = new Playlist.Expander("mix-1", new ArrayList<Track>());
        expander.title = "Party";
        // The current playlist is set anew before each test, because tests replace or clear it.
        Audioplayer_1585267188_196f6b45ca_PlaylistManager.setCurrentPlaylist(
                expander.addTracks(new String[] {"track_2.mp3"}, new String[] {"Two"}, new String[] {"2"}, new String[] {"music"}).build());
    }

    private Intent action(String name, String filename) {
        // The explicit component lets ServiceHost find the service by its class name.
        Intent intent = new Intent(PREFIX + "action." + name, null, context, Audioplayer_1585267188_196f6b45ca_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    /** The last broadcast, as its event and STATUS. */
    private String last() {
        Intent intent = host.broadcasts.get(host.broadcasts.size() - 1);
        String status = intent.getStringExtra(EXTRA + "STATUS");
        // For example, PREFIX + "broadcast.ERROR" with STATUS "ERROR_LOADING" gives
        // "broadcast.ERROR ERROR_LOADING", and without STATUS only the suffix is returned; with no
        // broadcast at all, get throws.
        return intent.getAction().substring(PREFIX.length()) + (status != null ? " " + status : "");
    }

    private List<String> files(Playlist playlist) {
        List<String> files = new ArrayList<String>();
        for (Track track : playlist.tracks) {
            files.add(track.file);
        }
        return files;
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylistFresh() {
        host.start(action("SAVE", "saved"));
        assertEquals("broadcast.PLAYLIST_SAVED", last());
        // Clearing the current playlist means the one checked below can only come from the saved
        // file.
        Audioplayer_1585267188_196f6b45ca_PlaylistManager.setCurrentPlaylist(null);

        host.start(Audioplayer_1585267188_196f6b45ca_PlaylistManager.buildLoadIntent(context, "saved"));
        assertEquals("broadcast.PLAYLIST_LOADED", last());
        // Index 0 holds the SAVE's answer and index 1 the LOAD's, which carries the playlist id.
        assertEquals("mix-1", host.broadcasts.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audioplayer_1585267188_196f6b45ca_PlaylistManager.getCurrentPlaylist();
        assertEquals("Party", loaded.title);
        assertEquals(List.of("track_2.mp3"), files(loaded));
        assertEquals("Two", loaded.tracks.get(0).title);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1585267188_196f6b45ca_PlaylistManager.readStatus(context));
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
        host.start(action("SAVE", "old"));
        // The sleep makes the file's age exceed the 1 ms MAX_AGE_MILLISECS below, so the load is
        // refused as STALE.
        Thread.sleep(5);
        Intent tooOld = action("LOAD", "old");
        tooOld.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        host.start(tooOld);
        assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", last());
        host.start(action("LOAD", "absent"));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", last());
        // An empty filename is answered with ERROR, not with NOT_FOUND as for the absent file.
        host.start(action("LOAD", ""));
        assertEquals("broadcast.ERROR ERROR_LOADING", last());
    }

    @Test
    public void loadOfAFileThatIsNoPlaylistIsNotLoaded() throws Exception {
        // Mode 0 writes a private file whose contents are not in the playlist format, so the load
        // fails with status LOADING.
        context.openFileOutput("garbage", 0).write("no playlist".getBytes());
        host.start(action("LOAD", "garbage"));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED LOADING", last());
    }

    @Test
    public void expandAddsTheThemesTracksOnceAndSaves() throws Exception {
        Intent expand = action("EXPAND", "expanded");
        // The four resource arrays supply the files, titles, descriptions and types of the tracks
        // to add.
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.audioplayer_1585267188_196f6b45ca_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.audioplayer_1585267188_196f6b45ca_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audioplayer_1585267188_196f6b45ca_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audioplayer_1585267188_196f6b45ca_track_types);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        host.start(expand);

        assertEquals("broadcast.PLAYLIST_EXPANDED", host.broadcasts.get(0).getAction().substring(PREFIX.length()));
        assertEquals("broadcast.PLAYLIST_SAVED", last());
        // The existing track_2.mp3 stays first and appears only once, followed by track_1.mp3 and
        // track_3.mp3.
        List<String> expected = List.of("track_2.mp3", "track_1.mp3", "track_3.mp3");
        assertEquals(expected, files(Audioplayer_1585267188_196f6b45ca_PlaylistManager.getCurrentPlaylist()));
        // AudioService's static playlist field, read by reflection, must hold the same expanded
        // list.
        assertEquals(expected, files(ReflectionHelpers.<Playlist>getStaticField(AudioService.class, "playlist")));
        // Reading the file "expanded" back through Storage and the Playlist constructor confirms
        // what SAVE_AFTER_EXPANDING wrote.
        Playlist.Storage saved = new Playlist.Storage();
        saved.load(context, "expanded");
        assertEquals(expected, files(new Playlist(saved, context)));
    }

    @Test
    public void expandOrSaveWithoutACurrentPlaylistAnswersError() {
        Audioplayer_1585267188_196f6b45ca_PlaylistManager.setCurrentPlaylist(null);
        host.start(action("EXPAND", "x"));
        assertEquals("broadcast.ERROR ERROR_EXPANDING", last());
        host.start(action("SAVE", "x"));
        assertEquals("broadcast.ERROR ERROR_SAVING", last());
    }

    @Test
    public void cancelEndsTheLoadAndExpandOfThatService() {
        // All four intents are delivered to the same running service before settling; after
        // CANCEL, the following LOAD and EXPAND answer with cancelled errors instead of doing
        // their work.
        host.start(action("SAVE", "saved"), action("CANCEL", null), action("LOAD", "saved"), action("EXPAND", null));
        assertEquals("broadcast.ERROR CANCELLED_LOADING", host.broadcasts.get(1).getAction().substring(PREFIX.length())
                + " " + host.broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("broadcast.ERROR CANCELLED_EXPANDING", last());
    }

    @Test
    public void statusQueriesAnswerFromTheStoredStatus() {
        // STATUS is written straight into the manager's preferences, so the queries are checked
        // without starting the service.
        context.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit().putString("STATUS", "EXPANDING").commit();
        assertEquals(PlaylistStatus.EXPANDING, Audioplayer_1585267188_196f6b45ca_PlaylistManager.readStatus(context));
        assertTrue(Audioplayer_1585267188_196f6b45ca_PlaylistManager.isExpanding(context));
        assertTrue(Audioplayer_1585267188_196f6b45ca_PlaylistManager.isLoadingOrExpanding(context));
        assertTrue(Audioplayer_1585267188_196f6b45ca_PlaylistManager.isSavingOrExpanding(context));
        // With SAVING only the saving-or-expanding query holds.
        context.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit().putString("STATUS", "SAVING").commit();
        assertFalse(Audioplayer_1585267188_196f6b45ca_PlaylistManager.isExpanding(context));
        assertFalse(Audioplayer_1585267188_196f6b45ca_PlaylistManager.isLoadingOrExpanding(context));
        assertTrue(Audioplayer_1585267188_196f6b45ca_PlaylistManager.isSavingOrExpanding(context));
    }
}
