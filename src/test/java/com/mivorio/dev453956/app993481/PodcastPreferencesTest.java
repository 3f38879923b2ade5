/*
 * Drives PodcastPreferences through one play mode change. It checks that the mode starts as STREAM
 * and the toolbar shows the preferences title. It then changes the fragment's DEFAULT_PLAY_MODE
 * list preference and confirms both the stored mode and the summary shown. Finally it checks that
 * Up finishes the screen.
 */
package com.mivorio.dev453956.app993481;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.ListPreference;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
    @Test
    public void choosingAPlayModeStoresItAndShowsItsEntry() {
        ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences activity = controller.get();
        assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(activity));
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.options_menu_preferences), toolbar.getTitle().toString());

        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());
        // callChangeListener runs the preference's listener as a user pick would, and true means
        // the change is accepted. It does not store the value, so setValue follows to persist it.
        assertTrue(playMode.callChangeListener(PlayMode.DOWNLOAD.name()));
        playMode.setValue(PlayMode.DOWNLOAD.name());

        // getPlayMode reads the stored value back through the activity, so DOWNLOAD here shows the
        // value reached the preferences the app reads.
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(activity));
        assertEquals("Download, then play", playMode.getSummary().toString());

        // A menu item carrying android.R.id.home is what the toolbar's Up button delivers to
        // onOptionsItemSelected.
        MenuItem home = new RoboMenuItem(android.R.id.home);
        activity.onOptionsItemSelected(home);
        assertTrue(activity.isFinishing());
    }
}
