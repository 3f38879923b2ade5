/*
 * Activity for the podcast preferences screen: it hosts PodcastPreferencesFragment below a toolbar
 * whose up button finishes it, and its static getPlayMode reads the default play mode that screen
 * stores.
 */
package com.mivorio.dev453956.app993481;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
	protected Toolbar toolbar;

	/**
	 * Returns STREAM when the key is absent; the key matches the fragment's list preference, so
	 * the stored values must be PlayMode names, or valueOf throws.
	 */
	public static PlayMode getPlayMode(Context context) {
		PlayMode playMode = PlayMode.STREAM;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			playMode = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
		}		
		return playMode;
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);
		// replace, not add, so a recreated activity shows one fragment rather than stacking a
		// second one.
		getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // The toolbar is optional; without it, the theme's own action bar, if any, is set up
        // below.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		AdManager.d(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    // The up button closes the screen, and the event still goes on to the superclass.
	    if ( item.getItemId() == android.R.id.home )
	    {
	        finish();
	    }

	    return super.onOptionsItemSelected( item );
	}
}
