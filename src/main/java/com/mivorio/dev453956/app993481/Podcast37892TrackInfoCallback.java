/*
 * Fills the activity's track fields for the one AudioItem captured at construction once a
 * track-info lookup returns, then shows dialog 2. The item supplies the title and description, and
 * the lookup supplies artist, album and year.
 */
package com.mivorio.dev453956.app993481;

final class Podcast37892TrackInfoCallback implements TrackInfoCallback
{

    Podcast37892TrackInfoCallback(Podcast37892 podcast37892, AudioItem audioitem)
    {
        outer = podcast37892;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        // Clearing first keeps values from a previous track out of the dialog.
        outer.clearTrackInfo();
        outer.trackTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if (trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.updateTrackInfo();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfo();
        outer.showDialog(2);
    }

    private final Podcast37892 outer;
    private final AudioItem item;
}
