/*
 * Tests the entry screen. A launcher intent should resolve to SettingsActivity, its preference
 * screen should hold six entries, the log-level list should write a system property and show the
 * chosen label, and each of five entries should start its own activity. Every test builds a fresh
 * activity and finds the preference fragment by its id.
 */
package com.meizu.brimetor.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import app.brimetor.SystemPropertiesHelper;

import com.meizu.brimetor.instant_current.InstantCurrentActivity;
import com.meizu.brimetor.memory.MemoryMonitorMainActivity;
import com.meizu.brimetor.switches.StrategySwitchesActivity;
import com.meizu.brimetor.tracedump.JackDetectActivity;
import com.meizu.brimetor.wukong.WukongMonitorActivity;
import com.ruiwei.brimetor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private PreferenceFragment open(SettingsActivity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.activity_settings_fragment);
    }

    @Test
    public void launcherOpensOnTheMainScreen() {
        // Setting the package limits resolution to this app's own launcher activities.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.ruiwei.brimetor");
        android.content.pm.ResolveInfo info = org.robolectric.RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(launch, 0);
        assertEquals(SettingsActivity.class.getName(), info.activityInfo.name);

        PreferenceScreen screen = open(Robolectric.buildActivity(SettingsActivity.class).setup().get()).getPreferenceScreen();
        // The fps switch is removed; the log level list and the five entries stay.
        assertEquals(6, screen.getPreferenceCount());
        assertNotNull(screen.findPreference("key_memory_monitor"));
        assertNotNull(screen.findPreference("key_instant_current"));
    }

    @Test
    public void choosingALogLevelWritesThePropertyAndShowsTheEntry() {
        PreferenceFragment fragment = open(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        ListPreference level = (ListPreference) fragment.findPreference("persist.sys.log_reject_level");
        // The listener is called directly with the raw value "100". The property is expected to
        // hold that value, while the summary is expected to show the matching entry label instead.
        level.getOnPreferenceChangeListener().onPreferenceChange(level, "100");
        assertEquals("100", SystemPropertiesHelper.get("persist.sys.log_reject_level"));
        assertEquals("Reject all logs", level.getSummary());
    }

    @Test
    public void aTapOnAnEntryStartsItsActivity() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = open(activity);
        // keys and targets are parallel arrays: a click on keys[i] must start targets[i].
        String[] keys = {"key_memory_monitor", "key_jack_detect", "key_wukong_monitor", "key_strategy_switches", "key_instant_current"};
        Class<?>[] targets = {MemoryMonitorMainActivity.class, JackDetectActivity.class, WukongMonitorActivity.class,
                StrategySwitchesActivity.class, InstantCurrentActivity.class};
        for (int i = 0; i < keys.length; i++) {
            fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), fragment.findPreference(keys[i]));
            // getNextStartedActivity removes the intent it returns, so each pass checks only the
            // start caused by its own click.
            assertEquals(targets[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
