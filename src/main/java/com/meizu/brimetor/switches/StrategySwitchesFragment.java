/*
 * Shows the strategy and switch settings screen from a preference resource, with three entries
 * that each open their own activity. onCreate loads the XML and keeps references to the three
 * entries. onPreferenceTreeClick matches the clicked preference by identity against those
 * references and launches the matching activity. Any other click goes to the base class.
 */
package com.meizu.brimetor.switches;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;

import app.brimetor.CommonUtil;

import com.meizu.brimetor.frequency.CpuGpuShiftFreqActivity;
import com.meizu.brimetor.switches.cutoffwakeup.CutoffWakeupActivity;
import com.meizu.brimetor.switches.startup.StartupOptimizationActivity;
import com.ruiwei.brimetor.R;

/**
 * Strategy and switch fragment.
 */
public class StrategySwitchesFragment extends PreferenceFragment {
	private PreferenceScreen rootScreen;
	private PreferenceScreen startupPref;
	private PreferenceScreen cutoffPref;
	private PreferenceScreen shiftFreqPref;

	/**
	 * A failed launch is logged with its message instead of being thrown, so the user stays on
	 * this screen.
	 */
	private void launchActivity(Class<?> clazz) {
		try {
			startActivity(new Intent(getActivity(), clazz));
		} catch (Exception e) {
			Log.e("StrategySwitchFragment", "Start activity fail: " + e.getMessage());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.switches_preference);
		rootScreen = getPreferenceScreen();
		// These casts expect the keys to be PreferenceScreen entries; a key missing from the
		// resource gives null, and that entry then never matches a click.
		startupPref = (PreferenceScreen) findPreference("key_startup_optimization_switch");
		cutoffPref = (PreferenceScreen) findPreference("key_cutoff_wakeup_switch");
		shiftFreqPref = (PreferenceScreen) findPreference("key_shift_frequnce");
		CommonUtil.setBottomDivider(rootScreen, true);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		Class<?> clazz;
		if (preference == startupPref) {
			clazz = StartupOptimizationActivity.class;
		} else if (preference == cutoffPref) {
			clazz = CutoffWakeupActivity.class;
		} else if (preference == shiftFreqPref) {
			clazz = CpuGpuShiftFreqActivity.class;
		} else {
			return super.onPreferenceTreeClick(preferenceScreen, preference);
		}
		launchActivity(clazz);
		// Returning true marks the click as handled, so the base class does not process it too.
		return true;
	}

}
