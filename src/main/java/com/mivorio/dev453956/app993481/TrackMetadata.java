package com.mivorio.dev453956.app993481;

/**
 * What a track-info lookup found: the title playing now, and for a live stream the status of its
 * server. {@link #empty()} is the one instance that stands for "nothing found".
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    private final String title;
    public int online;
    public int currentListeners;
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    public TrackMetadata(String title) {
        this.title = (title == null) ? "" : title;
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** Never null. */
    public String getTitle() {
        return title;
    }
}
