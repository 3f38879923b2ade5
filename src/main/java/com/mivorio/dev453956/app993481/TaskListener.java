package com.mivorio.dev453956.app993481;

/** Told on the main thread when a track-info lookup has finished. */
public interface TaskListener {
    void onFinished(TrackMetadata metadata);
}
