/*
 * Supplies the Podcast37891 episode screen with this podcast's shared playlist and this podcast's
 * builder for play PendingIntents, then sets this podcast's toolbar title once the base onCreate
 * has run.
 */
package com.mivorio.dev453956.app993481;

import android.app.PendingIntent;
import android.os.Bundle;

/** This podcast's episode screen: the episode screen of Podcast37891, on this podcast's playlist and title. */
public class Podcast_1584113486_db87d92871_Episode extends Podcast37891_Episode {
    @Override
    protected Playlist managerPlaylist() {
        // Every episode screen of this podcast gets the one playlist its playlist manager shares.
        return Podcast_1584113486_db87d92871_PlaylistManager.getSharedPlaylist();
    }

    @Override
    protected PendingIntent playPendingIntent(Playlist playlist, int trackIndex, String title, int requestCode) {
        return Podcast_1584113486_db87d92871.createPlayPendingIntent(this, playlist, trackIndex, title, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast_1584113486_db87d92871_activity_title);
    }
}
