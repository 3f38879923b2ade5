/*
 * Handles the result of a remote metadata download for one audio item, passing metadata on to the
 * owning Podcast37892 or storing the failing URL there for certain error codes.
 */
package com.mivorio.dev453956.app993481;

final class Podcast37892MetadataListener implements RemoteMetadataTask.DownloadListener
{

    Podcast37892MetadataListener(Podcast37892 podcast37892, AudioItem audioitem)
    {
        outer = podcast37892;
        item = audioitem;
    }

    @Override
    public final void onMetadataReceived(TrackMetadata trackmetadata)
    {
        Podcast37892.deliverTrackInfo(outer, item, trackmetadata);
    }

    @Override
    public final void onMetadataError(String originalUrl, int errorCode)
    {
        // Only codes -3 and -1 keep the URL in lastBadHtml
        if (errorCode == -3 || errorCode == -1)
            outer.lastBadHtml = originalUrl;
    }

    /**
     * Owner that receives the metadata and whose lastBadHtml is written on error.
     */
    private final Podcast37892 outer;
    private final AudioItem item;
}
