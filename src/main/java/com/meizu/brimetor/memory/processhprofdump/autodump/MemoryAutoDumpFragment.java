/*
 * Settings screen for auto-dump, made of a switch, a threshold list and an entry that opens the
 * process picker. The threshold list writes through AutoDumpManager.setThreshold. Tapping the
 * switch stores its state in system settings and restarts the service, which starts again only
 * when that setting reads 1. On each resume the switch is re-synced from the manager, and while it
 * is on, the process and threshold entries are disabled.
 */
package com.meizu.brimetor.memory.processhprofdump.autodump;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.util.Log;

import com.meizu.common.preference.SwitchPreference;
import com.ruiwei.brimetor.R;

/**
 * 
 * 此WukongAuto_Dump为某些情况下自动保存HPROF文件，而不是默认的需要显示dump成功，
 * 即采取在后台不断检测的方式，当进程内存值超过某一阈值时自动触发dump。<br/>
 * 最多可设置15个进程。
 */
public class MemoryAutoDumpFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    private PreferenceScreen processListPref;
    private SwitchPreference autoDumpSwitch;
    private ListPreference thresholdPref;

    private void initDumpManager() {
        // Runs from onCreate, so the manager has its keys and default list before any restart
        // begins on this screen.
        AutoDumpManager.getInstance().init(getActivity());
    }

    private void restartDumpService() {
        AutoDumpManager.getInstance().restart();
    }

    private void openActivity(Class<?> cls) {
        try {
            Intent intent = new Intent(getActivity(), cls);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.mz_activity_to_next_open_enter,
                    R.anim.mz_activity_to_next_open_exit);
        } catch (Exception e) {
            Log.e("MemoryAutoDumpFragment", "Start activity fail: " + e.getMessage());
        }
    }

    /**
     * If the manager has not started the service in this process, the switch and the setting are
     * forced off. Otherwise the stored setting is shown and written back unchanged.
     */
    private void syncSwitchState() {
        boolean isDumping = AutoDumpManager.getInstance().isRunning();
        if (isDumping) {
            int systemState = Settings.System.getInt(getActivity().getContentResolver(),
                    "key_memory_monitor_auto_dump_switch", 0);
            setSwitchState(systemState);
        } else {
            setSwitchState(0);
        }
    }

    private void setSwitchState(int state) {
        // Any state other than 1 counts as off.
        boolean isChecked = state == 1;
        autoDumpSwitch.setChecked(isChecked);
        processListPref.setEnabled(!isChecked);
        thresholdPref.setEnabled(!isChecked);
        Settings.System.putInt(getActivity().getContentResolver(), "key_memory_monitor_auto_dump_switch", state);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.auto_dump_memory_preference);

        processListPref = (PreferenceScreen) findPreference("key_list_processes");
        autoDumpSwitch = (SwitchPreference) findPreference("key_memory_monitor_auto_dump_switch");
        thresholdPref = (ListPreference) findPreference("key_memory_monitor_auto_dump_threshold");
        // Only the threshold list gets this listener; the switch and the process entry are handled
        // as clicks in onPreferenceTreeClick.
        thresholdPref.setOnPreferenceChangeListener(this);

        initDumpManager();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == thresholdPref) {
            // List values arrive as strings, and parseInt throws on any entry that is not a
            // number, so every entry must be numeric.
            AutoDumpManager.getInstance().setThreshold(Integer.parseInt((String) newValue));
        }
        return true;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference == processListPref) {
            openActivity(MemoryAutoDumpProcessSelectActivity.class);
            return true;
        }

        // Notify service the status of switch changed
        if (preference == autoDumpSwitch) {
            // The setting must be written before the restart, because startService reads it to
            // decide whether to start again. When the switch is turned off, the restart just stops
            // the service.
            setSwitchState(autoDumpSwitch.isChecked() ? 1 : 0);
            restartDumpService();
        }

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public void onResume() {
        super.onResume();
        syncSwitchState();
    }

}
