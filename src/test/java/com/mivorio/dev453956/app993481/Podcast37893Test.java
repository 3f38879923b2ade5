package com.mivorio.dev453956.app993481;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The podcast screen Podcast37893 and its episode screen, from the screen's launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class Podcast37893Test {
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
        Podcast37893 screen = app.launch(Podcast37893.class);
        assertEquals("Podcast 37893", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Episode 1", app.rowTitle(0));
        assertEquals("Episode 2", app.rowTitle(1));
        assertEquals("A second of silence", app.rowTitle(2));
        assertEquals(1, app.feedRequests);

        app.controller.pause().stop().destroy();
        app.runUntil("the playlist saved", () -> Podcast37893_PlaylistManager.readStatus(app.app) == PlaylistStatus.SAVED);
        app.launch(Podcast37893.class);
        assertEquals("Episode 2", app.rowTitle(1));
        assertEquals("A second of silence", app.rowTitle(2));
        assertEquals(1, app.feedRequests);
    }

    @Test
    public void aRowTapOpensItsEpisodeScreenWhichPlaysPausesAndSeeks() {
        Podcast37893 screen = app.launch(Podcast37893.class);
        app.row(1).performClick();
        Podcast37893_Episode episode = app.startNext(screen, Podcast37893_Episode.class).get();
        assertEquals("Episode 2", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        assertEquals("2 of 3", ((TextView) episode.findViewById(R.id.track_text)).getText().toString());

        app.click(episode, R.id.play);
        app.runUntil("the episode playing", () -> app.player().isPlaying());
        assertEquals(LaunchedApp.EPISODE_2, app.player().getCurrentItem().url);
        app.click(episode, R.id.pause);
        assertTrue(app.player().isPaused());
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        app.host.step();
        assertTrue(seekBar.getProgress() > 0);
        assertEquals(seekBar.getProgress(), app.player().getPosition());
    }

    @Test
    public void theRowMenuDownloadsAnEpisodeAndSharesItWithItsAlbumFirst() {
        Podcast37893 screen = app.launch(Podcast37893.class);
        screen.onContextItemSelected(app.contextItem(screen, 0, 12));
        app.runUntil("downloaded", () -> app.cache().isDownloaded(LaunchedApp.EPISODE_1));
        assertEquals(LaunchedApp.EPISODE_BYTES.length, new File(app.cache().getFilePath(LaunchedApp.EPISODE_1)).length());

        screen.onContextItemSelected(app.contextItem(screen, 1, 4));
        assertEquals("Listening to Episode 2 (Test cast, Ann, Mar 3, 2020) " + LaunchedApp.EPISODE_2,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void afterARefreshTheBundledTrackStillPlaysFromItsFolder() {
        Podcast37893 screen = app.launch(Podcast37893.class);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        app.runUntil("expanded again", () -> app.feedRequests == 2
                && Podcast37893_PlaylistManager.readStatus(app.app) == PlaylistStatus.SAVED);
        screen.onContextItemSelected(app.contextItem(screen, 2, 15));
        app.runUntil("the bundled track playing", () -> app.player().isPlaying() && app.player().trackIndex == 2);
    }
}
