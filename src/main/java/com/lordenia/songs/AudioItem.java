/*
 * A plain holder with four public, mutable fields. trackType is compared with TYPE_STREAM by
 * equals, so any other value, null included, counts as a file.
 */
package com.lordenia.songs;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public String title;
    public String description;
    /** The track's file or URL. */
    public String path;
    /** TYPE_FILE for a file whose tags can be read, TYPE_STREAM for a stream. */
    public String trackType;

    public static final String TYPE_FILE = "file";
    public static final String TYPE_STREAM = "stream";

    public AudioItem(String title, String description, String path, String trackType) {
        this.title = title;
        this.description = description;
        this.path = path;
        this.trackType = trackType;
    }
}
