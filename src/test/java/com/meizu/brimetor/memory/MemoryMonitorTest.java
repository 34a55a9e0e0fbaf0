/*
 * Robolectric tests of the memory monitor. They cover the main screen's switches starting
 * MonitorService with its overlay and disk logs; each picker type restarting the overlay with its
 * strategy; process picks capped at 15 with systemui chosen at the start; the top-package lookup
 * with no tasks; the ranking taking in new processes; a restarted package keeping its history; a
 * source asked for while the screen is off being shown once it comes on; and the grid screen's
 * popup. ProcessesShadow supplies processes, PSS and free memory, reset before each test. Two
 * static helpers, runOverlay and pickAndConfirm, are shared with HeapDumpTest. Results are read
 * back through the ProcessMemoryRecorder singleton.
 */
package com.meizu.brimetor.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.meizu.brimetor.memory.monitor.monitorcontroler.ProcessMemoryRecorder;
import com.meizu.brimetor.memory.monitor.monitorcontroler.MonitorActivity;
import com.meizu.brimetor.memory.monitor.monitorcontroler.MonitorFactory;
import com.meizu.brimetor.memory.monitor.monitorcontroler.MonitorLogWriter;
import com.meizu.brimetor.memory.monitor.monitorcontroler.MonitorService;
import com.meizu.brimetor.memory.monitor.monitorcontroler.ProcessUtils;
import com.meizu.brimetor.memory.monitor.monitorview.IndicatorButton;
import com.meizu.brimetor.memory.monitor.monitorview.MemoryMonitorSelectedActivity;
import com.ruiwei.brimetor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ProcessesShadow.class, ProcessesShadow.MemInfo.class})
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class MemoryMonitorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void processes() {
        // com.game is first and so becomes the top task's package; com.game:push shares that
        // package. Free memory is 1,000,000 kB and cached 500,000 kB.
        ProcessesShadow.set(new Object[]{"com.game", 11, 300_000}, new Object[]{"com.game:push", 12, 40_000},
                new Object[]{"com.mail", 21, 90_000}, new Object[]{"system", 1, 150_000});
        ProcessesShadow.setFreeMemory(1_000_000, 500_000);
    }

    private static void tap(PreferenceFragment fragment, String key) {
        SwitchPreference pref = (SwitchPreference) fragment.findPreference(key);
        // The checked state is flipped before the click is delivered, so the fragment's handler
        // sees the new state.
        pref.setChecked(!pref.isChecked());
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), pref);
    }

    /** Runs the started service and lets its overlay sample a few times. */
    static ServiceController<MonitorService> runOverlay(Intent started, int ticks) throws InterruptedException {
        // Fails early if the recorded start intent targets any other service.
        assertEquals(MonitorService.class.getName(), started.getComponent().getClassName());
        return runOverlay(Robolectric.buildService(MonitorService.class, started).create().startCommand(0, 1), ticks);
    }

    static ServiceController<MonitorService> runOverlay(ServiceController<MonitorService> service, int ticks) throws InterruptedException {
        // Each tick sleeps 100 ms of real time for sampling off the main thread, then moves the
        // clock 200 ms and runs due tasks; 5 ticks is 1 s of simulated time. The last extra sleep
        // and idle deliver results posted after the final tick.
        for (int i = 0; i < ticks; i++) {
            Thread.sleep(100);
            ShadowSystemClock.advanceBy(Duration.ofMillis(200));
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void theSwitchesRunTheOverlayOfTheTopActivityAndSaveToDisk() throws Exception {
        MemoryMonitorMainActivity activity = Robolectric.buildActivity(MemoryMonitorMainActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.activity_memory_monitor_fragment);
        ListPreference save = (ListPreference) fragment.findPreference("pref_save_to_disk_key");
        // The change listener is called directly with "true" so the overlay's samples are written
        // to disk.
        save.getOnPreferenceChangeListener().onPreferenceChange(save, "true");

        // With the monitor switch and then the top-activity switch on, the stored value is 1 and
        // the start intent carries show type 0.
        tap(fragment, "key_memory_monitor_switch");
        tap(fragment, "key_top_activity_switch");
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "key_top_activity_switch"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(0, started.getIntExtra("key_show_type", -1));
        ServiceController<MonitorService> service = runOverlay(started, 5);

        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        View overlay = null;
        // Every added window is scanned; the last one whose type is 2015 is the overlay.
        for (View view : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == 2015) {
                overlay = view;
            }
        }
        assertNotNull(overlay);
        if (System.getProperty("picture") != null) com.meizu.brimetor.Start.save(overlay, System.getProperty("picture"));
        // The top task's package is com.game, so both of its processes must be among the shown
        // samples.
        assertTrue(shownNames().containsAll(Arrays.asList("com.game", "com.game:push")));
        // Saving to disk must have written both the free-memory log and the com.game log.
        assertTrue(new File(MonitorLogWriter.LOG_DIR, "free_memory").length() > 0);
        assertTrue(new File(MonitorLogWriter.LOG_DIR, "com.game").length() > 0);

        Notification notice = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(MemoryMonitorMainActivity.class.getName(),
                shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

        // Turning the monitor switch off must stop MonitorService.
        tap(fragment, "key_memory_monitor_switch");
        assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
    }

    /** Opens the picker, ticks the rows at positions as a tap would, and confirms. */
    static <T extends android.app.Activity> T pickAndConfirm(Class<T> cls, Intent intent, int... positions) {
        // setup() makes the activity's list exist before the rows are picked.
        return pickAndConfirm(Robolectric.buildActivity(cls, intent).setup().get(), positions);
    }

    static <T extends android.app.Activity> T pickAndConfirm(T activity, int... positions) {
        // Each row is set to the opposite of the list's current checked state for that position
        // and then clicked. A position given twice is ticked and unticked, and with no positions
        // only the confirm runs.
        ListView list = activity.findViewById(R.id.list_view);
        for (int position : positions) {
            // The row as the list shows it once it has toggled the row's checked state.
            View row = list.getAdapter().getView(position, null, list);
            ((android.widget.Checkable) row).setChecked(!list.isItemChecked(position));
            list.performItemClick(row, position, position);
        }
        shadowOf(activity).clickMenuItem(R.id.action_confirm);
        return activity;
    }

    private static void pick(String type, int... positions) {
        // The monitor type passed in the intent tells MemoryMonitorSelectedActivity which strategy
        // its confirm starts.
        pickAndConfirm(MemoryMonitorSelectedActivity.class, new Intent().putExtra("activity_monitor_type", type), positions);
    }

    @Test
    public void eachPickerRestartsTheOverlayWithItsStrategy() {
        Settings.System.putInt(app.getContentResolver(), "key_memory_monitor_switch", 1);
        String[] types = {"key_rank_processes", "key_large_processes", "key_list_packages", "key_list_processes"};
        // Types 1 to 4 match types[type - 1]. Each confirm must start the service with that show
        // type, and MonitorFactory must build a source reporting the same type.
        for (int type = 1; type <= 4; type++) {
            pick(types[type - 1], 0);
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(type, started.getIntExtra("key_show_type", -1));
            assertEquals(type, MonitorFactory.createSource(type, app, started).getType());
        }
    }

    @Test
    public void aProcessPickReportsEachChosenNameOnceAndRefusesThe16th() {
        // Sixteen processes, pa to pp, with pids 100 to 115 and 1000 kB each.
        Object[][] many = new Object[16][];
        for (int i = 0; i < 16; i++) {
            many[i] = new Object[]{"p" + (char) ('a' + i), 100 + i, 1000};
        }
        ProcessesShadow.set(many);
        Settings.System.putInt(app.getContentResolver(), "key_memory_monitor_switch", 1);
        // All 16 positions are picked, but only 15 names reach the start intent.
        pick("key_list_processes", 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15);
        ArrayList<String> chosen = shadowOf(app).getNextStartedService().getStringArrayListExtra("key_list_processes");
        assertEquals(15, chosen.size());
        ShadowLog.clear();
        // After the log is cleared, picking position 0 again must leave exactly two IssueManager
        // log entries, each naming pa.
        pick("key_list_processes", 0);
        int reports = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IssueManager")) {
            reports++;
            assertTrue(item.msg.contains("pa"));
        }
        assertEquals(2, reports);
    }

    @Test
    public void aProcessPickStartsWithTheSystemUiChosen() {
        ProcessesShadow.set(new Object[]{"com.game", 11, 300_000}, new Object[]{"com.android.systemui", 31, 90_000});
        Settings.System.putInt(app.getContentResolver(), "key_memory_monitor_switch", 1);
        // Nothing is picked, yet the start intent must list exactly com.android.systemui.
        pick("key_list_processes");
        assertEquals(Arrays.asList("com.android.systemui"),
                shadowOf(app).getNextStartedService().getStringArrayListExtra("key_list_processes"));
    }

    @Test
    public void aTopActivityLookupWithNoTaskGivesNoPackage() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // With an empty task list, the lookup returns an empty string rather than failing.
        shadowOf(am).setTasks(new ArrayList<>());
        assertEquals("", ProcessUtils.getTopPackageName());
    }

    private static ArrayList<String> shownNames() {
        ArrayList<String> shown = new ArrayList<>();
        // Names come out in the recorder's sorted order.
        for (ProcessMemoryRecorder.ProcessStats stats : ProcessMemoryRecorder.getInstance().getSortedSamples()) {
            shown.add(stats.processName);
        }
        return shown;
    }

    @Test
    public void theRankingTakesInAProcessThatStartsWhileItRuns() throws Exception {
        // Show type 1 is the ranking overlay, which runs three ticks before com.new (pid 31,
        // 50,000 kB) appears.
        ServiceController<MonitorService> service = runOverlay(new Intent(app, MonitorService.class).putExtra("key_show_type", 1), 3);
        assertTrue(shownNames().contains("com.mail"));
        ProcessesShadow.set(new Object[]{"com.game", 11, 300_000}, new Object[]{"com.game:push", 12, 40_000},
                new Object[]{"com.mail", 21, 90_000}, new Object[]{"system", 1, 150_000}, new Object[]{"com.new", 31, 50_000});
        // The new process's memory leaves the free memory, and the ranked processes' total stays.
        ProcessesShadow.setFreeMemory(950_000, 500_000);
        runOverlay(service, 4);
        assertTrue(shownNames().contains("com.new"));
        service.destroy();
    }

    @Test
    public void aPackageStartedAgainKeepsItsHistory() throws Exception {
        Intent started = new Intent(app, MonitorService.class).putExtra("package_name", "com.game");
        ServiceController<MonitorService> service = runOverlay(started, 5);
        // The package_name extra monitors com.game; its history length after five ticks is
        // compared with the length after a second start command (id 2) and one more tick.
        int before = ProcessMemoryRecorder.getInstance().getSortedSamples().get(0).history.size();
        service.startCommand(0, 2);
        runOverlay(service, 1);
        assertTrue(ProcessMemoryRecorder.getInstance().getSortedSamples().get(0).history.size() > before);
        service.destroy();
    }

    @Test
    public void aSourceAskedForWhileTheScreenIsOffIsShownWhenItComesOn() throws Exception {
        PowerManager power = app.getSystemService(PowerManager.class);
        // The screen is off while the ranking is asked for. It is then turned on and
        // ACTION_SCREEN_ON is broadcast, and com.game must then be shown.
        shadowOf(power).setIsInteractive(false);
        ServiceController<MonitorService> service = runOverlay(new Intent(app, MonitorService.class).putExtra("key_show_type", 1), 2);
        shadowOf(power).setIsInteractive(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        runOverlay(service, 3);
        // On failure the message lists the names that were shown.
        assertTrue(shownNames().toString(), shownNames().contains("com.game"));
        service.destroy();
    }

    @Test
    public void theGridScreensPopupConfirmStartsTheOverlay() {
        MonitorActivity activity = Robolectric.buildActivity(MonitorActivity.class).setup().get();
        IndicatorButton rank = null;
        ArrayList<View> found = new ArrayList<>();
        // The rankings tile is found by its text, and the matched view's parent is the
        // IndicatorButton that takes the click.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.indicator_rankings), View.FIND_VIEWS_WITH_TEXT);
        rank = (IndicatorButton) found.get(0).getParent();
        rank.performClick();
        // Idling runs what the click posted, so the popup and its confirm button exist.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.button_confirm).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(1, started.getIntExtra("key_show_type", -1));
        // Confirming must start the ranking type (1) with 20 ranked processes and finish the
        // activity.
        assertEquals(20, started.getIntExtra("key_rank_processes", -1));
        assertTrue(activity.isFinishing());
    }
}
