/*
 * Binds one switch to the persist.sys.ifw.enabled system property. onCreate shows the property's
 * value and treats an unset property as enabled. Each click writes the switch's state back as
 * "true" or "false".
 */
package com.meizu.brimetor.switches.cutoffwakeup;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import app.brimetor.SystemPropertiesHelper;

import com.meizu.common.preference.SwitchPreference;
import com.ruiwei.brimetor.R;

public class CutoffWakeupFragment extends PreferenceFragment {
	private SwitchPreference switchPref;
	private String propertyKey = "persist.sys.ifw.enabled";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.cutoff_wakeup);
		switchPref = (SwitchPreference) findPreference("key_cutoff_wakeup_switch");
		boolean cutoffEnabled = SystemPropertiesHelper.getBoolean(propertyKey, true);
		switchPref.setChecked(cutoffEnabled);
	}

	private void setWakeupEnabled(boolean enabled) {
		switchPref.setChecked(enabled);
		SystemPropertiesHelper.set(propertyKey, String.valueOf(enabled));
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		if (preference == switchPref) {
			// The switch's checked state at click time is what gets stored; setting it again in
			// setWakeupEnabled leaves it unchanged.
			setWakeupEnabled(switchPref.isChecked());
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
