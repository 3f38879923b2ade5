/*
 * Shows track info built only from the item itself. It removes dialog 3, resets and prepares the
 * info state, blanks artist, album, year and shoutcast, refreshes the views, then opens dialog 2.
 */
package com.mivorio.dev453956.app993481;

final class TrackInfoFallbackRunnable implements Runnable {

    final Podcast37893 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Podcast37893 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Podcast37893.clearTrackInfo(owner);
        Podcast37893.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Podcast37893.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
