/*
 * Runs every test once for each podcast screen listed in screens(). The parameterized runner
 * passes each row to the constructor as title, screen class, episode class and a playlist status
 * reader. The status reader is passed as a Function because the managers name it readStatus or
 * getStatus. Each test launches its screen from a fresh LaunchedApp and drives rows, context items
 * and toolbar buttons. It then steps the app with runUntil until asynchronous work such as
 * playback, a download or a playlist save becomes visible.
 */
package com.mivorio.dev453956.app993481;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContextWrapper;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Function;

/**
 * The jobs that the other six podcast screens share with Podcast37891, each through the screen's
 * own code and its own episode screen, from the screen's launcher entry.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastScreensTest {
    /**
     * "{0}" names each run after its row's first value, the screen title, so a failure shows which
     * screen broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row's order must match the constructor's parameters. The casts give the method
        // references a target type, which an Object[] element cannot supply.
        return Arrays.asList(new Object[][] {
            {"Podcast 37892", Podcast37892.class, Podcast37892_Episode.class,
                (Function<ContextWrapper, PlaylistStatus>) Podcast37892_PlaylistManager::readStatus},
            {"Podcast 37893", Podcast37893.class, Podcast37893_Episode.class,
                (Function<ContextWrapper, PlaylistStatus>) Podcast37893_PlaylistManager::readStatus},
            {"Podcast 37894", Podcast37894.class, Podcast37894_Episode.class,
                (Function<ContextWrapper, PlaylistStatus>) Podcast37894_PlaylistManager::getStatus},
            {"Podcast 37895", Podcast37895.class, Podcast37895_Episode.class,
                (Function<ContextWrapper, PlaylistStatus>) Podcast37895_PlaylistManager::getStatus},
            {"Podcast 1584113486", Podcast_1584113486_db87d92871.class, Podcast_1584113486_db87d92871_Episode.class,
                (Function<ContextWrapper, PlaylistStatus>) Podcast_1584113486_db87d92871_PlaylistManager::readStatus},
            {"Podcast 1584113788", Podcast_1584113788_4df12e174d.class, Podcast_1584113788_4df12e174d_Episode.class,
                (Function<ContextWrapper, PlaylistStatus>) Podcast_1584113788_4df12e174d_PlaylistManager::readStatus},
        });
    }

    private final String title;
    private final Class<? extends Activity> screenClass;
    private final Class<? extends Activity> episodeClass;
    /**
     * Reads the screen's playlist status from the application context; tests wait on it to know
     * the playlist was saved.
     */
    private final Function<ContextWrapper, PlaylistStatus> managerStatus;
    private LaunchedApp app;

    public PodcastScreensTest(String title, Class<? extends Activity> screenClass, Class<? extends Activity> episodeClass,
            Function<ContextWrapper, PlaylistStatus> managerStatus) {
        this.title = title;
        this.screenClass = screenClass;
        this.episodeClass = episodeClass;
        this.managerStatus = managerStatus;
    }

    @Before
    public void start() throws Exception {
        app = new LaunchedApp();
    }

    @After
    public void stop() throws Exception {
        app.close();
    }

    private static String toolbarTitle(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    @Test
    public void listsTheFeedAndTheBundledTrackAndLoadsTheSavedPlaylistOnTheNextStart() {
        Activity screen = app.launch(screenClass);
        assertEquals(title, toolbarTitle(screen));
        assertEquals("Episode 1", app.rowTitle(0));
        assertEquals("Episode 2", app.rowTitle(1));
        assertEquals("A second of silence", app.rowTitle(2));
        // Exactly one feed fetch on the first launch.
        assertEquals(1, app.feedRequests);

        // Taking the screen through pause, stop and destroy is what makes it save the playlist
        // waited for next.
        app.controller.pause().stop().destroy();
        app.runUntil("the playlist saved", () -> managerStatus.apply(app.app) == PlaylistStatus.SAVED);
        app.launch(screenClass);
        assertEquals("Episode 1", app.rowTitle(0));
        assertEquals("A second of silence", app.rowTitle(2));
        // The count is still 1 after the second launch, so the rows, including the bundled track,
        // came from the saved playlist rather than a new fetch.
        assertEquals(1, app.feedRequests);
    }

    @Test
    public void aRowTapOpensItsEpisodeScreenWhichPlaysPausesAndSeeks() {
        Activity screen = app.launch(screenClass);
        app.row(1).performClick();
        Activity episode = app.startNext(screen, episodeClass).get();
        assertEquals(title, toolbarTitle(episode));
        assertEquals("Episode 2", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        // "2 of 3" counts the bundled track: the second row is track 2 of the three rows.
        assertEquals("2 of 3", ((TextView) episode.findViewById(R.id.track_text)).getText().toString());

        app.click(episode, R.id.play);
        app.runUntil("the episode playing", () -> app.player().isPlaying());
        assertEquals(LaunchedApp.EPISODE_2, app.player().getCurrentItem().url);
        // With no preference set, the play mode is STREAM (as PodcastPreferencesTest shows), so
        // the episode streams.
        assertTrue(app.player().isStreaming());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        app.click(episode, R.id.pause);
        assertTrue(app.player().isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // A D-pad right key moves the seek bar forward. host.step lets the change reach the
        // player, after which the bar's progress and the player's position must agree.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        app.host.step();
        assertTrue(seekBar.getProgress() > 0);
        assertEquals(seekBar.getProgress(), app.player().getPosition());
    }

    /**
     * Pauses the second episode at a position above 0, then downloads the first. The first's
     * stored progress must not take on the player's position, which belongs to the second episode.
     */
    @Test
    public void anEpisodeDownloadedWhileAnotherIsPausedKeepsItsOwnResumePoint() {
        Activity screen = app.launch(screenClass);
        app.row(1).performClick();
        Activity second = app.startNext(screen, episodeClass).get();
        app.click(second, R.id.play);
        app.runUntil("the episode playing", () -> app.player().isPlaying());
        app.click(second, R.id.pause);
        SeekBar seekBar = (SeekBar) second.findViewById(R.id.seekbar);
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        app.host.step();
        assertTrue(app.player().getPosition() > 0);

        app.row(0).performClick();
        Activity first = app.startNext(screen, episodeClass).get();
        // Idling first lets the episode screen set up its toolbar menu before the download action
        // is triggered by id.
        ShadowLooper.idleMainLooper();
        ((Toolbar) first.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.download, 0);
        app.runUntil("downloaded", () -> app.cache().isDownloaded(LaunchedApp.EPISODE_1));
        // Idles again so that work posted when the download finished has run before the progress
        // is compared.
        ShadowLooper.idleMainLooper();
        assertTrue(app.cache().getProgress(LaunchedApp.EPISODE_1) != app.player().getPosition());
    }

    @Test
    public void theRowMenuDownloadsAnEpisodeWhichItsEpisodeScreenCanDelete() {
        Activity screen = app.launch(screenClass);
        screen.onContextItemSelected(app.contextItem(screen, 0, 12));
        app.runUntil("downloaded", () -> app.cache().isDownloaded(LaunchedApp.EPISODE_1));
        File file = new File(app.cache().getFilePath(LaunchedApp.EPISODE_1));
        // The file's length equals LaunchedApp.EPISODE_BYTES, so the whole body was written to the
        // cache path.
        assertEquals(LaunchedApp.EPISODE_BYTES.length, file.length());
        // Once the episode is downloaded, contextItem returns null for the download item on that
        // row.
        assertNull(app.contextItem(screen, 0, 12));

        app.row(0).performClick();
        Activity episode = app.startNext(screen, episodeClass).get();
        ShadowLooper.idleMainLooper();
        // The episode screen for the downloaded episode offers delete in its toolbar.
        assertTrue(((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible());
    }

    @Test
    public void theShuffleAndRepeatButtonsStepThroughTheirModes() {
        Activity screen = app.launch(screenClass);
        // Shuffle toggles between on and off. Repeat cycles through current episode, all episodes,
        // then off. Each click reports the new mode as a toast.
        app.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        app.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        app.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current episode", ShadowToast.getTextOfLatestToast());
        app.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all episodes", ShadowToast.getTextOfLatestToast());
        app.click(screen, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    /** The manager expands the feed into a playlist that keeps the bundled track's folder. */
    @Test
    public void theBundledTrackOfTheExpandedPlaylistPlaysFromItsRowMenu() {
        Activity screen = app.launch(screenClass);
        // The row 2 context item starts the bundled track from the expanded playlist.
        screen.onContextItemSelected(app.contextItem(screen, 2, 15));
        app.runUntil("the bundled track playing", () -> app.player().isPlaying() && app.player().trackIndex == 2);
        // The row that is playing is marked selected in the list.
        assertTrue(app.row(2).isSelected());
    }
}
