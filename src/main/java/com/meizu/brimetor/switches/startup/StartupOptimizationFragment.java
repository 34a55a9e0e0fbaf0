/*
 * Binds one switch to the global setting cached_apps_freezer_fast. The switch reads as on unless
 * the setting equals "disabled", so an unset value counts as on. Each click stores the switch's
 * state as "enabled" or "disabled" and logs it.
 */
package com.meizu.brimetor.switches.startup;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.util.Log;

import com.meizu.common.preference.SwitchPreference;
import com.ruiwei.brimetor.R;

public class StartupOptimizationFragment extends PreferenceFragment {
	private SwitchPreference switchPref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.startup_optimization);
		switchPref = (SwitchPreference) findPreference("key_startup_optimization_switch");
		refreshState();
	}

	private boolean isStartupOptimizationOpen() {
		String freezerFast = Settings.Global.getString(getActivity().getContentResolver(), "cached_apps_freezer_fast");
		return !"disabled".equals(freezerFast);
	}

	@SuppressLint("LongLogTag")
	private void setOptimizationEnabled(boolean enabled) {
		switchPref.setChecked(enabled);
		Settings.Global.putString(getActivity().getContentResolver(), "cached_apps_freezer_fast", enabled ? "enabled" : "disabled");
		Log.d("StartupOptimizationFragment","isStartupOptimizationOpen:"+enabled);
	}

	private void refreshState() {
		boolean isOpen = isStartupOptimizationOpen();
		// The state read is written straight back, so opening this screen turns an unset or any
		// other non-"disabled" value into "enabled".
		setOptimizationEnabled(isOpen);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		if (preference == switchPref) {
			setOptimizationEnabled(switchPref.isChecked());
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
