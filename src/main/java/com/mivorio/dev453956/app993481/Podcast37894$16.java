package com.mivorio.dev453956.app993481;

final class Podcast37894$16 implements TrackInfoCallback {
    final AudioItem item;
    final Podcast37894 this$0;

    Podcast37894$16(Podcast37894 podcast37894, AudioItem audioitem) {
        this$0 = podcast37894;
        item = audioitem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.clearTrackInfoState();
        this$0.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year empty rather than null.
        if (trackInfo != null) {
            this$0.trackInfoArtist    = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear  = trackInfo.year;
        } else {
            this$0.trackInfoArtist    = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear  = "";
        }
        // Always empty here, whatever the lookup returned.
        this$0.trackInfoShoutcast    = "";
        this$0.trackInfoDescription = item.description;
        this$0.bindTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
