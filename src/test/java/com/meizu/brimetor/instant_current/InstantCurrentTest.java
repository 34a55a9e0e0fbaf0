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
import android.view.View;
import android.view.WindowManager;

import com.meizu.brimetor.instant_current.monitor.InstantChart;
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
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class InstantCurrentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private PreferenceFragment open() {
        InstantCurrentActivity activity = Robolectric.buildActivity(InstantCurrentActivity.class).setup().get();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.activity_instant_current_fragment);
    }

    private static void tap(PreferenceFragment fragment) {
        SwitchPreference pref = (SwitchPreference) fragment.findPreference("key_instant_current_switch");
        pref.setChecked(!pref.isChecked());
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), pref);
    }

    @Test
    public void theSwitchRunsTheOverlayWhoseNotificationOpensTheScreen() throws Exception {
        PreferenceFragment fragment = open();
        tap(fragment);
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "key_instant_current_switch", 0));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(InstantMonitorService.class.getName(), started.getComponent().getClassName());
        ServiceController<InstantMonitorService> service = Robolectric.buildService(InstantMonitorService.class, started).create().startCommand(0, 1);

        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        boolean overlay = false;
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == 2015) {
                overlay = true;
                if (System.getProperty("picture") != null) com.meizu.brimetor.Start.save(view, System.getProperty("picture"));
            }
        }
        assertTrue(overlay);
        Notification notice = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(InstantCurrentActivity.class.getName(),
                shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(MonitorController.getInstance().isEnabled());

        tap(fragment);
        assertEquals(InstantMonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
    }

    @Test
    public void theRefreshTimeIsStoredAndReadBack() {
        PreferenceFragment fragment = open();
        ListPreference time = (ListPreference) fragment.findPreference("key_show_cale_time");
        assertEquals("1", time.getValue());
        time.getOnPreferenceChangeListener().onPreferenceChange(time, "5");
        assertEquals("5", MonitorController.readShowInterval(app));
        assertEquals("5 s", time.getSummary());
    }

    @Test
    public void failedReadsMakeNoPointsAndTheChartKeepsRefreshing() {
        // This host has no battery current file, so every read fails.
        InstantChart chart = new InstantChart(app);
        for (int i = 0; i < 110; i++) {
            chart.flush();
            chart.refreshData();
        }
        InstantDataCollector.SampleBatch batch = InstantDataCollector.getInstance().nextBatch();
        assertEquals(0, batch.values.size());
        assertEquals(0, batch.positions.size());
    }

    @SuppressWarnings("unchecked")
    private static void read(InstantDataCollector collector, long... microamps) throws Exception {
        Field samples = InstantDataCollector.class.getDeclaredField("samples");
        samples.setAccessible(true);
        ((ArrayList<Long>) samples.get(collector)).addAll(Arrays.asList(Arrays.stream(microamps).boxed().toArray(Long[]::new)));
    }

    @Test
    public void samplesBecomeAveragedPointsInMaInASlidingWindow() throws Exception {
        InstantDataCollector collector = InstantDataCollector.getInstance();
        collector.reset();
        read(collector, -450_000, -550_000);
        InstantDataCollector.SampleBatch batch = collector.nextBatch();
        assertEquals(Arrays.asList(500), batch.values);
        read(collector, -200_000);
        collector.nextBatch();
        read(collector, -800_000);
        collector.nextBatch();
        assertEquals(800, InstantDataCollector.maxCurrent);
        assertEquals(200, InstantDataCollector.minCurrent);
        assertEquals(500, InstantDataCollector.avgCurrent, 0.01);
        assertEquals(800, InstantDataCollector.lastCurrent);

        for (int i = 3; i < 150; i++) {
            read(collector, -1000L * i);
            collector.nextBatch();
        }
        // Once the window is full every new point lands at the last slot and the oldest drops.
        int size = batch.positions.size();
        Integer oldest = batch.values.get(0);
        read(collector, -150_000);
        collector.nextBatch();
        assertEquals(size, batch.positions.size());
        assertEquals(size, batch.values.size());
        assertEquals(Integer.valueOf(oldest + 1), batch.values.get(0));
        assertEquals(Integer.valueOf(150), batch.values.get(size - 1));
        assertEquals(Integer.valueOf(collector.getSampleLimit() - 1), batch.positions.get(size - 1));
    }
}
