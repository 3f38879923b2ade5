package com.mivorio.dev453956.app993481;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track-info lookup in the background. A lookup that fails or finds nothing (null) gives
 * {@link TrackMetadata#empty()}, so the listener always hears back, unless the task is cancelled.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {
    private final TaskListener listener;
    private TrackInfoCallback infoCallback;
    /** The track's tags, for a TrackInfoCallback: a lookup that reads a file's tags sets them. */
    protected TrackInfo info;

    protected TrackInfoTask(TaskListener listener) {
        this.listener = listener;
    }

    /** Tells the callback the track's tags (null when none were read) instead of the metadata. */
    protected TrackInfoTask(TrackInfoCallback callback) {
        this((TaskListener) null);
        infoCallback = callback;
    }

    /**
     * Keeps the artist, album and year tags that the retriever holds as the info (null when it holds
     * none), and gives its title tag as the metadata (null when it has none).
     */
    protected TrackMetadata readTags(MediaMetadataRetriever retriever) {
        TrackInfo tags = new TrackInfo();
        tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        info = (tags.artist == null && tags.album == null && tags.year == null) ? null : tags;
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        return (title == null) ? null : new TrackMetadata(title);
    }

    @Override
    @SafeVarargs
    protected final TrackMetadata doInBackground(P... params) {
        try {
            TrackMetadata metadata = lookUp(params[0]);
            return (metadata == null) ? TrackMetadata.empty() : metadata;
        } catch (Exception e) {
            return TrackMetadata.empty();
        }
    }

    protected abstract TrackMetadata lookUp(P param) throws Exception;

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (listener != null) {
            listener.onFinished(metadata);
        }
        if (infoCallback != null) {
            infoCallback.onTrackInfo(info);
        }
    }
}
