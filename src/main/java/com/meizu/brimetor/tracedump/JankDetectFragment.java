/*
 * Shows the jank detection menu from a preference resource with two entries: manual mode opens
 * PerformanceLogActivity and auto mode opens TraceDumpActivity. Clicks are matched by identity
 * against the preferences found in onCreate, and any other click goes to the base class.
 */
package com.meizu.brimetor.tracedump;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.meizu.brimetor.performance_log.PerformanceLogActivity;
import com.ruiwei.brimetor.R;

/**
 * Jack detection fragment.
 */
public class JankDetectFragment extends PreferenceFragment {
	private PreferenceScreen manualModePref;
	private PreferenceScreen autoModePref;

	/**
	 * A failure to start the activity is logged with its message instead of propagating.
	 */
	private void launchActivity(Class<?> clazz) {
		try {
			startActivity(new Intent(getActivity(), clazz));
		} catch (Exception e) {
			Log.e("JankDetectFragment", "Start activity fail: " + e.getMessage());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.jackdetect_preference);
		manualModePref = (PreferenceScreen) findPreference("key_jack_manual_mode");
		autoModePref = (PreferenceScreen) findPreference("key_jack_auto_mode");
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		Class<?> clazz;
		if (preference == manualModePref) {
			clazz = PerformanceLogActivity.class;
		} else if (preference == autoModePref) {
			clazz = TraceDumpActivity.class;
		} else {
			return super.onPreferenceTreeClick(preferenceScreen, preference);
		}
		launchActivity(clazz);
		// Returning true tells the framework the click is consumed, so the base class is skipped.
		return true;
	}
}
