/*
 * Checks two ways Podcast37893 differs from the shared screen tests. A row's share text lists the
 * album before the artist. After a refresh re-fetches the feed, the bundled track still plays from
 * its row menu. Each test runs against a fresh LaunchedApp that is closed afterwards.
 */
package com.mivorio.dev453956.app993481;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Where the podcast screen Podcast37893 differs from the others (PodcastScreensTest), from its launcher entry. */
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

    /** Unlike Podcast37891's, this screen's share text names the album before the artist. */
    @Test
    public void theRowMenuSharesAnEpisodeWithItsAlbumFirst() {
        Podcast37893 screen = app.launch(Podcast37893.class);
        screen.onContextItemSelected(app.contextItem(screen, 1, 4));
        // The share goes out as a started activity, read back from the screen's shadow; the
        // expected text ends with the episode's own URL, LaunchedApp.EPISODE_2.
        assertEquals("Listening to Episode 2 (Test cast, Ann, Mar 3, 2020) " + LaunchedApp.EPISODE_2,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void afterARefreshTheBundledTrackStillPlaysFromItsFolder() {
        Podcast37893 screen = app.launch(Podcast37893.class);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // feedRequests reaching 2 shows that the refresh fetched the feed again after the launch's
        // one fetch. Waiting for SAVED as well means the re-expanded playlist is stored before row
        // 2's menu is used.
        app.runUntil("expanded again", () -> app.feedRequests == 2
                && Podcast37893_PlaylistManager.readStatus(app.app) == PlaylistStatus.SAVED);
        screen.onContextItemSelected(app.contextItem(screen, 2, 15));
        // Track index 2 is the third row, the bundled track, so the folder kept in the refreshed
        // playlist still resolves.
        app.runUntil("the bundled track playing", () -> app.player().isPlaying() && app.player().trackIndex == 2);
    }
}
