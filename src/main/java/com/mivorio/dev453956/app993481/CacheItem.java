package com.mivorio.dev453956.app993481;

import android.content.Context;

import java.io.Serializable;

/**
 * One record of the audio cache, kept by AudioCacheMap under the episode URL: whether the episode
 * is downloaded, the name of its file in the cache directory, its status and the playback position
 * saved for it.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The status of an episode in the cache; sent as name() in broadcasts and read with valueOf. */
    public enum CacheStatus {
        NONE(R.string.status_none),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int labelRes;

        CacheStatus(int labelRes) {
            this.labelRes = labelRes;
        }

        public String getLabel(Context context) {
            return context.getString(labelRes);
        }
    }

    /** The downloaded flag: the file named by filePath is in the cache directory. */
    public boolean persistent;
    /** The name of the downloaded file inside the cache directory. */
    public String filePath;
    public CacheStatus status = CacheStatus.NONE;
    /** The saved playback position in ms; -1 when none is saved. */
    public int progress = -1;

    /** A record for a URL the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
