/*
 * Reads the monitor's configuration from Settings.System: display mode, refresh interval, a master
 * switch, three column toggles and a packed int of feature flags. Each getter falls back to a
 * default when its key is unset. The boolean getters treat only the stored value 1 as on, and the
 * flag helpers decode bits of the value returned by getMonitorState.
 */
package com.meizu.brimetor.wukong;

import android.content.Context;
import android.provider.Settings;

import com.meizu.brimetor.wukong.monitor.CpuTracker;

public class MonitorSettings {
    /**
     * Copied from CpuTracker.MODE_SIMPLE when this class initializes, so getMonitorMode returns
     * the simple-mode value when no mode is stored.
     */
    public static final String DEFAULT_MODE = CpuTracker.MODE_SIMPLE;
    /**
     * The interval is kept as a string, so an unset key yields "1".
     */
    public static final String DEFAULT_INTERVAL = String.valueOf(1);

    public static String getMonitorMode(Context context) {
        String mode = Settings.System.getString(context.getContentResolver(), "key_wukong_monitor_mode");
        if (mode == null) {
            return DEFAULT_MODE;
        }
        return mode;
    }

    public static int getMonitorState(Context context) {
        // default has every flag below set
        return Settings.System.getInt(context.getContentResolver(), "key_wukong_monitor_state", 286331155);
    }

    public static boolean isMonitorSwitchOn(Context context) {
        // A missing key reads as 0, and any value other than 1, such as 2, counts as off; the
        // three column toggles below follow the same rule.
        return Settings.System.getInt(context.getContentResolver(), "key_wukong_monitor_switch", 0) == 1;
    }

    public static boolean isCpusetOn(Context context) {
        return Settings.System.getInt(context.getContentResolver(), "key_wukong_monitor_cpuset", 0) == 1;
    }

    public static boolean isMemOn(Context context) {
        return Settings.System.getInt(context.getContentResolver(), "key_wukong_monitor_mem", 0) == 1;
    }

    public static boolean isPidOn(Context context) {
        return Settings.System.getInt(context.getContentResolver(), "key_wukong_monitor_pid", 0) == 1;
    }

    public static String getMonitorInterval(Context context) {
        String interval = Settings.System.getString(context.getContentResolver(), "key_wukong_monitor_interval");
        if (interval == null) {
            return DEFAULT_INTERVAL;
        }
        return interval;
    }

    /**
     * Each flag helper tests one distinct bit of the state from getMonitorState, so several can be
     * true at once; e.g. a state of 0x11 passes isCpuFlag and isMemFlag and fails the rest.
     */
    public static boolean isCpuFlag(int state) {
        return (state & 1) != 0;
    }

    public static boolean isFpsFlag(int state) {
        return (state & 0x1000000) != 0;
    }

    public static boolean isFragFlag(int state) {
        return (state & 0x10000) != 0;
    }

    public static boolean isFreqFlag(int state) {
        return (state & 0x100000) != 0;
    }

    public static boolean isGpuFlag(int state) {
        return (state & 2) != 0;
    }

    public static boolean isIoFlag(int state) {
        return (state & 0x10000000) != 0;
    }

    public static boolean isMemFlag(int state) {
        return (state & 0x10) != 0;
    }

    public static boolean isTempFlag(int state) {
        return (state & 0x100) != 0;
    }

    public static boolean isVmFlag(int state) {
        return (state & 0x1000) != 0;
    }
}
