package com.mivorio.dev453956.app993481;

/** Told when a track's tags have been read; info is null when none could be. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
