package com.mivorio.dev453956.app993481;

import android.os.Bundle;

/** This podcast's episode screen: the episode screen of Podcast37891, on this podcast's playlist and title. */
public class Podcast_1584113486_db87d92871_Episode extends Podcast37891_Episode {
    @Override
    protected Playlist managerPlaylist() {
        return Podcast_1584113486_db87d92871_PlaylistManager.getSharedPlaylist();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast_1584113486_db87d92871_activity_title);
    }
}
