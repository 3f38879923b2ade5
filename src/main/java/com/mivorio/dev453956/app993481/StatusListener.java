package com.mivorio.dev453956.app993481;

/** Told of every status change in an AudioCacheMap. */
public interface StatusListener {
    void onStatusChanged(String fileName, CacheItem.CacheStatus status);
}
