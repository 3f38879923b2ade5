package com.mivorio.dev453956.app993481;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** This podcast screen's jobs, from its launcher entry, through its own code and its episode screen. */
@RunWith(RobolectricTestRunner.class)
public class Podcast37894Test {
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
        Podcast37894 screen = app.launch(Podcast37894.class);
        assertEquals("Podcast 37894", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Episode 1", app.rowTitle(0));
        assertEquals("Episode 2", app.rowTitle(1));
        assertEquals("A second of silence", app.rowTitle(2));
        assertEquals(1, app.feedRequests);

        app.controller.pause().stop().destroy();
        app.runUntil("the playlist saved", () -> Podcast37894_PlaylistManager.getStatus(app.app) == PlaylistStatus.SAVED);
        app.launch(Podcast37894.class);
        assertEquals("Episode 1", app.rowTitle(0));
        assertEquals("A second of silence", app.rowTitle(2));
        assertEquals(1, app.feedRequests);
    }

    @Test
    public void aRowTapOpensItsEpisodeScreenWhichPlaysPausesAndSeeks() {
        Podcast37894 screen = app.launch(Podcast37894.class);
        app.row(1).performClick();
        Podcast37894_Episode episode = app.startNext(screen, Podcast37894_Episode.class).get();
        assertEquals("Podcast 37894", ((Toolbar) episode.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Episode 2", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        assertEquals("2 of 3", ((TextView) episode.findViewById(R.id.track_text)).getText().toString());

        app.click(episode, R.id.play);
        app.runUntil("the episode playing", () -> app.player().isPlaying());
        assertEquals(LaunchedApp.EPISODE_2, app.player().getCurrentItem().url);
        assertTrue(app.player().getPlaylist().isSameAs(Podcast37894_PlaylistManager.getSharedPlaylist()));
        app.click(episode, R.id.pause);
        assertTrue(app.player().isPaused());
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        app.host.step();
        assertTrue(seekBar.getProgress() > 0);
        assertEquals(seekBar.getProgress(), app.player().getPosition());
    }

    @Test
    public void theRowMenuDownloadsAnEpisode() {
        Podcast37894 screen = app.launch(Podcast37894.class);
        screen.onContextItemSelected(app.contextItem(screen, 0, 12));
        app.runUntil("downloaded", () -> app.cache().isDownloaded(LaunchedApp.EPISODE_1));
        assertEquals(LaunchedApp.EPISODE_BYTES.length, new File(app.cache().getFilePath(LaunchedApp.EPISODE_1)).length());
    }

    /** Unlike the main screen, which only closes its progress dialog, this screen says so. */
    @Test
    public void aTrackInfoLookupThatCannotOpenTheBundledFileShowsItsToast() {
        Podcast37894 screen = app.launch(Podcast37894.class);
        Podcast37894_PlaylistManager.getSharedPlaylist().folder = "Podcast37894/no_such_folder";
        screen.onContextItemSelected(app.contextItem(screen, 2, 6));
        app.runUntil("the toast", () -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
    }
}
