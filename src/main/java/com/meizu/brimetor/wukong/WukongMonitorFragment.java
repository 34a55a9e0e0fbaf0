/*
 * Preference screen that edits the overlay monitor's settings and drives MonitorService. Every
 * change is written to Settings.System under the preference's key, after which startMonitorService
 * either starts the service, which re-reads the settings in onStartCommand, or stops it when the
 * master switch is off. The nine per-monitor switches share one packed int, monitorState, changed
 * by bit masks in onPreferenceTreeClick and saved by applyState. On creation loadSettings pushes
 * the stored values through the same apply methods, and one extra category is shown only when a
 * debug system property is set.
 */
package com.meizu.brimetor.wukong;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import app.brimetor.SystemPropertiesHelper;

import com.meizu.common.preference.SwitchPreference;
import com.ruiwei.brimetor.R;

public class WukongMonitorFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    private SwitchPreference gpuSwitch;
    private SwitchPreference cpuSwitch;
    private SwitchPreference memSwitch;
    private SwitchPreference tempSwitch;
    private SwitchPreference ioSwitch;
    private SwitchPreference vmSwitch;
    private SwitchPreference fragSwitch;
    private SwitchPreference freqSwitch;
    private SwitchPreference fpsSwitch;
    private SwitchPreference masterSwitch;
    private SwitchPreference cpusetSwitch;
    private SwitchPreference memCheck;
    private SwitchPreference pidSwitch;
    private ListPreference intervalPref;
    private ListPreference modePref;
    private PreferenceCategory extFeatureCategory;
    private PreferenceScreen rootScreen;
    private PreferenceScreen helpScreen;
    /**
     * Mirrors the master switch; startMonitorService reads it to choose between starting and
     * stopping the service.
     */
    private boolean monitorEnabled = false;
    // Every monitor flag set
    private int monitorState = 0x11111113;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.wukong_monitor);

        // Initialize state objects.
        rootScreen = this.getPreferenceScreen();

        intervalPref = (ListPreference)findPreference("key_wukong_monitor_interval");
        intervalPref.setOnPreferenceChangeListener(this);
        modePref = (ListPreference)findPreference("key_wukong_monitor_mode");
        modePref.setOnPreferenceChangeListener(this);
        memCheck = (SwitchPreference)findPreference("key_wukong_monitor_mem");
        pidSwitch = (SwitchPreference)findPreference("key_wukong_monitor_pid");
        cpusetSwitch = (SwitchPreference)findPreference("key_wukong_monitor_cpuset");
        masterSwitch = (SwitchPreference)findPreference("key_wukong_monitor_switch");
        gpuSwitch = (SwitchPreference)findPreference("key_wukong_monitor_gpu_switch");
        cpuSwitch = (SwitchPreference)findPreference("key_wukong_monitor_cpu_switch");
        memSwitch = (SwitchPreference)findPreference("key_wukong_monitor_mem_switch");
        tempSwitch = (SwitchPreference)findPreference("key_wukong_monitor_temp_switch");
        ioSwitch = (SwitchPreference)findPreference("key_wukong_monitor_io_switch");
        vmSwitch = (SwitchPreference)findPreference("key_wukong_monitor_vm_switch");
        fragSwitch = (SwitchPreference)findPreference("key_wukong_monitor_frag_switch");
        freqSwitch = (SwitchPreference)findPreference("key_wukong_monitor_freq_switch");
        fpsSwitch = (SwitchPreference)findPreference("key_wukong_monitor_fps_switch");
        helpScreen = (PreferenceScreen)findPreference("key_wukong_monitor_help");
        extFeatureCategory = (PreferenceCategory)findPreference("key_ext_feature");

        // The extra category is removed unless the system property debug.wukong.help is true,
        // which defaults to false.
        if (!SystemPropertiesHelper.getBoolean("debug.wukong.help", false)) {
            rootScreen.removePreference(extFeatureCategory);
        }

        // Load the saved settings and apply them to preferences.
        loadSettings();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only the two list preferences reach here; the switches are handled through tree clicks.
        if (preference == intervalPref) {
            applyInterval(newValue);
        } else if (preference == modePref) {
             applyMode(newValue);
        }
        // Returning false stops the framework from saving the value itself; applyInterval and
        // applyMode have already written the setting, the value and the summary.
        return false;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // -1 means no monitor switch was clicked; every mask is positive, so it cannot clash.
        int state = -1;
        if (preference == masterSwitch) {
            // The option switches read their current checked state and save it directly; the
            // monitor switches fall through to the bit masks below.
            applyMasterSwitch(masterSwitch.isChecked());
        } else if (preference == memCheck) {
            applyMem(memCheck.isChecked());
        } else if (preference == pidSwitch) {
            applyPid(pidSwitch.isChecked());
        } else if (preference == cpusetSwitch) {
            applyCpuset(cpusetSwitch.isChecked());
        } else if (preference == gpuSwitch) {
            state = 0x2;
        } else if (preference == cpuSwitch) {
            state = 0x1;
        } else if (preference == memSwitch) {
            state = 0x10;
        } else if (preference == tempSwitch) {
            state = 0x100;
        } else if (preference == ioSwitch) {
            state = 0x10000000;
        } else if (preference == vmSwitch) {
            state = 0x1000;
        } else if (preference == fragSwitch) {
            state = 0x10000;
        } else if (preference == freqSwitch) {
            state = 0x100000;
        } else if (preference == fpsSwitch) {
            state = 0x1000000;
        } else if (preference == helpScreen) {
            openHelp();
        }

        if (state != -1){
            // The cast holds because state is set only in the monitor-switch branches.
            updateState((SwitchPreference)preference, state);
        }

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    private void openHelp(){
        final Intent launchIntent = new Intent(getActivity(), WukongMonitorHelpActivity.class);
        startActivity(launchIntent);
    }

    private void startMonitorService() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), MonitorService.class);
        // startService on a running service just delivers another onStartCommand, so every apply
        // call here makes the service re-read all settings.
        if (monitorEnabled) {
            getActivity().startService(intent);
            // Starting this service also stops the separately packaged memory monitor
            // MonitorService.
            stopOtherMonitorService();
        } else {
            getActivity().stopService(intent);
        }
    }

    private void stopOtherMonitorService() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), com.meizu.brimetor.memory.monitor.monitorcontroler.MonitorService.class);
        getActivity().stopService(intent);
    }

    private void applyMode(Object newValue) {
        // Stored as a string; the summary shows the label of the selected entry rather than the
        // raw value.
        final String mode = newValue.toString();
        Settings.System.putString(getActivity().getContentResolver(), "key_wukong_monitor_mode", mode);
        modePref.setValue(mode);
        modePref.setSummary(modePref.getEntry());
        startMonitorService();
    }

    private void applyCpuset(boolean set) {
        cpusetSwitch.setChecked(set);
        Settings.System.putInt(getActivity().getContentResolver(), "key_wukong_monitor_cpuset", set ? 1 : 0);
        startMonitorService();
    }

    private void applyMem(boolean set) {
        memCheck.setChecked(set);
        Settings.System.putInt(getActivity().getContentResolver(), "key_wukong_monitor_mem", set ? 1 : 0);
        startMonitorService();
    }

    private void applyPid(boolean set) {
        pidSwitch.setChecked(set);
        Settings.System.putInt(getActivity().getContentResolver(), "key_wukong_monitor_pid", set ? 1 : 0);
        startMonitorService();
    }

    private void applyInterval(Object newValue) {
        final String interval = newValue.toString();
        Settings.System.putString(getActivity().getContentResolver(), "key_wukong_monitor_interval", interval);
        intervalPref.setValue(interval);
        intervalPref.setSummary(intervalPref.getEntry());
        startMonitorService();
    }

    private void updateState(SwitchPreference preference, int mask) {
        // Example: with 0x11111113 and the fps switch turned off, mask 0x1000000 is cleared,
        // giving 0x10111113; turning it back on restores the bit.
        if (preference.isChecked())
            monitorState |= mask;
        else
            monitorState &= ~mask;
        applyState(monitorState);
    }

    private void applyState(int state) {
        cpuSwitch.setChecked(MonitorSettings.isCpuFlag(state));
        memSwitch.setChecked(MonitorSettings.isMemFlag(state));
        tempSwitch.setChecked(MonitorSettings.isTempFlag(state));
        ioSwitch.setChecked(MonitorSettings.isIoFlag(state));
        vmSwitch.setChecked(MonitorSettings.isVmFlag(state));
        fragSwitch.setChecked(MonitorSettings.isFragFlag(state));
        freqSwitch.setChecked(MonitorSettings.isFreqFlag(state));
        fpsSwitch.setChecked(MonitorSettings.isFpsFlag(state));
        gpuSwitch.setChecked(MonitorSettings.isGpuFlag(state));

        // Needed when loadSettings passes the stored value, which must replace the default before
        // it is saved and used by updateState.
        monitorState = state;
        Settings.System.putInt(getActivity().getContentResolver(), "key_wukong_monitor_state", monitorState);
        startMonitorService();
    }

    private void loadSettings() {
        // The master switch comes first so monitorEnabled is correct before the other six calls
        // each invoke startMonitorService.
        applyMasterSwitch(MonitorSettings.isMonitorSwitchOn(getActivity()));
        applyMem(MonitorSettings.isMemOn(getActivity()));
        applyPid(MonitorSettings.isPidOn(getActivity()));
        applyCpuset(MonitorSettings.isCpusetOn(getActivity()));
        applyInterval(MonitorSettings.getMonitorInterval(getActivity()));
        applyState(MonitorSettings.getMonitorState(getActivity()));
        applyMode(MonitorSettings.getMonitorMode(getActivity()));
    }

    private void applyMasterSwitch(boolean enable) {
        // Updates the switch, saves it as 1 or 0, and then starts or stops the service to match.
        masterSwitch.setChecked(enable);
        Settings.System.putInt(getActivity().getContentResolver(), "key_wukong_monitor_switch", enable ? 1 : 0);
        monitorEnabled = enable;
        startMonitorService();
    }
}
