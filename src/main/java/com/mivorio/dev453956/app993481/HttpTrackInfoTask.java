/*
 * Lets TrackInfoTask look up tags for a URL string: lookUp opens a MediaMetadataRetriever on the
 * URL, hands it to the inherited readTags and releases it afterwards.
 */
package com.mivorio.dev453956.app993481;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the title tag of a remote audio file over HTTP. */
public class HttpTrackInfoTask extends TrackInfoTask<String> {
    public HttpTrackInfoTask(TaskListener listener) {
        super(listener);
    }

    public HttpTrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata lookUp(String url) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with a header map is the one for network URLs; the map is empty, so no
            // extra headers are sent.
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTags(retriever);
        } finally {
            // Runs in finally, so the retriever is released even when setDataSource or readTags
            // throws.
            retriever.release();
        }
    }
}
