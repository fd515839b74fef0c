/*
 * Immutable playlist value built two ways: Storage reads or writes it as a binary file, and
 * Expander copies a playlist's tracks and appends new ones. Both helpers expose a volatile state
 * that another thread can set to CANCELLED. Their loops check it between tracks and then leave it
 * CANCELLED instead of FINISHED. The Playlist constructors and Storage(Playlist) keep the track
 * list they are given by reference.
 */
package com.norverex.djspongbob;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title and tracks, the position in the tracks, their order and whether they
 * are mixed.
 */
public class Playlist {

    public final String id;
    public final String title;
    public final List<Track> tracks;
    public final int position;
    public final int order;
    public final boolean mix;

    private Playlist(String id, String title, List<Track> tracks, int position, int order, boolean mix) {
        this.id = id;
        this.title = title;
        this.tracks = tracks;
        this.position = position;
        this.order = order;
        this.mix = mix;
    }

    /**
     * Builds a playlist from a loaded {@link Storage}.
     */
    public Playlist(Storage storage, Context context) {
        this(storage.id, storage.title, storage.tracks, storage.position, storage.order, storage.mix);
    }

    /**
     * Saves a playlist to, or loads one from, an internal file of the app, together with the time
     * it was saved.
     */
    public static class Storage {

        public enum State {
            PENDING, RUNNING, CANCELLED, FAILED, FINISHED
        }

        /**
         * Set to CANCELLED from the main thread to stop a load.
         */
        public volatile State state = State.PENDING;
        /**
         * The time the file was saved, in milliseconds.
         */
        public long timestamp;
        private String id = "";
        private String title = "";
        private List<Track> tracks = new ArrayList<Track>();
        private int position;
        private int order;
        private boolean mix;

        public Storage() {
        }

        /**
         * Shares the playlist's track list rather than copying it.
         */
        public Storage(Playlist playlist) {
            id = playlist.id;
            title = playlist.title;
            tracks = playlist.tracks;
            position = playlist.position;
            order = playlist.order;
            mix = playlist.mix;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Layout in order: long timestamp, UTF id and title, int position and order, boolean mix,
         * int track count, then file, title, description and type of each track; writeUTF throws
         * on a null string or one longer than 65535 encoded bytes, and an exception leaves state
         * RUNNING.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // Taken before the write, so it marks when the save began.
            timestamp = System.currentTimeMillis();
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)));
            try {
                out.writeLong(timestamp);
                out.writeUTF(id);
                out.writeUTF(title);
                out.writeInt(position);
                out.writeInt(order);
                out.writeBoolean(mix);
                out.writeInt(tracks.size());
                for (Track track : tracks) {
                    out.writeUTF(track.file);
                    out.writeUTF(track.title);
                    out.writeUTF(track.description);
                    out.writeUTF(track.type);
                }
            } finally {
                out.close();
            }
            state = State.FINISHED;
        }

        /**
         * A missing file throws FileNotFoundException, a failed read IOException; a content
         * that is no playlist ends FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // Reads back exactly the layout save writes, assigning each field as it is read.
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try {
                timestamp = in.readLong();
                id = in.readUTF();
                title = in.readUTF();
                position = in.readInt();
                order = in.readInt();
                mix = in.readBoolean();
                // Tracks are appended to the existing list, so load expects a Storage built with
                // the no-argument constructor; a count of zero or less reads no tracks.
                int count = in.readInt();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                if (!isCancelled()) {
                    state = State.FINISHED;
                }
            } catch (EOFException | UTFDataFormatException e) {
                // A file cut short raises EOFException and ends here, keeping whatever tracks were
                // read; other IOExceptions propagate with state RUNNING.
                state = State.FAILED;
            } finally {
                in.close();
            }
        }
    }

    /**
     * Builds a playlist from the id and tracks of another one, with tracks added.
     */
    public static class Expander {

        public enum State {
            PENDING, RUNNING, CANCELLED, FINISHED
        }

        public volatile State state = State.PENDING;
        public String title = "";
        public int position;
        public int order;
        public boolean mix;
        private final String id;
        private final List<Track> tracks;

        /**
         * Copies the tracks, so adding to the expander never changes the source list.
         */
        public Expander(String id, List<Track> tracks) {
            this.id = id;
            this.tracks = new ArrayList<Track>(tracks);
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Adds one track for each entry of the four arrays, read side by side, whose file the
         * playlist does not hold yet.
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!isCancelled()) {
                state = State.RUNNING;
            }
            // Precondition: titles, descriptions and types are at least as long as files. Example:
            // with tracks [a] and files [a, b, b], only b is added, once, since each check sees
            // tracks added earlier in the same call; a cancel stops between entries and keeps
            // those already added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                if (!holds(files[i])) {
                    tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
                }
            }
            if (!isCancelled()) {
                state = State.FINISHED;
            }
            return this;
        }

        private boolean holds(String file) {
            for (Track track : tracks) {
                if (track.file.equals(file)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Set title, position, order and mix first; the built playlist shares this expander's
         * track list, so later addTracks calls show in it.
         */
        public Playlist build() {
            return new Playlist(id, title, tracks, position, order, mix);
        }
    }
}
