/*
 * Fills the owner's track-info fields from a lookup result and opens dialog 2. Title and
 * description always come from the item. Artist, album and year come from the result, or are blank
 * when it is null.
 */
package com.mivorio.dev453956.app993481;

final class TrackInfoLoadCallback implements TrackInfoCallback {

    final Podcast37893 owner;
    final AudioItem item;

    TrackInfoLoadCallback(Podcast37893 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Podcast37893.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Podcast37893.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        // Unlike the fallback runnable, the dialog is prepared after the fields and views are set,
        // just before it is shown.
        Podcast37893.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
