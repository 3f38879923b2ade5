/*
 * Shows track info built only from an audio item's own title and description, blanking the artist,
 * album, year and shoutcast fields, after removing dialog 3 and before showing dialog 2.
 */
package com.mivorio.dev453956.app993481;

final class Podcast37892PlainTrackInfoRunnable implements Runnable
{

    Podcast37892PlainTrackInfoRunnable(Podcast37892 podcast37892, AudioItem audioitem)
    {
        outer = podcast37892;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.refreshTrackInfo();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        // Called only after every field is assigned, and showingTrackInfo is set before the dialog
        // is shown.
        outer.updateTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    private final Podcast37892 outer;
    private final AudioItem item;
}
