/*
 * Steps a two-track playlist through each repeat mode and checks where the current index ends up
 * and whether advance reports that it moved.
 */
package com.mivorio.dev453956.app993481;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    @Test
    public void stepsFollowTheRepeatMode() {
        Playlist playlist = new Playlist.PlaylistExpander("id", "name").expand(new String[] {"a", "b"},
                new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"ASSET", "ASSET"}).build();
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK with an automatic advance replays the same track: it returns true and the
        // index stays at 1.
        assertTrue(playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With OFF, a manual advance from the last of the two tracks returns false, and the index
        // stays at 1.
        assertFalse(playlist.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, going back twice goes 1 to 0 and then wraps from 0 to 1.
        playlist.playPrevious();
        playlist.playPrevious();
        assertEquals(1, playlist.getCurrentIndex());
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With shuffle on and two tracks, the advance is expected to land on 0, the other track.
        assertTrue(playlist.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
    }
}
