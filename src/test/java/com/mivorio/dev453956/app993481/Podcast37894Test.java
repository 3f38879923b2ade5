package com.mivorio.dev453956.app993481;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Where the podcast screen Podcast37894 differs from the others (PodcastScreensTest), from its launcher entry. */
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

    /** Unlike the main screen, which only closes its progress dialog, this screen says so. */
    @Test
    public void aTrackInfoLookupThatCannotOpenTheBundledFileShowsItsToast() {
        Podcast37894 screen = app.launch(Podcast37894.class);
        Podcast37894_PlaylistManager.getSharedPlaylist().folder = "Podcast37894/no_such_folder";
        screen.onContextItemSelected(app.contextItem(screen, 2, 6));
        app.runUntil("the toast", () -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
    }
}
