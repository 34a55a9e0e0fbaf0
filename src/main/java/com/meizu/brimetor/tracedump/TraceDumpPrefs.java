/*
 * Reads the trace dump settings from the default shared preferences; each getter has its own key
 * and default. TraceDumpFragment and TraceSettingActivity write these values. List values are
 * strings because ListPreference stores strings.
 */
package com.meizu.brimetor.tracedump;

import android.content.Context;
import android.preference.PreferenceManager;

public class TraceDumpPrefs {
    /**
     * This default is used only until a command is saved. Its tags come from SystraceCategories,
     * so the first call may trigger the category load.
     */
    public static String getAtraceStartCommand(Context context) {
        String defaultCommand = "atrace --async_start -b 2048 " + SystraceCategories.getSelectedTags();

        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("command_atrace_start", defaultCommand);
    }
    public static boolean isAutoModeOn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("key_auto_mode", false);
    }

    public static boolean isScreencapOn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("key_screencap", false);
    }

    /**
     * The default is TraceDumpManager.dumpEnabled as it stands at the time of the call, not a
     * fixed value.
     */
    public static boolean isStorageLow(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("isStorageLow", TraceDumpManager.dumpEnabled);
    }

    public static String getJackMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("key_jack_mode", "true");
    }

    public static String getJankThreshold(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("key_jank_threshold", "3");
    }

    public static String getPackageName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("key_package_name", "Foreground");
    }

    /**
     * This default and the one in getSystraceTagIndex both come from SystraceCategories: one is
     * the string form and the other the bit-mask form of the same default tag set.
     * TraceSettingActivity saves both together.
     */
    public static String getSystraceTags(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("systrace_tag", SystraceCategories.getSelectedTags());
    }

    public static long getSystraceTagIndex(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong("systrace_tag_index", SystraceCategories.getTagMask());
    }

    public static String getTraceBuffer(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("key_trace_buffer", "2048");
    }

    public static String getWinJankThreshold(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("key_win_jank_threshold", "3");
    }
}
