/*
 * Fills the owning screen's track-info fields when a lookup finishes, then shows the track-info
 * dialog. The title and description come from the item; the artist, album and year come from the
 * tags read, or are blank.
 */
package com.mivorio.dev453956.app993481;

final class Podcast37894TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Podcast37894 outer;

    Podcast37894TrackInfoCallback(Podcast37894 podcast37894, AudioItem audioitem) {
        outer = podcast37894;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.clearTrackInfoState();
        outer.trackInfoTitle = item.title;
        // A null info means no tags could be read, so the three tag fields are set to empty
        // strings rather than left holding the previous track's values.
        if (trackInfo != null) {
            outer.trackInfoArtist    = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear  = trackInfo.year;
        } else {
            outer.trackInfoArtist    = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear  = "";
        }
        outer.trackInfoShoutcast    = "";
        outer.trackInfoDescription = item.description;
        outer.bindTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
