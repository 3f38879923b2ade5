/*
 * Tests the episode screen, opened as a user opens it: the main screen is launched, a row is
 * tapped, and the started Podcast37891_Episode is taken from the main screen. The helpers read the
 * screen's views, tap them and then step the ServiceHost, open long-press context menus and pick
 * entries by title, and use options-menu items after idling the main looper. Time-based behaviour
 * such as the blinking time display is driven by idling the main looper for set spans. The
 * play-mode preference and flags on LaunchedApp are set before opening, so the screen and its
 * services see them from the start.
 */
package com.mivorio.dev453956.app993481;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The episode screen's jobs, with the screen opened as the main screen opens it: a row tap. */
@RunWith(RobolectricTestRunner.class)
public class Podcast37891_EpisodeTest {
    private LaunchedApp app;
    private Podcast37891 main;
    /**
     * Kept so that a test can take the episode screen through pause, stop and destroy before
     * opening another.
     */
    private ActivityController<Podcast37891_Episode> controller;
    private Podcast37891_Episode episode;
    /**
     * The dialog from the most recent longPress, which chooseFromContextMenu reads its entries
     * from.
     */
    private AlertDialog contextMenu;

    @Before
    public void start() throws Exception {
        app = new LaunchedApp();
    }

    @After
    public void stop() throws Exception {
        app.close();
    }

    /** Opens the episode at the row of the main screen, launched first if it is not yet. */
    private void open(int row) {
        // The main screen is launched only once per test, so a second open taps a row on the same
        // screen.
        if (main == null) {
            main = app.launch();
        }
        app.row(row).performClick();
        // The tap only asks for the activity to be started; startNext creates the requested
        // Podcast37891_Episode screen.
        controller = app.startNext(main, Podcast37891_Episode.class);
        episode = controller.get();
    }



    private String text(int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return episode.findViewById(id).getVisibility();
    }

    private void tap(int id) {
        episode.findViewById(id).performClick();
        // Steps the host after each click, so that calls to the services are delivered before the
        // next assertion.
        app.host.step();
    }

    private void idle(long millis) {
        // Advances the main looper's clock by this span and runs what falls due, such as the blink
        // of the time display.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Long-presses the view and gives the titles of the context menu that opens. */
    private List<String> longPress(int id) {
        assertTrue(episode.findViewById(id).performLongClick());
        // The long press is expected to show the context menu as an AlertDialog, so the latest
        // dialog is the menu.
        contextMenu = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < contextMenu.getListView().getCount(); i++) {
            titles.add(contextMenu.getListView().getItemAtPosition(i).toString());
        }
        return titles;
    }

