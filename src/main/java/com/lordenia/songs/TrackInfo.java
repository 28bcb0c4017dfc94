/*
 * A plain holder for six tag strings, each null until set.
 */
package com.lordenia.songs;

/**
 * The tags read from a track's file.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;
    public String comment;
}
