/*
 * Preference screen for performance log capture. The switch is stored as 1 or 0 in Settings.System
 * "mz_capture_performance_log". The capture time is stored in "mz_capture_systrace_time" and is
 * also turned into an atrace command in the "debug.trace.command" system property. onCreate binds
 * both preference fields, and every onResume reloads them from settings and reapplies the time, so
 * the property matches the stored value whenever the screen is shown.
 */
package com.meizu.brimetor.performance_log;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import app.brimetor.SystemPropertiesHelper;

import com.meizu.common.preference.SwitchPreference;
import com.ruiwei.brimetor.R;

public class PerformanceLogFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener
{
    private SwitchPreference performanceLogSwitch;
    private ListPreference captureTimePref;
    private boolean performanceLogEnabled = false;

    /**
     * Selects the entry whose value equals captureTime. An unknown value falls back to the first
     * entry, and null leaves the list unchanged.
     */
    private void updateTimeSummary(String captureTime) {
        if (null != captureTime) {
            CharSequence[] entryTimeValues = captureTimePref.getEntryValues();
            for (int index = 0; index < entryTimeValues.length; index++) {
                if (captureTime.contentEquals(entryTimeValues[index])) {
                    // The summary shows the entry label for the matched value, not the raw value.
                    captureTimePref.setValueIndex(index);
                    captureTimePref.setSummary(captureTimePref.getEntries()[index]);
                    return;
                }
            }
            captureTimePref.setValueIndex(0);
            captureTimePref.setSummary(captureTimePref.getEntries()[0]);
        }
    }

    private void applyCaptureTime(Object newValue) {
        // A value of "5" gives "atrace -z -t 5 " with a trailing space.
        String command = newValue != null ? String.format("atrace -z -t %s ", newValue.toString()) : "atrace -z -t 8 ";
        Settings.System.putString(getActivity().getContentResolver(), "mz_capture_systrace_time", newValue.toString());
        SystemPropertiesHelper.set("debug.trace.command", command);
        // Selecting the entry again keeps the list's selection and summary in step with the stored
        // value.
        updateTimeSummary(newValue.toString());
    }

    void refreshState() {
        // Any stored value other than 1, including the default 0 when the setting is missing,
        // counts as off.
        performanceLogEnabled = Settings.System.getInt(getActivity().getContentResolver(), "mz_capture_performance_log", 0) == 1;
        performanceLogSwitch.setChecked(performanceLogEnabled);
        String time = Settings.System.getString(getActivity().getContentResolver(), "mz_capture_systrace_time");
        if (null == time) {
            // The default of 8 matches the fallback in the atrace command.
            time = "8";
        }
        updateTimeSummary(time);
        // Writes the value back to settings and the system property on every resume, even when it
        // has not changed.
        applyCaptureTime(time);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.perflog_preference);
        performanceLogSwitch =(SwitchPreference) findPreference("performance_log_switch");
        captureTimePref = (ListPreference) findPreference("capture_systrace_time");
        captureTimePref.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == captureTimePref) {
            applyCaptureTime(newValue);
            // Returning true lets the ListPreference keep the new value as well.
            return true;
        }
        return false;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference == performanceLogSwitch) {
            // Read after the click has already toggled the switch, so it gives the new state.
            performanceLogEnabled = performanceLogSwitch.isChecked();
            Settings.System.putInt(getActivity().getContentResolver(), "mz_capture_performance_log", performanceLogEnabled ? 1 : 0);
            performanceLogSwitch.d(performanceLogEnabled, true);
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshState();
    }

}
