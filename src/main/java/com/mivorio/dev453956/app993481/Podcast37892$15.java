package com.mivorio.dev453956.app993481;

/**
 * Listener tied to the one AudioItem captured at construction, so loaded metadata is shown for
 * that item.
 */
final class Podcast37892$15 implements RemoteMetadataTask.DownloadListener2
{

    Podcast37892$15(Podcast37892 podcast37892, AudioItem audioitem)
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
    public final void onMetadataError(String s, int i)
    {
        // Only status codes -3 and -1 keep the returned text
        if (i == -3 || i == -1)
            outer.lastBadHtml = s;
    }

    private final Podcast37892 outer;
    private final AudioItem item;
}
