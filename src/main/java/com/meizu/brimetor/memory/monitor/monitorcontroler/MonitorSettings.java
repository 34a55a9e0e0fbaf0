/*
 * Reads the monitor's user preferences through SettingsPreferences. String resources from the
 * application context supply both the defaults and the recognised option values. Every value is
 * stored as a string and converted on each call, so nothing is cached here.
 */
package com.meizu.brimetor.memory.monitor.monitorcontroler;

import android.util.Pair;

import com.meizu.brimetor.settings.ApplicationImpl;
import com.ruiwei.brimetor.R;

import java.util.ArrayList;

public class MonitorSettings {
    public static float getAlpha() {
        String defaultValue = getStringRes(R.string.pref_alpha_default);
        String valueString = SettingsPreferences.getInstance().getString("pref_alpha_key", defaultValue);
        // Float.valueOf throws NumberFormatException if the stored value is not a number.
        return Float.valueOf(valueString);
    }

    /**
     * Maps the stored choice to 0 (all), 1 (dalvik) or 2 (native), and any unrecognised string
     * falls back to 0. ProcessStats.update reads this on every sample to decide which parts make
     * up totalValue.
     */
    public static int getShowContentMode() {
        String defaultValue = getStringRes(R.string.pref_show_content_default);
        String strValue = SettingsPreferences.getInstance().getString("pref_show_content_key", defaultValue);
        if (getStringRes(R.string.pref_show_content_all).equals(strValue)) {
            return 0;
        } else if (getStringRes(R.string.pref_show_content_dalvik).equals(strValue)) {
            return 1;
        } else if (getStringRes(R.string.pref_show_content_native).equals(strValue)) {
            return 2;
        } else {
            return 0;
        }
    }

    public static boolean isSaveToDisk() {
        String defaultValue = "false";
        String valueString = SettingsPreferences.getInstance().getString("pref_save_to_disk_key", defaultValue);
        // Only the exact string "true" turns saving on; anything else, including "TRUE", counts as
        // off.
        return valueString.equals("true");
    }

    public static String getStringRes(int resource) {
        return ApplicationImpl.getAppContext().getString(resource);
    }

    /**
     * Builds a new list on each call, holding six pairs of key and localized label in a fixed
     * order.
     */
    public static ArrayList<Pair<String, String>> getIndicatorItems() {
        ArrayList<Pair<String, String>> sections = new ArrayList<Pair<String, String>>();
        sections.add(new Pair<String, String>("key_top_activity", getStringRes(R.string.indicator_top)));
        sections.add(new Pair<String, String>("key_rank_processes", getStringRes(R.string.indicator_rankings)));
        sections.add(new Pair<String, String>("key_large_processes", getStringRes(R.string.indicator_size)));
        sections.add(new Pair<String, String>("key_list_packages", getStringRes(R.string.indicator_packages)));
        sections.add(new Pair<String, String>("key_list_processes", getStringRes(R.string.indicator_processes)));
        sections.add(new Pair<String, String>("key_about", getStringRes(R.string.indicator_setting)));
        return sections;
    }
}
