/*
 * Tests the main screen end to end through a LaunchedApp, which launches the activity, serves the
 * feed and episode files, and counts feed requests. Each test drives the screen with clicks,
 * options-menu items or context-menu selections, then waits with runUntil for a condition on the
 * player, the cache, a toast or a dialog. The player and cache state are read through app.player()
 * and app.cache(), and the current playlist is read through the manager's static getter. Flags on
 * LaunchedApp such as holdDownloads, failDownloads and failFeed change how its server answers
 * before the action is taken.
 */
package com.mivorio.dev453956.app993481;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The main screen's jobs, from the launcher's start. */
@RunWith(RobolectricTestRunner.class)
public class Podcast37891Test {
    /**
     * A fresh LaunchedApp is created for each test and closed after it.
     */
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
    public void startsOnTheEpisodeListThatIsSavedAndLoadedOnTheNextStart() {
        Podcast37891 main = app.launch();
        assertEquals("Podcast", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Episode 1", app.rowTitle(0));
        assertEquals("Episode 2", app.rowTitle(1));
        assertEquals("A second of silence", app.rowTitle(2));
        // One feed request means the first launch expanded the playlist from the network exactly
        // once.
        assertEquals(1, app.feedRequests);

        // Tearing the screen down must save the playlist, and the test waits for the SAVED status
        // before launching again.
        app.controller.pause().stop().destroy();
        app.runUntil("the playlist saved", () -> Podcast37891_PlaylistManager.readStatus(app.app) == PlaylistStatus.SAVED);
        app.launch();
        assertEquals("Episode 1", app.rowTitle(0));
        // Still one request after the second launch: the saved playlist was loaded and the feed
        // was not fetched again.
        assertEquals(1, app.feedRequests);
    }

    @Test
    public void aRowTapOpensThatEpisode() {
        Podcast37891 main = app.launch();
        app.row(1).performClick();
        // The row tap starts the episode screen, which opens on the tapped row's episode; row 1
        // shows as "2 of 3".
        Podcast37891_Episode episode = app.startNext(main, Podcast37891_Episode.class).get();
        assertEquals("Episode 2", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        assertEquals("2 of 3", ((TextView) episode.findViewById(R.id.track_text)).getText().toString());
    }

    @Test
    public void theTransportButtonsAndTheRowMenuDriveThePlayer() {
        Podcast37891 main = app.launch();
        // Play starts at track 0, and the playing row becomes selected.
        app.click(main, R.id.play);
        app.runUntil("playing", () -> app.player().isPlaying());
        assertEquals(0, app.player().trackIndex);
        assertTrue(app.row(0).isSelected());

        app.click(main, R.id.pause);
        // Pause takes effect without waiting for the host.
        assertTrue(app.player().isPaused());
        app.click(main, R.id.next);
        app.runUntil("the next track", () -> app.player().isPlaying() && app.player().trackIndex == 1);
        assertTrue(app.row(1).isSelected());
        app.click(main, R.id.prev);
        app.runUntil("the previous track", () -> app.player().isPlaying() && app.player().trackIndex == 0);
        app.click(main, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, app.player().getPlaybackState());

        // The bundled track plays from its row's menu, and then offers pause and stop.
        main.onContextItemSelected(app.contextItem(main, 2, 15));
        app.runUntil("the bundled track", () -> app.player().isPlaying() && app.player().trackIndex == 2);
        assertTrue(app.row(2).isSelected());
        main.onContextItemSelected(app.contextItem(main, 2, 16));
        // One host step is enough to deliver this change to the player before the assertion.
        app.host.step();
        assertTrue(app.player().isPaused());
        main.onContextItemSelected(app.contextItem(main, 2, 17));
        app.host.step();
        assertEquals(AudioService.PlaybackState.Stopped, app.player().getPlaybackState());
    }

    @Test
    public void theRowMenuDownloadsCancelsAndDeletes() {
        Podcast37891 main = app.launch();
        // The latch holds the download open, so the cancel arrives while its status is
        // DOWNLOADING.
        app.holdDownloads = new CountDownLatch(1);
        main.onContextItemSelected(app.contextItem(main, 0, 12));
        app.runUntil("downloading", () -> app.cache().getStatus(LaunchedApp.EPISODE_1) == CacheItem.CacheStatus.DOWNLOADING);
        main.onContextItemSelected(app.contextItem(main, 0, 13));
        app.host.step();
        // The download is released only after the cancel is sent, and it must still end as
        // CANCELLED with no file kept.
        app.holdDownloads.countDown();
        app.runUntil("cancelled", () -> app.cache().getStatus(LaunchedApp.EPISODE_1) == CacheItem.CacheStatus.CANCELLED);
        assertFalse(app.cache().isDownloaded(LaunchedApp.EPISODE_1));

        // With no latch, the next download runs to completion.
        app.holdDownloads = null;
        main.onContextItemSelected(app.contextItem(main, 0, 12));
        app.runUntil("downloaded", () -> app.cache().isDownloaded(LaunchedApp.EPISODE_1));
        File file = new File(app.cache().getFilePath(LaunchedApp.EPISODE_1));
        // The stored file has exactly as many bytes as the server sent.
        assertEquals(LaunchedApp.EPISODE_BYTES.length, file.length());
        // contextItem gives null for this id once the episode is downloaded, so the menu no longer
        // offers it.
        assertNull(app.contextItem(main, 0, 12));
        main.onContextItemSelected(app.contextItem(main, 0, 19));
        // The deletion is confirmed by its toast, and the file is gone from disk.
        app.runUntil("the deleted toast", () -> main.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(file.exists());
    }

    @Test
    public void theRowMenuPlaysStreamsRewindsSharesAndShowsTrackInfo() {
        Podcast37891 main = app.launch();
        main.onContextItemSelected(app.contextItem(main, 1, 11));
        // This selection must download episode 2 before playing it, so the player is not
        // streaming.
        app.runUntil("downloaded and playing", () -> app.player().isPlaying() && app.player().trackIndex == 1);
        assertTrue(app.cache().isDownloaded(LaunchedApp.EPISODE_2));
        assertFalse(app.player().isStreaming());

        main.onContextItemSelected(app.contextItem(main, 0, 14));
        app.runUntil("streaming", () -> app.player().isPlaying() && app.player().trackIndex == 0);
        // Episode 1 was never downloaded, so this selection plays it as a stream.
        assertTrue(app.player().isStreaming());

        // Stores a saved position of 5000 for episode 2, and the next selection must reset it to
        // 0.
        app.cache().setProgress(LaunchedApp.EPISODE_2, 5000);
        main.onContextItemSelected(app.contextItem(main, 1, 18));
        assertEquals(0, app.cache().getProgress(LaunchedApp.EPISODE_2));

        main.onContextItemSelected(app.contextItem(main, 1, 4));
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The context-menu share text adds the artist, album and date in parentheses before the
        // episode URL; startsWith allows extra text after it.
        assertTrue(text, text.startsWith("Listening to Episode 2 (Ann, Test cast, Mar 3, 2020) " + LaunchedApp.EPISODE_2));

        main.onContextItemSelected(app.contextItem(main, 2, 6));
        app.runUntil("the track info", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertEquals("A second of silence", title.getText().toString());
    }

    @Test
    public void theOptionsMenuRefreshesRepeatsSharesStopsAndOpensScreens() {
        Podcast37891 main = app.launch();
        MenuItem refresh = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(main).clickMenuItem(R.id.refresh);
        // An action view is set on the refresh item while the feed is fetched again, and it is
        // cleared once the second request is done.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        app.runUntil("expanded again", () -> app.feedRequests == 2 && MenuItemCompat.getActionView(refresh) == null);

        app.click(main, R.id.play);
        app.runUntil("playing", () -> app.player().isPlaying());
        shadowOf(main).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, app.player().getPlaylist().repeatMode);
        app.click(main, R.id.indicator_repeat);
        // Tapping the repeat indicator goes from ALL_TRACKS to OFF.
        assertEquals(Playlist.RepeatMode.OFF, app.player().getPlaylist().repeatMode);
        app.click(main, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, app.player().getShuffleMode());
        shadowOf(main).clickMenuItem(R.id.share);
        // The options-menu share text has only the title and URL, unlike the row menu's version.
        assertEquals("Listening to Episode 1 " + LaunchedApp.EPISODE_1,
                shadowOf(main).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(main).clickMenuItem(R.id.goto_current_track);
        // Going to the current track opens the episode screen with the playing index, 0, in
        // TRACK_INDEX.
        assertEquals(0, app.startNext(main, Podcast37891_Episode.class).getIntent().getIntExtra("TRACK_INDEX", -1));
        shadowOf(main).clickMenuItem(R.id.preferences);
        app.startNext(main, PodcastPreferences.class);
        shadowOf(main).clickMenuItem(R.id.stop);
        app.host.step();
        assertEquals(AudioService.PlaybackState.Stopped, app.player().getPlaybackState());
    }

    @Test
    public void aFailedDownloadShowsItsError() {
        // Set before launch, so the download started here gets the server's 500 response, and its
        // status line is shown as the toast.
        app.failDownloads = true;
        Podcast37891 main = app.launch();
        main.onContextItemSelected(app.contextItem(main, 0, 12));
        app.runUntil("the error toast", () -> "HTTP 500 Internal Server Error".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sharingWithoutAPlaylistSaysSo() {
        app.failFeed = true;
        // Built directly from the launcher intent rather than through app.launch, and with
        // failFeed set the expansion ends in ERROR_EXPANDING and leaves no playlist.
        Podcast37891 main = Robolectric.buildActivity(Podcast37891.class,
                app.app.getPackageManager().getLaunchIntentForPackage(app.app.getPackageName())).setup().get();
        app.runUntil("the failed expansion", () -> Podcast37891_PlaylistManager.readStatus(app.app) == PlaylistStatus.ERROR_EXPANDING);
        // A bare item with group id 4 and no row reaches onContextItemSelected, which must answer
        // with the no-playlist toast.
        RoboMenuItem share = new RoboMenuItem(0);
        share.setGroupId(4);
        main.onContextItemSelected(share);
        assertEquals(main.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setRingtoneServiceMakesABundledTrackTheNotificationSound() {
        app.launch();
        Playlist playlist = Podcast37891_PlaylistManager.getCurrentPlaylist();
        final List<String> answers = new ArrayList<String>();
        // Receives both outcomes the ringtone service can report, so the wait ends on either a
        // success or an error.
        IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993481.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev453956.app993481.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
        // Item 2 is the bundled track, and the playlist folder is passed along with it.
        app.app.startService(new Intent(app.app, SetRingtoneService.class)
                .putExtra("com.mivorio.dev453956.app993481.SetRingtoneService.AUDIO_ITEM", playlist.getItem(2))
                .putExtra("com.mivorio.dev453956.app993481.SetRingtoneService.AUDIO_FOLDER", playlist.folder)
                .putExtra("com.mivorio.dev453956.app993481.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
        app.runUntil("the answer", () -> !answers.isEmpty());
        assertEquals("com.mivorio.dev453956.app993481.SetRingtoneService.RINGTONE_SET", answers.get(0));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app.app, RingtoneManager.TYPE_NOTIFICATION);
        // The notification sound must now point to a MediaStore audio row marked as a
        // notification.
        Cursor entry = app.app.getContentResolver().query(sound, null, null, null, null);
        assertTrue(entry.moveToFirst());
        assertEquals(1, entry.getInt(entry.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)));
        entry.close();
    }
}
