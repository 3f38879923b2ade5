package com.mivorio.dev453956.app993481;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** Where the podcast screen Podcast_1584113788_4df12e174d differs from the others (PodcastScreensTest), from its launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class Podcast_1584113788_4df12e174dTest {
    private LaunchedApp app;

    @Before
    public void start() throws Exception {
        app = new LaunchedApp();
    }

    @After
    public void stop() throws Exception {
        Arrays.fill(LaunchedApp.EPISODE_BYTES, (byte) 0);
        app.close();
    }

    /** The track info shows the ID3v2 tags read from the file itself: the feed episode's, or the bundled track's. */
    @Test
    public void trackInfoShowsTheTagsOfTheAudioFile() throws Exception {
        byte[] tag = id3("TPE1", "Ann Author", "TALB", "Test Album", "TYER", "2020");
        System.arraycopy(tag, 0, LaunchedApp.EPISODE_BYTES, 0, tag.length);
        Podcast_1584113788_4df12e174d screen = app.launch(Podcast_1584113788_4df12e174d.class);
        screen.onContextItemSelected(app.contextItem(screen, 0, 6));
        Dialog info = trackInfo();
        assertEquals("Episode 1", text(info, R.id.title_text));
        assertEquals("Ann Author", text(info, R.id.artist_text));
        assertEquals("Test Album", text(info, R.id.album_text));
        assertEquals("2020", text(info, R.id.year_text));

        // A device prepares the dialog on every show; Robolectric's showDialog only when it creates it.
        screen.removeDialog(2);
        screen.onContextItemSelected(app.contextItem(screen, 2, 6));
        info = trackInfo();
        // The bundled WAV file is read and holds no tag: the title alone shows, not even the description.
        assertEquals("A second of silence", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.description_text).getVisibility());
    }

    private Dialog trackInfo() {
        app.runUntil("the track info", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** An ID3v2.3 tag with these text frames (ISO-8859-1), as a tagging tool writes it at a file's head. */
    private static byte[] id3(String... frames) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < frames.length; i += 2) {
            byte[] text = frames[i + 1].getBytes("ISO-8859-1");
            body.write(frames[i].getBytes("ISO-8859-1"));
            body.write(new byte[] {0, 0, 0, (byte) (text.length + 1), 0, 0, 0});
            body.write(text);
        }
        int size = body.size();
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        tag.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (size >> 7), (byte) (size & 0x7f)});
        body.writeTo(tag);
        return tag.toByteArray();
    }
}
