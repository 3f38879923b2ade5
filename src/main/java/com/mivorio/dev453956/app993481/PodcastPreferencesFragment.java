/*
 * Shows the podcast preferences from XML and keeps each list preference's summary equal to its
 * chosen entry; the change listener is registered only while the fragment is resumed.
 */
package com.mivorio.dev453956.app993481;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;
	
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Loads the preferences XML and sets it as the screen.
		addPreferencesFromResource(R.xml.podcast_preferences);
	    // The cast requires that the XML declare this key as a ListPreference.
	    playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    if (prefs != null) {
			// This undoes the registration made in onResume, so no callbacks arrive while the
			// fragment is paused.
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}
	
	@Override
	public void onResume() {
	    super.onResume(); 
	    // Refreshed on every resume, because changes made while paused are not seen by the
	    // listener.
	    playModePreference.setSummary((CharSequence) playModePreference.getEntry().toString());
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, java.lang.String key) {
        // Keys not shown on this screen give null, which fails the instanceof test and is skipped.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
        	ListPreference listPref = (ListPreference) preference;
            preference.setSummary(listPref.getEntry());
       }
	}
}