    private void chooseFromContextMenu(String title) {
        ListView list = contextMenu.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals(title)) {
                shadowOf(list).performItemClick(i);
                app.host.step();
                return;
            }
        }
        // Fails the test, naming the missing title, rather than silently choosing nothing.
        throw new AssertionError("no " + title + " in the context menu");
    }

    private MenuItem option(int id) {
        // Idles the looper first, so that menu updates posted to the main looper are applied
        // before visibility is read.
        ShadowLooper.idleMainLooper();
        return ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void chooseOption(int id) {
        // Only a visible item may be chosen, which keeps the tests from using an option that the
        // screen hides.
        assertTrue(option(id).isVisible());
        ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        app.host.step();
    }

    private void playMode(PlayMode mode) {
        // commit writes the preference at once, so the screen reads the new play mode when it
        // opens.
        PreferenceManager.getDefaultSharedPreferences(app.app).edit().putString("DEFAULT_PLAY_MODE", mode.name()).commit();
    }

    @Test
    public void showsTheTitlePositionDateDescriptionAndDurationOfTheTappedEpisode() {
        open(0);
        assertEquals("Episode 1", text(R.id.title_text));
        assertEquals("1 of 3", text(R.id.track_text));
        assertEquals("Mar 2, 2020", text(R.id.date_text));
        assertEquals("The first", text(R.id.description_text));
        // Before playback, the total time and seek bar come from the episode's own 1:30 duration,
        // which is 90000 ms.
        assertEquals("1:30", text(R.id.time_total));
        assertEquals(90000, ((SeekBar) episode.findViewById(R.id.seekbar)).getMax());
    }

    @Test
    public void playStreamsPauseBlinksTheTimeAndTheSeekBarSeeksThePlayer() {
        open(0);
        tap(R.id.play);
        app.runUntil("the episode playing", () -> app.player().isPlaying());
        assertTrue(app.player().isStreaming());
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals("1:00", text(R.id.time_total)); // the player's duration
        // Four half-second idles, 2 s in all: the current time stays visible during play and then
        // reads 0:02.
        for (int i = 0; i < 4; i++) {
            idle(500);
            assertEquals(View.VISIBLE, visibility(R.id.time_current)); // steady while playing
        }
        assertEquals("0:02", text(R.id.time_current));

        tap(R.id.pause);
        assertTrue(app.player().isPaused());
        assertEquals("Paused", text(R.id.status_text));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        idle(500);
        // After 500 ms paused, the current time is hidden, as the first phase of its blink.
        assertEquals(View.INVISIBLE, visibility(R.id.time_current)); // blinks while paused

        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // A right-arrow key moves the seek bar forward, and the player must seek to the same
        // position.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        app.host.step();
        // The progress is past 4000, so the key moved it beyond the position reached before the
        // pause.
        assertTrue(seekBar.getProgress() > 4000);
        assertEquals(seekBar.getProgress(), app.player().getPosition());
        assertEquals(TimeFormatter.formatTime(seekBar.getProgress()), text(R.id.time_current));

        tap(R.id.play);
        assertTrue(app.player().isPlaying());
        assertEquals(View.VISIBLE, visibility(R.id.time_current)); // shown again once playing
    }

    @Test
    public void inTheDownloadModePlayDownloadsTheEpisodeThenPlaysIt() {
        // With the DOWNLOAD play mode, play fetches the file first, so the player ends up playing
        // locally and not streaming.
        playMode(PlayMode.DOWNLOAD);
        open(1);
        tap(R.id.play);
        app.runUntil("the downloaded episode playing", () -> app.player().isPlaying());
        assertTrue(app.cache().isDownloaded(LaunchedApp.EPISODE_2));
        assertFalse(app.player().isStreaming());
        assertEquals("Episode 2", app.player().getCurrentTitle());
    }

    @Test
    public void theControlsContextMenuDownloadsAndPlaysRewindsAndStops() {
        open(0);
        // While stopped and not downloaded, the play button's menu offers only these three entries
        // in this order.
        assertEquals(Arrays.asList("Download and play", "Download", "Stream"), longPress(R.id.play));
        chooseFromContextMenu("Download and play");
        app.runUntil("the downloaded episode playing", () -> app.player().isPlaying());
        assertFalse(app.player().isStreaming());

        // Two seconds of play, so the rewind below has a position to go back from.
        idle(2000);
        // While playing a downloaded episode, the menu changes to these four entries.
        assertEquals(Arrays.asList("Pause", "Stop", "Rewind", "Delete download"), longPress(R.id.pause));
        chooseFromContextMenu("Rewind");
        // Rewind returns to near the start, and the seek bar and time display go back to 0 with
        // it.
        assertTrue(app.player().getPosition() < 1000);
        assertEquals(0, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));

        longPress(R.id.pause);
        chooseFromContextMenu("Stop");
        assertEquals(AudioService.PlaybackState.Stopped, app.player().getPlaybackState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void theOptionsMenuGoesToTheCurrentTrackSharesTheEpisodeAndOpensThePreferences() {
        open(0);
        tap(R.id.play);
        app.runUntil("the episode playing", () -> app.player().isPlaying());
        // Leaves the playing episode's screen, then opens episode 2, so the current track differs
        // from the shown one.
        episode.onBackPressed();
        controller.pause().stop().destroy();
        open(1);
        assertEquals("Episode 2", text(R.id.title_text));
        chooseOption(R.id.goto_current_track);
        assertEquals("Episode 1", text(R.id.title_text));
        assertEquals("1 of 3", text(R.id.track_text));
        // The go-to option is hidden once the screen shows the current track.
        assertFalse(option(R.id.goto_current_track).isVisible());

        chooseOption(R.id.share);
        Intent share = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Episode 1 (Ann, Test cast, Mar 2, 2020) " + LaunchedApp.EPISODE_1, share.getStringExtra(Intent.EXTRA_TEXT));

        chooseOption(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadProgressShowsAFinishedDownloadChangesTheMenusAndADeletedOneShowsItsMessage() {
        open(0);
        app.holdDownloads = new CountDownLatch(1);
        chooseOption(R.id.download);
        final ProgressBar bar = (ProgressBar) episode.findViewById(R.id.download_progress);
        app.runUntil("half the download", () -> bar.getVisibility() == View.VISIBLE);
        // The held download stops at 2048 of 4096 bytes, which is half, and the bar shows those
        // numbers.
        assertEquals(2048, bar.getProgress());
        assertEquals(4096, bar.getMax());
        assertFalse(option(R.id.download).isVisible());
        // While a download runs, cancel replaces download in the options menu.
        assertTrue(option(R.id.cancel_download).isVisible());

        app.holdDownloads.countDown();
        app.runUntil("the download done", () -> app.cache().isDownloaded(LaunchedApp.EPISODE_1));
        assertEquals("Downloaded", text(R.id.status_text));
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(option(R.id.download).isVisible());
        // Once downloaded, neither option is offered.
        assertFalse(option(R.id.cancel_download).isVisible());
        File file = new File(app.cache().getFilePath(LaunchedApp.EPISODE_1));
        assertTrue(file.exists());

        chooseOption(R.id.delete);
        app.runUntil("the file deleted", () -> !app.cache().isDownloaded(LaunchedApp.EPISODE_1));
        assertEquals("Deleted", text(R.id.status_text));
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(file.exists());
        // After deletion, download is offered again.
        assertTrue(option(R.id.download).isVisible());
    }

    @Test
    public void cancelStopsARunningDownloadAndOffersItAgain() {
        open(0);
        app.holdDownloads = new CountDownLatch(1);
        chooseOption(R.id.download);
        app.runUntil("the download running", () -> visibility(R.id.download_progress) == View.VISIBLE);
        chooseOption(R.id.cancel_download);
        // The cancel is confirmed by the status text, and the progress bar is then hidden.
        app.runUntil("the download cancelled", () -> text(R.id.status_text).equals("Download cancelled"));
        assertEquals(View.GONE, visibility(R.id.download_progress));
        assertTrue(option(R.id.download).isVisible());
        assertFalse(app.cache().isDownloaded(LaunchedApp.EPISODE_1));
    }

    @Test
    public void aFailedDownloadShowsItsErrorAndOffersTheDownloadAgain() {
        app.failDownloads = true;
        open(0);
        chooseOption(R.id.download);
        // The status shows the error text after "Error: ", and the download is offered again.
        app.runUntil("the download failed", () -> text(R.id.status_text).startsWith("Error: "));
        assertTrue(option(R.id.download).isVisible());
        assertFalse(option(R.id.cancel_download).isVisible());
    }

    @Test
    public void playingToDownloadWithNoStorageShowsItsToast() {
        playMode(PlayMode.DOWNLOAD);
        open(0);
        // Storage is unmounted after the screen opens, so the check is made when play is tapped.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        tap(R.id.play);
        assertEquals(episode.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());
        assertFalse(app.player().isPlaying());
    }

    @Test
    public void playingWithNoCacheServiceShowsItsToast() {
        // Robolectric then fails any bind to the cache's start action, so play cannot reach the
        // cache and shows the toast instead.
        shadowOf(app.app).declareActionUnbindable("com.mivorio.dev453956.app993481.AudioCache.action.START");
        open(0);
        tap(R.id.play);
        assertEquals(episode.getString(R.string.error_unable_to_access_cache), ShadowToast.getTextOfLatestToast());
        assertFalse(app.player().isPlaying());
    }
}
