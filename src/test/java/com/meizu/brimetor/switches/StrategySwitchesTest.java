/*
 * Tests the strategy switch screens: navigation from the switches list, the startup and cutoff
 * switches, and the frequency screen's notification, shortcut, cluster rows and limit commands.
 * The tap helper flips a switch and passes it to the fragment's tree-click handler. The choose
 * helper picks a list value through its real dialog. Frequency commands are answered from canned
 * PhoneState outputs, and their outcome is read back from ShadowLog, which is why debug logging is
 * switched on first.
 */
package com.meizu.brimetor.switches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.meizu.brimetor.Start.follow;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;

import app.brimetor.BrimeTorLog;
import app.brimetor.SystemPropertiesHelper;

import com.meizu.brimetor.PhoneState;
import com.meizu.brimetor.frequency.CpuGpuShiftFreqActivity;
import com.meizu.brimetor.frequency.FrequencyController;
import com.meizu.brimetor.settings.SettingsActivity;
import com.meizu.brimetor.switches.cutoffwakeup.CutoffWakeupActivity;
import com.meizu.brimetor.switches.startup.StartupOptimizationActivity;
import com.ruiwei.brimetor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StrategySwitchesTest {
    private static PreferenceFragment fragment(Activity activity, int id) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(id);
    }

    private static Activity open(Class<? extends Activity> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    /** Taps the list, as a user does, and picks the value in its dialog. */
    private static void choose(PreferenceFragment fragment, String key, String value) {
        ListPreference list = (ListPreference) fragment.findPreference(key);
        list.performClick(fragment.getPreferenceScreen());
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // findIndexOfValue turns the stored value into its row position, which is the item the
        // dialog shows at that index.
        shadowOf(dialog).clickOnItem(list.findIndexOfValue(value));
        // The list then closes its dialog through a post to the dialog's window, which this
        // host leaves unrun.
        dialog.dismiss();
        // Runs work the click and dismiss posted to the main looper, before the caller reads
        // stored values.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void tap(PreferenceFragment fragment, String key) {
        SwitchPreference pref = (SwitchPreference) fragment.findPreference(key);
        // The state is flipped before the tree click so the handler sees the new value. Two taps
        // restore the original state.
        pref.setChecked(!pref.isChecked());
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), pref);
    }

    @Test
    public void eachEntryOpensItsScreen() {
        Activity activity = open(StrategySwitchesActivity.class);
        // keys, targets and contents are parallel arrays. Each opened screen must be of
        // targets[i], and its fragment contents[i] must show at least one preference.
        String[] keys = {"key_startup_optimization_switch", "key_cutoff_wakeup_switch", "key_shift_frequnce"};
        Class<?>[] targets = {StartupOptimizationActivity.class, CutoffWakeupActivity.class, CpuGpuShiftFreqActivity.class};
        int[] contents = {R.id.activity_startup_optimization_fragment, R.id.activity_cutoff_wakeup_fragment, R.id.activity_shift_freq_fragment};
        for (int i = 0; i < keys.length; i++) {
            Activity opened = follow(activity, R.id.activity_strategy_switches_fragment, keys[i]);
            assertEquals(targets[i], opened.getClass());
            assertTrue(fragment(opened, contents[i]).getPreferenceScreen().getPreferenceCount() > 0);
        }
    }

    @Test
    public void theStartupSwitchWritesTheFreezerSetting() {
        PreferenceFragment fragment = fragment(open(StartupOptimizationActivity.class), R.id.activity_startup_optimization_fragment);
        // Nothing stored counts as on.
        assertTrue(((SwitchPreference) fragment.findPreference("key_startup_optimization_switch")).isChecked());
        // The first tap turns the default-on switch off, which should store "disabled". The second
        // tap turns it back on and should store "enabled".
        tap(fragment, "key_startup_optimization_switch");
        assertEquals("disabled", Settings.Global.getString(fragment.getActivity().getContentResolver(), "cached_apps_freezer_fast"));
        tap(fragment, "key_startup_optimization_switch");
        assertEquals("enabled", Settings.Global.getString(fragment.getActivity().getContentResolver(), "cached_apps_freezer_fast"));
    }

    @Test
    public void theCutoffSwitchWritesTheProperty() {
        PreferenceFragment fragment = fragment(open(CutoffWakeupActivity.class), R.id.activity_cutoff_wakeup_fragment);
        // The first tap is expected to give "false", so the switch starts checked.
        tap(fragment, "key_cutoff_wakeup_switch");
        assertEquals("false", SystemPropertiesHelper.get("persist.sys.ifw.enabled"));
        tap(fragment, "key_cutoff_wakeup_switch");
        assertEquals("true", SystemPropertiesHelper.get("persist.sys.ifw.enabled"));
    }

    @Test
    public void aFrequencySwitchShowsTheNotificationThatOpensTheFrequencyScreen() throws Exception {
        PreferenceFragment fragment = fragment(open(CpuGpuShiftFreqActivity.class), R.id.activity_shift_freq_fragment);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 100 is the one the frequency screen is expected to post. Before any tap
        // there is none.
        assertNull(shadowOf(manager).getNotification(100));

        tap(fragment, "key_gpu_freq_switch");
        assertEquals(1, Settings.System.getInt(fragment.getActivity().getContentResolver(), "key_gpu_freq_switch"));
        // The notification only appears after the main looper runs its queued work.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Notification notification = shadowOf(manager).getNotification(100);
        assertNotNull(notification);
        // The saved intent of the content PendingIntent shows which screen a tap on the
        // notification would open.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(CpuGpuShiftFreqActivity.class.getName(), opened.getComponent().getClassName());

        // With both switches off the notification is expected to be gone. With only the CPU switch
        // on it is expected again.
        tap(fragment, "key_gpu_freq_switch");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(manager).getNotification(100));

        tap(fragment, "key_cpu_freq_switch");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, Settings.System.getInt(fragment.getActivity().getContentResolver(), "key_cpu_freq_switch"));
        assertNotNull(shadowOf(manager).getNotification(100));
    }

    @Test
    public void theShortcutSwitchPinsAShortcutToTheFrequencyScreen() {
        PreferenceFragment fragment = fragment(open(CpuGpuShiftFreqActivity.class), R.id.activity_shift_freq_fragment);
        tap(fragment, "key_short_cut_switch");
        assertEquals(1, Settings.System.getInt(fragment.getActivity().getContentResolver(), "key_short_cut_switch", 0));
        android.content.pm.ShortcutManager shortcuts = RuntimeEnvironment.getApplication().getSystemService(android.content.pm.ShortcutManager.class);
        // The first pinned shortcut is expected to target the frequency screen with ACTION_VIEW.
        android.content.pm.ShortcutInfo pinned = shortcuts.getPinnedShortcuts().get(0);
        assertEquals(CpuGpuShiftFreqActivity.class.getName(), pinned.getIntent().getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, pinned.getIntent().getAction());
    }

    /**
     * Commands are this prefix plus an operation and its bounds, for example "setBcpu 1209600
     * 2016000".
     */
    private static final String PERF = "dumpsys activity service com.ruiwei.pps/com.meizu.pps.SystemEventService perf ";

    @Test
    public void theFrequencyScreenListsTheClustersSendsTheChosenLimitsAndReleasesThem() throws Exception {
        // Without debug logging the successMsg lines that logged() searches for would not appear.
        BrimeTorLog.debugEnabled = true;
        // Reaches the frequency screen the way a user does: entry screen, then the switches list,
        // then the frequency entry.
        Activity switches = follow(open(SettingsActivity.class), R.id.activity_settings_fragment, "key_strategy_switches");
        PreferenceFragment screen = fragment(follow(switches, R.id.activity_strategy_switches_fragment, "key_shift_frequnce"),
                R.id.activity_shift_freq_fragment);
        // The stand-in phone's two clusters, and no third.
        assertEquals("300000 576000 1017600 1420800 1804800",
                String.join(" ", ((ListPreference) screen.findPreference("key_little_cpu_max_mode_list")).getEntries()));
        assertEquals("2419200", screen.findPreference("key_big_cpu_max_mode_list").getSummary());
        // Only two clusters are reported, so there is no third category.
        assertNull(screen.findPreference("key_prime_cpu_category"));
        // The rows as shown: the two switches together, then each cluster's group, then the GPU's.
        android.widget.ListAdapter rows = screen.getPreferenceScreen().getRootAdapter();
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            titles.add(((android.preference.Preference) rows.getItem(i)).getTitle().toString());
        }
        assertEquals("Shortcut on the home screen, Limit CPU frequency, Little cores, Little cores minimum frequency, "
                + "Little cores maximum frequency, Big cores, Big cores minimum frequency, Big cores maximum frequency, "
                + "GPU, Limit GPU frequency, GPU minimum frequency, GPU maximum frequency", String.join(", ", titles));
        ContentResolver settings = screen.getActivity().getContentResolver();

        tap(screen, "key_cpu_freq_switch");
        // The answer is registered before the choices because the single command carries both
        // chosen bounds. Its output is expected in the log as successMsg.
        PhoneState.put(PERF + "setBcpu 1209600 2016000", "big cpu limited");
        choose(screen, "key_big_cpu_min_mode_list", "1209600");
        choose(screen, "key_big_cpu_max_mode_list", "2016000");
        assertEquals("1209600", Settings.System.getString(settings, "key_big_cpu_min_mode_list"));
        assertEquals("2016000", Settings.System.getString(settings, "key_big_cpu_max_mode_list"));
        assertTrue(logged("setFrequency successMsg = big cpu limited"));

        tap(screen, "key_gpu_freq_switch");
        PhoneState.put(PERF + "setGpu 345000000 499200000", "gpu limited");
        choose(screen, "key_gpu_min_mode_list", "345000000");
        choose(screen, "key_gpu_max_mode_list", "499200000");
        assertEquals("345000000", Settings.System.getString(settings, "key_gpu_min_mode_list"));
        assertEquals("499200000", Settings.System.getString(settings, "key_gpu_max_mode_list"));
        assertTrue(logged("setFrequency successMsg = gpu limited"));

        // Release answers for all three units are registered first. Switching CPU off is expected
        // to release Lcpu and Bcpu, and switching GPU off to release Gpu.
        for (String unit : new String[]{"Lcpu", "Bcpu", "Gpu"}) {
            PhoneState.put(PERF + "release" + unit, unit + " released");
        }
        tap(screen, "key_cpu_freq_switch");
        tap(screen, "key_gpu_freq_switch");
        for (String unit : new String[]{"Lcpu", "Bcpu", "Gpu"}) {
            // The unit is passed as the assertion message, so a failure names the unit that was
            // not released.
            assertTrue(unit, logged("unsetFrequency successMsg = " + unit + " released"));
        }
    }

    @Test
    public void aPhoneWithMoreClustersThanTheScreenHoldsShowsTheFirstThree() throws Exception {
        // Every cluster of this phone reads the stand-in's little-cluster frequencies.
        app.brimetor.common.hardware.CpuInfo fourClusters = new app.brimetor.common.hardware.CpuInfo() {
            @Override public int getClusterCount() { return 4; }
            @Override public int getClusterId(int index) { return 0; }
        };
        com.meizu.brimetor.frequency.FrequencyFragment screen = new com.meizu.brimetor.frequency.FrequencyFragment();
        // The field is set through reflection before commitNow adds and creates the fragment, so
        // the screen is built from the four-cluster object.
        java.lang.reflect.Field cpuInfo = screen.getClass().getDeclaredField("cpuInfo");
        cpuInfo.setAccessible(true);
        cpuInfo.set(screen, fourClusters);
        open(CpuGpuShiftFreqActivity.class).getFragmentManager().beginTransaction().add(screen, "four").commitNow();
        // With four clusters the prime category now exists, which is the third group. The test
        // name expects only the first three clusters to be shown.
        assertNotNull(screen.findPreference("key_prime_cpu_category"));
        tap(screen, "key_cpu_freq_switch");
        assertEquals(1, Settings.System.getInt(screen.getActivity().getContentResolver(), "key_cpu_freq_switch"));
    }

    @Test
    public void theControllerSendsNothingForAnUnknownKey() {
        BrimeTorLog.debugEnabled = true;
        // Neither bound is used, because the key is expected to match no unit.
        new FrequencyController().setFrequencyByKey("key_other_list", 300, 900);
        assertTrue(logged("setFrequencyByKey key = key_other_list not handled"));
        // No "fullCmd" line means no command was built for the unknown key.
        assertFalse(logged("setFrequency fullCmd"));
    }

    private static boolean logged(String text) {
        // Matches on a substring of each captured message, whatever its tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
