package com.mivorio.dev453956.app993481;

/** A track's tags as a track-info lookup read them: its artist, album and year. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
