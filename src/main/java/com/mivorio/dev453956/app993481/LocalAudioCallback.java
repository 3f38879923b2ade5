package com.mivorio.dev453956.app993481;

import java.util.List;

/**
 * Told on the main thread what a FileMetadataTask read from an audio file: the frames of its tag as
 * "ID=text", e.g. "TALB=Album"; an empty list when the file has no tag, null when it could not be read.
 */
public interface LocalAudioCallback {
    void onTagsRead(List<String> tags);
}
