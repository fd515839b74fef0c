/*
 * Holds the latest playlist handed over after a load or an expansion, in a volatile static field
 * so a write from any thread is seen by the others.
 */
package com.norverex.djspongbob;

/**
 * Takes the playlist to play from the playlist managers. Playback itself is not part of this
 * project: the playlist is only kept.
 */
public class AudioService {

    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
