/*
 * Checks the one behaviour where Podcast37892 differs from the shared screen tests: its track info
 * dialog shows tags read from the episode file. Each test gets a fresh LaunchedApp in start, which
 * stop closes. The test selects a context item on the screen, then steps the app until the dialog
 * shows and reads its text views.
 */
package com.mivorio.dev453956.app993481;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Where the podcast screen Podcast37892 differs from the others (PodcastScreensTest), from its launcher entry. */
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

    /** Unlike Podcast37891's, this screen's track info of a file shows the file's tags. */
    @Test
    public void theTrackInfoOfAnEpisodeShowsItsTags() {
        // The artist is registered with Robolectric's metadata retriever shadow before launch, so
        // it is already in place whenever the screen reads the first episode.
        ShadowMediaMetadataRetriever.addMetadata(LaunchedApp.EPISODE_1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bob");
        Podcast37892 screen = app.launch(Podcast37892.class);
        screen.onContextItemSelected(app.contextItem(screen, 0, 6));
        // The test polls rather than asserting at once, because the dialog appears only after the
        // app has been stepped; both checks must hold on the latest dialog.
        app.runUntil("the track info", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Episode 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        // "Bob" can only come from the tag registered above, so this line proves that the file's
        // tags were read.
        assertEquals("Bob", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("The first", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }
}
