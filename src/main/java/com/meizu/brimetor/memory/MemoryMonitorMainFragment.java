/*
 * Preference screen for memory monitoring. On creation it loads stored values into list and
 * checkbox preferences and binds itself as change listener, so each later change is written
 * through SettingsPreferences. The two switches mirror their state into Settings.System; toggling
 * either one restarts the monitor service through MonitorController. Other entries open detail
 * activities, and the four process-list entries first switch off top-activity monitoring. Every
 * time the fragment resumes, both switches are forced off if the controller reports it is not
 * enabled.
 */
package com.meizu.brimetor.memory;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.meizu.common.preference.SwitchPreference;
import com.meizu.brimetor.memory.monitor.monitorcontroler.ColorPool;
import com.meizu.brimetor.memory.monitor.monitorcontroler.MonitorController;
import com.meizu.brimetor.memory.monitor.monitorcontroler.SettingsPreferences;
import com.meizu.brimetor.memory.monitor.monitorview.MemoryMonitorSelectedActivity;
import com.meizu.brimetor.memory.processhprofdump.autodump.MemoryAutoDumpActivity;
import com.meizu.brimetor.memory.processhprofdump.manualdump.MemoryManualDumpActivity;
import com.ruiwei.brimetor.R;

public class MemoryMonitorMainFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    private SwitchPreference topActivitySwitch;
    private SwitchPreference memoryMonitorSwitch;
    private PreferenceScreen largeProcesses;
    private PreferenceScreen listPackages;
    private PreferenceScreen listProcesses;
    private PreferenceScreen rankProcesses;
    private PreferenceScreen dumpMemoryInfo;
    private PreferenceScreen autoDumpMemoryInfo;

    /**
     * Keeps the switch, the stored setting and the controller consistent: unchecks, writes 0,
     * clears the controller key, then stops the service.
     */
    private void disableTopActivityMonitor() {
        topActivitySwitch.setChecked(false);
        Settings.System.putInt(getActivity().getContentResolver(), "key_top_activity_switch", 0);
        MonitorController.getInstance().setKey("");
        MonitorController.getInstance().stopService();
    }

    private void initMonitor() {
        MonitorController.getInstance().init(getActivity());
    }

    private void restartMonitor() {
        MonitorController.getInstance().restartService();
    }

    /**
     * Recursively bind the Preference.OnPreferenceChangeListener to the PreferenceGroup
     */
    private void bindChangeListeners(PreferenceGroup preferenceGroup, Preference.OnPreferenceChangeListener listener) {
        if (preferenceGroup == null) {
            return;
        }
        int preferenceCount = preferenceGroup.getPreferenceCount();
        for (int i = 0; i < preferenceCount; i++) {
            Preference preference = preferenceGroup.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                bindChangeListeners((PreferenceGroup) preference, listener);
            } else {
                preference.setOnPreferenceChangeListener(listener);
            }
        }
    }

    @SuppressLint("LongLogTag")
    private void startMonitorActivity(Class<?> activityClass, String monitorType) {
        try {
            Intent intent = new Intent(getActivity(), activityClass);
            intent.putExtra("activity_monitor_type", monitorType);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.mz_activity_to_next_open_enter, R.anim.mz_activity_to_next_open_exit);
        } catch (Exception e) {
            Log.e("MemoryMonitorMainFragment", "Start activity fail: " + e.getMessage());
        }
    }

    /**
     * When the controller is disabled, both switches are unchecked and 0 is written to both
     * settings, overwriting whatever was stored.
     */
    private void syncState() {
        if (MonitorController.getInstance().isEnabled()) {
            int memoryMonitorState = Settings.System.getInt(getActivity().getContentResolver(), "key_memory_monitor_switch", 0);
            setMemorySwitch(memoryMonitorState);
            int state = Settings.System.getInt(getActivity().getContentResolver(), "key_top_activity_switch", 0);
            setTopActivitySwitch(state);
        } else {
            setMemorySwitch(0);
            setTopActivitySwitch(0);
        }
    }

    private void setMemorySwitch(int state) {
        memoryMonitorSwitch.setChecked(state == 1);
        Settings.System.putInt(getActivity().getContentResolver(), "key_memory_monitor_switch", state);
    }

    /**
     * List and checkbox preferences take their value from SettingsPreferences, falling back to
     * their current value. They are then made non-persistent, so the only place their values are
     * saved is onPreferenceChange. Nested groups are recursed, and other preference types keep
     * their persistence because of the continue.
     */
    private void loadPreferenceValues(PreferenceGroup preferenceGroup) {
        if (preferenceGroup == null) {
            return;
        }
        int preferenceCount = preferenceGroup.getPreferenceCount();
        SettingsPreferences settingsUtil = SettingsPreferences.getInstance();
        for (int i = 0; i < preferenceCount; i++) {
            Preference preference = preferenceGroup.getPreference(i);
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                String key = listPreference.getKey();
                String value = listPreference.getValue();
                String valueStored = settingsUtil.getString(key, value);
                listPreference.setValue(valueStored);
            } else if (preference instanceof CheckBoxPreference) {
                CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                String key = checkBoxPreference.getKey();
                boolean checked = checkBoxPreference.isChecked();
                boolean valueStored = settingsUtil.getBoolean(key, checked);
                checkBoxPreference.setChecked(valueStored);
            } else if (preference instanceof PreferenceGroup) {
                loadPreferenceValues((PreferenceGroup) preference);
                continue;
            } else {
                Log.v("Monitor", "No need update preference for " + preference.getKey());
                continue;
            }
            preference.setPersistent(false);
        }
    }

    /**
     * Turning top-activity monitoring on disables the four process-list entries, and turning it
     * off re-enables them.
     */
    private void setTopActivitySwitch(int state) {
        boolean checked = state == 1;
        topActivitySwitch.setChecked(checked);
        largeProcesses.setEnabled(!checked);
        listPackages.setEnabled(!checked);
        listProcesses.setEnabled(!checked);
        rankProcesses.setEnabled(!checked);
        Settings.System.putInt(getActivity().getContentResolver(), "key_top_activity_switch", state);
    }

    // -- Life cycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.addPreferencesFromResource(R.xml.memory_monitor);

        // These casts assume the XML declares these keys with these types; findPreference only
        // works after addPreferencesFromResource.
        topActivitySwitch = (SwitchPreference) this.findPreference("key_top_activity_switch");
        memoryMonitorSwitch = (SwitchPreference) this.findPreference("key_memory_monitor_switch");
        rankProcesses = (PreferenceScreen) this.findPreference("key_rank_processes");
        largeProcesses = (PreferenceScreen) this.findPreference("key_large_processes");
        listPackages = (PreferenceScreen) this.findPreference("key_list_packages");
        listProcesses = (PreferenceScreen) this.findPreference("key_list_processes");
        dumpMemoryInfo = (PreferenceScreen) this.findPreference("key_dump_memory_info");
        autoDumpMemoryInfo = (PreferenceScreen) this.findPreference("key_auto_dump_memory_info");
        // The controller is initialised with the activity before any click can reach it.
        initMonitor();

        // -- Initialize preference value
        this.loadPreferenceValues(this.getPreferenceScreen());
        this.bindChangeListeners(this.getPreferenceScreen(), this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The value is written between beginEdit and commitEdit. Types other than String, Boolean,
        // Integer, Long and Float throw. Returning true lets the preference accept the new value.
        SettingsPreferences settingsUtil = SettingsPreferences.getInstance();
        settingsUtil.beginEdit();

        String key = preference.getKey();
        if (newValue instanceof String) {
            settingsUtil.putString(key, (String) newValue);
        } else if (newValue instanceof Boolean) {
            settingsUtil.putBoolean(key, (Boolean) newValue);
        } else if (newValue instanceof Integer) {
            settingsUtil.putInt(key, (Integer) newValue);
        } else if (newValue instanceof Long) {
            settingsUtil.putLong(key, (Long) newValue);
        } else if (newValue instanceof Float) {
            settingsUtil.putFloat(key, (Float) newValue);
        } else {
            throw new IllegalStateException("Unhandled new value with type=" + newValue.getClass().getName());
        }
        settingsUtil.commitEdit(true);

        // A change to the alpha setting makes ColorPool reload its alpha.
        if ("pref_alpha_key".equals(key)) {
            ColorPool.refreshAlpha();
        }

        return true;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference == topActivitySwitch) {
            // The click has already toggled the switch, so isChecked gives the new state.
            setTopActivitySwitch(topActivitySwitch.isChecked() ? 1 : 0);
            MonitorController.getInstance().setKey(topActivitySwitch.isChecked() ? "key_top_activity" : "");
            MonitorController.getInstance().setExtra(1);
            String key = Settings.System.getString(getActivity().getContentResolver(), "key_memory_monitor_key");
            // With the memory switch off and the stored monitor key equal to "key_top_activity",
            // this returns before restartMonitor runs.
            if (!memoryMonitorSwitch.isChecked() && TextUtils.equals(key, "key_top_activity")) {
                return super.onPreferenceTreeClick(preferenceScreen, preference);
            }

        } else if (preference == memoryMonitorSwitch) {
            setMemorySwitch(memoryMonitorSwitch.isChecked() ? 1 : 0);
        } else {
            Class<?> targetActivity;
            String monitorType;
            if (preference == rankProcesses) {
                // Each process-list entry switches off top-activity monitoring before opening; the
                // two dump entries below do not.
                disableTopActivityMonitor();
                targetActivity = MemoryMonitorSelectedActivity.class;
                monitorType = "key_rank_processes";
            } else if (preference == largeProcesses) {
                disableTopActivityMonitor();
                targetActivity = MemoryMonitorSelectedActivity.class;
                monitorType = "key_large_processes";
            } else if (preference == listPackages) {
                disableTopActivityMonitor();
                targetActivity = MemoryMonitorSelectedActivity.class;
                monitorType = "key_list_packages";
            } else if (preference == listProcesses) {
                disableTopActivityMonitor();
                targetActivity = MemoryMonitorSelectedActivity.class;
                monitorType = "key_list_processes";
            } else if (preference == dumpMemoryInfo) {
                targetActivity = MemoryManualDumpActivity.class;
                monitorType = "key_dump_memory_info";
            } else if (preference == autoDumpMemoryInfo) {
                targetActivity = MemoryAutoDumpActivity.class;
                monitorType = "key_auto_dump_memory_info";
            } else {
                // Unrecognised preferences get the default handling without starting an activity
                // or restarting the monitor.
                return super.onPreferenceTreeClick(preferenceScreen, preference);
            }
            startMonitorActivity(targetActivity, monitorType);
            return true;
        }

        // Reached only from the two switch branches, after their state has been written.
        restartMonitor();

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the switch states on every return to the screen, because the service may have
        // been stopped elsewhere.
        syncState();
    }

}
