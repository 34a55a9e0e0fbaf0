/*
 * Robolectric tests of the instant-current feature: the settings switch starts
 * InstantMonitorService, whose overlay charts the battery current and whose notification opens the
 * settings screen; a landscape overlay lays its parts out side by side; the refresh-interval
 * preference is stored and read back; and InstantDataCollector turns readings into points in a
 * sliding window. Helpers open the activity's preference fragment, flip the switch as a tap would,
 * and search a view tree for a view of a given class. The tests share the MonitorController and
 * InstantDataCollector singletons. The overlay only fills once the clock is advanced and the main
 * looper idled.
 */
package com.meizu.brimetor.instant_current;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.meizu.brimetor.DrawnText;
import com.meizu.brimetor.instant_current.monitor.InstantChart;
import com.meizu.brimetor.instant_current.monitor.InstantContentView;
import com.meizu.brimetor.instant_current.monitor.InstantDataCollector;
import com.meizu.brimetor.instant_current.monitor.InstantMonitorService;
import com.meizu.brimetor.instant_current.monitor.MonitorController;
import com.ruiwei.brimetor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import e.a.a_2;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class InstantCurrentTest {
    /**
     * The Robolectric application: its content resolver holds the Settings.System values and its
     * shadow records which services were started and stopped.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private PreferenceFragment open() {
        // setup() runs the activity through create, start and resume, so the fragment is attached
        // before it is looked up by its container id.
        InstantCurrentActivity activity = Robolectric.buildActivity(InstantCurrentActivity.class).setup().get();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.activity_instant_current_fragment);
    }

    private static void tap(PreferenceFragment fragment) {
        // The checked state is flipped before the click is delivered, as a real tap does, so the
        // fragment's handler sees the new state.
        SwitchPreference pref = (SwitchPreference) fragment.findPreference("key_instant_current_switch");
        pref.setChecked(!pref.isChecked());
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), pref);
    }

    /**
     * Depth-first search: the view itself wins if it matches, then each child subtree in child
     * order. It returns null when nothing matches, and for a leaf that is not a ViewGroup the loop
     * never runs.
     */
    private static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void theSwitchRunsTheOverlayThatChartsTheBatteryCurrentAndWhoseNotificationOpensTheScreen() throws Exception {
        PreferenceFragment fragment = open();
        tap(fragment);
        // The switch is persisted as 1; the default of 0 makes a missing entry read as off.
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "key_instant_current_switch", 0));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(InstantMonitorService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the startService call, so the recorded intent is used to create
        // the service and deliver one start command (flags 0, start id 1).
        ServiceController<InstantMonitorService> service = Robolectric.buildService(InstantMonitorService.class, started).create().startCommand(0, 1);

        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        View overlay = null;
        // Every window the service added is scanned. The last one whose type is 2015 is taken as
        // the overlay.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == 2015) {
                overlay = view;
            }
        }
        // A tick every 200 ms reads current_now; every fifth shows the readings.
        List<e.a.g.d_2> series = find(overlay, a_2.LineChartView.class).getData().series();
        // Each round sleeps 20 ms of real time so work off the main thread can finish, moves the
        // clock 200 ms (one tick), and runs what is due on the main looper. It stops at the first
        // nonzero current, or after 100 rounds, which is 20 s of simulated time.
        for (int i = 0; i < 100 && (series.isEmpty() || series.get(0).points().get(0)[1] == 0); i++) {
            Thread.sleep(20);
            ShadowSystemClock.advanceBy(Duration.ofMillis(200));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // When the "picture" system property is set, the overlay is also saved to the path it
        // names.
        if (System.getProperty("picture") != null) com.meizu.brimetor.Start.save(overlay, System.getProperty("picture"));
        // The stand-in's current_now, -452000 microamps, is 452 mA.
        assertEquals(452, series.get(0).points().get(0)[1], 0);
        assertTrue(DrawnText.of(find(overlay, InstantContentView.class)).contains("Current : 452mA"));
        // The foreground notification's content intent must point back at InstantCurrentActivity.
        Notification notice = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(InstantCurrentActivity.class.getName(),
                shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(MonitorController.getInstance().isEnabled());

        // A second tap turns the switch off, which must stop the service; destroy() then finishes
        // its lifecycle by hand.
        tap(fragment);
        assertEquals(InstantMonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "land")
    public void anOverlayStartedInLandscapeSetsTheChartBesideTheText() {
        // Only create() runs, with no start command, so the overlay window is already added during
        // creation; the first added view is the overlay root.
        ServiceController<InstantMonitorService> service = Robolectric.buildService(InstantMonitorService.class).create();
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        ViewGroup overlay = (ViewGroup) ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().get(0);
        assertEquals(android.widget.LinearLayout.HORIZONTAL, ((android.widget.LinearLayout) overlay.getChildAt(0)).getOrientation());
        service.destroy();
    }

    @Test
    public void theRefreshTimeIsStoredAndReadBack() {
        PreferenceFragment fragment = open();
        // The preference starts at "1". The change listener is called directly, which must store
        // "5" where MonitorController reads it and set the summary to "5 s".
        ListPreference time = (ListPreference) fragment.findPreference("key_show_cale_time");
        assertEquals("1", time.getValue());
        time.getOnPreferenceChangeListener().onPreferenceChange(time, "5");
        assertEquals("5", MonitorController.readShowInterval(app));
        assertEquals("5 s", time.getSummary());
    }

    @Test
    public void ticksWithoutAReadingMakeNoPointsAndTheChartKeepsRefreshing() {
        // refreshData runs 110 times without any collect(), so the collector must hand out a batch
        // with no values and no positions.
        InstantChart chart = new InstantChart(app);
        for (int i = 0; i < 110; i++) {
            chart.refreshData();
        }
        InstantDataCollector.SampleBatch batch = InstantDataCollector.getInstance().nextBatch();
        assertEquals(0, batch.values.size());
        assertEquals(0, batch.positions.size());
    }

    @Test
    public void readingsBecomeAveragedPointsInMaInASlidingWindow() {
        InstantDataCollector collector = InstantDataCollector.getInstance();
        // The collector is a singleton shared across tests, so it is reset before counting.
        collector.reset();
        // Two collects before the first batch yield a single point, 452.
        collector.collect();
        collector.collect();
        InstantDataCollector.SampleBatch batch = collector.nextBatch();
        assertEquals(Arrays.asList(452), batch.values);
        // A further 109 rounds of collect and nextBatch fill the window; since every reading is
        // 452, the static max, min and average all end up at 452.
        for (int i = 1; i < 110; i++) {
            collector.collect();
            collector.nextBatch();
        }
        assertEquals(452, InstantDataCollector.maxCurrent);
        assertEquals(452, InstantDataCollector.minCurrent);
        assertEquals(452, InstantDataCollector.avgCurrent, 0.01);
        // Once the window is full every new point lands at the last slot and the oldest drops.
        int size = batch.positions.size();
        assertEquals(collector.getSampleLimit(), size);
        collector.collect();
        collector.nextBatch();
        // Equal HashSet and list sizes mean no position repeats; with the first position 0 and the
        // last sampleLimit - 1, the window spans 0 to sampleLimit - 1.
        assertEquals(size, new java.util.HashSet<>(batch.positions).size());
        assertEquals(size, batch.positions.size());
        assertEquals(size, batch.values.size());
        assertEquals(Integer.valueOf(0), batch.positions.get(0));
        assertEquals(Integer.valueOf(collector.getSampleLimit() - 1), batch.positions.get(size - 1));
    }
}
