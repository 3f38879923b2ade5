package com.mivorio.dev453956.app993481;

/** Read access to the audio cache by episode URL, as the episode lists need it. */
public interface CacheManager {
    /** The saved playback position in ms, or -1 when none is saved. */
    int getProgress(String url);

    CacheItem.CacheStatus getStatus(String url);
}
