package com.mivorio.dev453956.app993481;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** This podcast screen's jobs, from its launcher entry, through its own code and its episode screen. */
@RunWith(RobolectricTestRunner.class)
public class Podcast_1584113486_db87d92871Test {
    private LaunchedApp app;

    @Before
    public void start() throws Exception {
        app = new LaunchedApp();
    }

    @After
    public void stop() throws Exception {
        app.close();
    }

    @Test
    public void listsTheFeedAndTheBundledTrackAndLoadsTheSavedPlaylistOnTheNextStart() {
        Podcast_1584113486_db87d92871 screen = app.launch(Podcast_1584113486_db87d92871.class);
        assertEquals("Podcast 1584113486", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Episode 1", app.rowTitle(0));
        assertEquals("Episode 2", app.rowTitle(1));
        assertEquals("A second of silence", app.rowTitle(2));
        assertEquals(1, app.feedRequests);

        app.controller.pause().stop().destroy();
        app.runUntil("the playlist saved",
                () -> Podcast_1584113486_db87d92871_PlaylistManager.readStatus(app.app) == PlaylistStatus.SAVED);
        app.launch(Podcast_1584113486_db87d92871.class);
        assertEquals("Episode 1", app.rowTitle(0));
        assertEquals("A second of silence", app.rowTitle(2));
        assertEquals(1, app.feedRequests);
    }

    @Test
    public void aRowTapOpensItsEpisodeScreenWhichPlaysPausesAndSeeks() {
        Podcast_1584113486_db87d92871 screen = app.launch(Podcast_1584113486_db87d92871.class);
        app.row(1).performClick();
        Podcast_1584113486_db87d92871_Episode episode =
                app.startNext(screen, Podcast_1584113486_db87d92871_Episode.class).get();
        assertEquals("Podcast 1584113486", ((Toolbar) episode.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Episode 2", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        assertEquals("2 of 3", ((TextView) episode.findViewById(R.id.track_text)).getText().toString());

        app.click(episode, R.id.play);
        app.runUntil("the episode playing", () -> app.player().isPlaying());
        assertEquals(LaunchedApp.EPISODE_2, app.player().getCurrentItem().url);
        assertTrue(app.player().getPlaylist().isSameAs(Podcast_1584113486_db87d92871_PlaylistManager.getSharedPlaylist()));
        app.click(episode, R.id.pause);
        assertTrue(app.player().isPaused());
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        app.host.step();
        assertTrue(seekBar.getProgress() > 0);
        assertEquals(seekBar.getProgress(), app.player().getPosition());
    }

    @Test
    public void theRowMenuDownloadsAnEpisodeAndShowsTrackInfo() {
        Podcast_1584113486_db87d92871 screen = app.launch(Podcast_1584113486_db87d92871.class);
        screen.onContextItemSelected(app.contextItem(screen, 0, 12));
        app.runUntil("downloaded", () -> app.cache().isDownloaded(LaunchedApp.EPISODE_1));
        assertEquals(LaunchedApp.EPISODE_BYTES.length, new File(app.cache().getFilePath(LaunchedApp.EPISODE_1)).length());

        screen.onContextItemSelected(app.contextItem(screen, 2, 6));
        app.runUntil("the track info", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertEquals("A second of silence", title.getText().toString());
    }

    @Test
    public void theTransportButtonsAndTheRowMenuPlayTheExpandedPlaylistWithItsBundledTrack() {
        Podcast_1584113486_db87d92871 screen = app.launch(Podcast_1584113486_db87d92871.class);
        app.click(screen, R.id.play);
        app.runUntil("playing", () -> app.player().isPlaying() && app.player().trackIndex == 0);
        app.click(screen, R.id.pause);
        assertTrue(app.player().isPaused());
        app.click(screen, R.id.next);
        app.runUntil("the next track", () -> app.player().isPlaying() && app.player().trackIndex == 1);
        app.click(screen, R.id.prev);
        app.runUntil("the previous track", () -> app.player().isPlaying() && app.player().trackIndex == 0);
        app.click(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, app.player().getPlaybackState());

        screen.onContextItemSelected(app.contextItem(screen, 2, 15));
        app.runUntil("the bundled track", () -> app.player().isPlaying() && app.player().trackIndex == 2);
    }
}
