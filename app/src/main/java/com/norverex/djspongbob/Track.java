/*
 * Immutable track value; Expander finds duplicates by file, and Storage writes all four fields
 * with writeUTF, so none may be null.
 */
package com.norverex.djspongbob;

/**
 * A track of a {@link Playlist}: its file, title, description and type.
 */
public class Track {

    public final String file;
    public final String title;
    public final String description;
    public final String type;

    public Track(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
