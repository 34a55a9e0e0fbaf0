/*
 * Builds the monitor settings screen from the monitor_preference XML. It removes the fps dump
 * switch from view and links the log reject list to the system property
 * persist.sys.log_reject_level. Clicks on the tool entries open their activities. initOptions
 * first normalizes the stored log level and writes it back. Later list changes pass through
 * onPreferenceChange and setLogRejectLevel to updateLogLevelSummary, which reads the property back
 * to set the shown value and summary.
 */
package com.meizu.brimetor.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;

import app.brimetor.CommonUtil;
import app.brimetor.SystemPropertiesHelper;

import com.meizu.common.preference.SwitchPreference;
import com.meizu.brimetor.instant_current.InstantCurrentActivity;
import com.meizu.brimetor.memory.MemoryMonitorMainActivity;
import com.meizu.brimetor.switches.StrategySwitchesActivity;
import com.meizu.brimetor.tracedump.JackDetectActivity;
import com.meizu.brimetor.wukong.WukongMonitorActivity;
import com.ruiwei.brimetor.R;

public class SettingsFragment extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener {
    private ListPreference logRejectPreference;
    private SwitchPreference fpsDumpPreference;
    private PreferenceScreen rootScreen;
    private PreferenceScreen memoryMonitorPreference;
    private PreferenceScreen jackDetectPreference;
    private PreferenceScreen wukongMonitorPreference;
    private PreferenceScreen strategySwitchesPreference;
    private PreferenceScreen instantCurrentPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.monitor_preference);
        rootScreen = getPreferenceScreen();

        fpsDumpPreference = (SwitchPreference) findPreference("debug.sf.meizu.fpsDump");
        // The switch is only taken off the screen. The object is kept, so initOptions still sets
        // its checked state from the property.
        rootScreen.removePreference(fpsDumpPreference);

        logRejectPreference = (ListPreference) findPreference("persist.sys.log_reject_level");
        logRejectPreference.setOnPreferenceChangeListener(this);
        memoryMonitorPreference = (PreferenceScreen) findPreference("key_memory_monitor");
        jackDetectPreference = (PreferenceScreen) findPreference("key_jack_detect");
        wukongMonitorPreference = (PreferenceScreen) findPreference("key_wukong_monitor");
        instantCurrentPreference = (PreferenceScreen) findPreference("key_instant_current");

        strategySwitchesPreference =
                (PreferenceScreen) findPreference("key_strategy_switches");

        // isStrategyEnabled returns true, so the strategy switches entry stays on the screen.
        if (!isStrategyEnabled()) {
            rootScreen.removePreference(strategySwitchesPreference);
        }

        CommonUtil.setBottomDivider(strategySwitchesPreference, true);
        CommonUtil.setBottomDivider(wukongMonitorPreference, true);
        CommonUtil.setBottomDivider(rootScreen, true);

        initOptions();
    }

    /**
     * Any exception from building the intent or starting the activity is logged, so a failed
     * launch leaves the settings screen open.
     */
    private void startActivitySafely(Class<?> cls) {
        try {
            Intent intent = new Intent(getActivity(), cls);
            startActivity(intent);
        } catch (Exception e) {
            Log.e("BrimeTorSettingsFragment", "Start activity fail: " + e.getMessage());
        }
    }

    private void initOptions() {
        if (fpsDumpPreference != null) {
            fpsDumpPreference.setChecked(
                    SystemPropertiesHelper.getWithDefault("debug.sf.meizu.fpsDump", "0").equals("1"));
        }

        if (logRejectPreference != null) {
            // The stored level is normalized to one of three values: 0 or less gives 0, 1 through
            // 6 gives 3, and above 6 gives 100. For example, 5 becomes 3 and 7 becomes 100. The
            // result is then written back to the property.
            int level = SystemPropertiesHelper.getInt("persist.sys.log_reject_level", 0);
            int value = 0;
            if (level > 0) {
                if (level > 6) {
                    value = 100;
                } else {
                    value = 3;
                }
            }
            Log.i("BrimeTorSettingsFragment", "initAllOptions,level = " + value);
            setLogRejectLevel(value);
        }
    }

    private boolean isStrategyEnabled() {
        return true;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only the log reject list is handled here. Returning true lets the list keep the new
        // value, and false refuses changes from any other preference.
        if (preference == logRejectPreference) {
            Log.i("BrimeTorSettingsFragment", "onPreferenceChange,newValue = " + newValue);
            setLogRejectLevel(newValue);
        } else {
            return false;
        }
        return true;
    }

    private void updateLogLevelSummary() {
        int currentLevel = 0;
        if (logRejectPreference != null) {
            // Reading the property back makes the list show what was actually stored. getEntry
            // then gives the label matching that value for the summary.
            currentLevel = SystemPropertiesHelper.getInt("persist.sys.log_reject_level", 0);
            logRejectPreference.setValue(String.valueOf(currentLevel));
            logRejectPreference.setSummary(logRejectPreference.getEntry());
        }
    }

    private void refreshFpsDumpSwitch() {
        fpsDumpPreference.setChecked(fpsDumpPreference.isChecked());
    }

    /**
     * Takes an Object because the list passes its new value as an Object. Its text form is stored
     * as the property value.
     */
    private void setLogRejectLevel(Object level) {
        if (logRejectPreference != null) {
            Log.d("BrimeTorSettingsFragment", "persist.sys.log_reject_level is " + level);
            SystemPropertiesHelper.set("persist.sys.log_reject_level", String.valueOf(level));
        }
        // Runs even when the list is missing, which is safe because the summary update checks for
        // null itself.
        updateLogLevelSummary();
    }

    private void toggleFpsDump() {
        // The property is "1" when the switch is checked and "0" otherwise, the same encoding
        // initOptions reads.
        SystemPropertiesHelper.set("debug.sf.meizu.fpsDump", (fpsDumpPreference.isChecked() ? "1" : "0"));
        refreshFpsDumpSwitch();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference == fpsDumpPreference) {
            toggleFpsDump();
            return true;
        } else if (preference == memoryMonitorPreference) {
            startActivitySafely(MemoryMonitorMainActivity.class);
            // Only the memory and wukong monitor entries set this custom transition. It runs after
            // startActivity has been called.
            getActivity().overridePendingTransition(
                    R.anim.mz_activity_to_next_open_enter, R.anim.mz_activity_to_next_open_exit);
            return true;
        } else if (preference == jackDetectPreference) {
            startActivitySafely(JackDetectActivity.class);
            return true;
        } else if (preference == wukongMonitorPreference) {
            startActivitySafely(WukongMonitorActivity.class);
            getActivity().overridePendingTransition(
                    R.anim.mz_activity_to_next_open_enter, R.anim.mz_activity_to_next_open_exit);
            return true;
        } else if (preference == strategySwitchesPreference) {
            startActivitySafely(StrategySwitchesActivity.class);
            return true;
        } else if (preference == instantCurrentPreference) {
            startActivitySafely(InstantCurrentActivity.class);
            return true;
        }
        // Any preference not handled above is passed to the default handling.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
