package com.mivorio.dev453956.app993481;

import android.os.AsyncTask;

/**
 * A track-info lookup in the background. A lookup that fails or finds nothing (null) gives
 * {@link TrackMetadata#empty()}, so the listener always hears back, unless the task is cancelled.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {
    private final TaskListener listener;

    protected TrackInfoTask(TaskListener listener) {
        this.listener = listener;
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
    }
}
