/*
 * Holds the four tags in final fields, so an instance made on the reader's worker thread can be
 * handed to the UI thread unchanged.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

/**
 * The tags of one audio file. A tag the file does not have is "".
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;

    public TrackInfo(final String artist, final String album, final String year,
            final String genre) {
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }
}
