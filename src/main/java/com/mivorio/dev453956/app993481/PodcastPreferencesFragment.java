package com.mivorio.dev453956.app993481;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;
	
	@Override
	public final void a() {		
		// Requires the preference manager to be set. A null one throws.
		if (a_4 == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}
		PreferenceScreen preferenceScreen = a_4.
				a(d_3, b());
		// replace the current preference screen and request a rebind when it changed
		PreferenceManager manager = a_4;
		boolean changed;
		if (preferenceScreen != manager.c) {
			if (manager.c != null) {
				manager.c.l();
			}
			manager.c = preferenceScreen;
			changed = true;
		} else {
			changed = false;
		}
		if (changed && preferenceScreen != null) {
			b = true;
			// A second message 1 is not queued while one is still pending.
			if (c && !e.hasMessages(1)) {
				e.obtainMessage(1).sendToTarget();
			}
		}
	    // The screen must contain a ListPreference with key DEFAULT_PLAY_MODE. onResume uses this
	    // field without a null check.
	    playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
	}
	
	@Override
	public void onPause() {
	    // The listener is registered only between onResume and onPause, so changes are handled
	    // only while the fragment is resumed.
	    super.onPause();
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}
	
	@Override
	public void onResume() {
	    super.onResume(); 
	    // Runs before the listener is registered, because changes made while paused were not
	    // delivered to onSharedPreferenceChanged.
	    playModePreference.a((CharSequence) playModePreference.f().toString());
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, java.lang.String key) {
        Preference preference = a(key);
        // Only ListPreference keys are handled. Changes to other preferences are ignored.
        if (preference instanceof ListPreference) {
        	ListPreference listPref = (ListPreference) preference;
            preference.a(listPref.f());
       }
	}
}
