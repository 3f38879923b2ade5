package com.mivorio.dev453956.app993481;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

/** The podcast screen Podcast37892's jobs, from its launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class Podcast37892Test {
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
        Podcast37892 screen = app.launch(Podcast37892.class);
        assertEquals("Podcast 37892", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Episode 1", app.rowTitle(0));
        assertEquals("Episode 2", app.rowTitle(1));
        assertEquals("A second of silence", app.rowTitle(2));
        assertEquals(1, app.feedRequests);

        app.controller.pause().stop().destroy();
        app.runUntil("the playlist saved", () -> Podcast37892_PlaylistManager.readStatus(app.app) == PlaylistStatus.SAVED);
        app.launch(Podcast37892.class);
        assertEquals("Episode 1", app.rowTitle(0));
        assertEquals("A second of silence", app.rowTitle(2));
        assertEquals(1, app.feedRequests);
    }

    @Test
    public void aRowTapOpensTheEpisodeWhichPlaysPausesAndSeeks() {
        Podcast37892 screen = app.launch(Podcast37892.class);
        app.row(1).performClick();
        Podcast37892_Episode episode = app.startNext(screen, Podcast37892_Episode.class).get();
        assertEquals("Episode 2", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        assertEquals("2 of 3", ((TextView) episode.findViewById(R.id.track_text)).getText().toString());

        app.click(episode, R.id.play);
        app.runUntil("the episode playing", () -> app.player().isPlaying());
        assertEquals(1, app.player().trackIndex);
        assertTrue(app.player().isStreaming());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        app.click(episode, R.id.pause);
        assertTrue(app.player().isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        app.host.step();
        assertTrue(seekBar.getProgress() > 0);
        assertEquals(seekBar.getProgress(), app.player().getPosition());
    }

    @Test
    public void theRowMenuDownloadsAnEpisode() {
        Podcast37892 screen = app.launch(Podcast37892.class);
        screen.onContextItemSelected(app.contextItem(screen, 0, 12));
        app.runUntil("downloaded", () -> app.cache().isDownloaded(LaunchedApp.EPISODE_1));
        File file = new File(app.cache().getFilePath(LaunchedApp.EPISODE_1));
        assertEquals(LaunchedApp.EPISODE_BYTES.length, file.length());
        assertNull(app.contextItem(screen, 0, 12));
    }

    /** Unlike Podcast37891's, this screen's track info of a file shows the file's tags. */
    @Test
    public void theTrackInfoOfAnEpisodeShowsItsTags() {
        ShadowMediaMetadataRetriever.addMetadata(LaunchedApp.EPISODE_1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bob");
        Podcast37892 screen = app.launch(Podcast37892.class);
        screen.onContextItemSelected(app.contextItem(screen, 0, 6));
        app.runUntil("the track info", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Episode 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Bob", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("The first", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }
}
