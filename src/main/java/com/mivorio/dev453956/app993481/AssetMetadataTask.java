/*
 * Opens a MediaMetadataRetriever on one asset descriptor, returns what readTags gives, and always
 * releases the retriever and closes the descriptor, even when reading fails.
 */
package com.mivorio.dev453956.app993481;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the title tag of a bundled audio file. */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetMetadataTask(TaskListener listener) {
        super(listener);
    }

    public AssetMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata lookUp(AssetFileDescriptor afd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset's descriptor can point inside the packed app file, so the retriever gets
            // the offset and length of its slice.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } finally {
            retriever.release();
            afd.close();
        }
    }
}
