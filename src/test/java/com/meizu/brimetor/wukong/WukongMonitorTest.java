/*
 * Robolectric tests that drive the monitor's settings page as a user would and then check what the
 * started service shows. Each test opens WukongMonitorActivity from the main settings screen and
 * flips switch or list preferences in its fragment. It then drains the start and stop requests
 * queued by the shadow application and replays the last start into a MonitorService controller.
 * The overlay is found among the shadow window manager's views, and its rows are picked by class
 * and read through DrawnText or their visibility. The last test puts Registry in place of the
 * ServiceManager shadow to dump the binder fetched as "snowden".
 */
package com.meizu.brimetor.wukong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.meizu.brimetor.DrawnText;
import com.meizu.brimetor.Start;
import com.meizu.brimetor.settings.SettingsActivity;
import com.meizu.brimetor.wukong.monitor.CpuTracker;
import com.meizu.brimetor.wukong.monitor.CpuView;
import com.meizu.brimetor.wukong.monitor.GpuBusyView;
import com.meizu.brimetor.wukong.monitor.GpuFreqView;
import com.meizu.brimetor.wukong.monitor.MemFragView;
import com.meizu.brimetor.wukong.monitor.MemView;
import com.meizu.brimetor.wukong.monitor.TempView;
import com.ruiwei.brimetor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WukongMonitorTest {
    /**
     * The application whose shadow queues service starts and stops; lastStart and stopped pop from
     * those queues, so each call sees only requests made since the previous drain.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs SettingsActivity through setup and follows its "key_wukong_monitor" entry; the test
     * fails here if the activity reached is not WukongMonitorActivity.
     */
    private Activity openFromMainScreen() {
        SettingsActivity main = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Activity opened = Start.follow(main, R.id.activity_settings_fragment, "key_wukong_monitor");
        assertEquals(WukongMonitorActivity.class, opened.getClass());
        return opened;
    }

    /**
     * The cast fails if the fragment in activity_wukong_monitor_fragment is not a framework
     * PreferenceFragment.
     */
    private static PreferenceFragment settings(Activity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.activity_wukong_monitor_fragment);
    }

    /**
     * Sets the new checked state before calling onPreferenceTreeClick, the order a framework click
     * takes, so the fragment's handler reads the flipped value; a missing key or one that is not a
     * SwitchPreference throws.
     */
    private static void tap(PreferenceFragment fragment, String key) {
        SwitchPreference pref = (SwitchPreference) fragment.findPreference(key);
        pref.setChecked(!pref.isChecked());
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), pref);
    }

    /**
     * Pops every queued start and keeps only the last, so several starts from one action become
     * one delivery; at least one start must be queued. With no running service it creates one and
     * delivers with start id 1, otherwise it redelivers to the same instance with start id 2, as a
     * second startService would.
     */
    private ServiceController<MonitorService> lastStart(ServiceController<MonitorService> running) {
        Intent started = null;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            started = next;
        }
        assertEquals(MonitorService.class.getName(), started.getComponent().getClassName());
        return running == null ? Robolectric.buildService(MonitorService.class, started).create().startCommand(0, 1)
                : running.withIntent(started).startCommand(0, 2);
    }

    /**
     * Calling it only to discard earlier stops lets the next call see the stops of one action
     * alone.
     */
    private java.util.List<String> stopped() {
        java.util.List<String> stopped = new java.util.ArrayList<>();
        for (Intent next; (next = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped.add(next.getComponent().getClassName());
        }
        return stopped;
    }

    /**
     * The first view of window type 2015 is taken as the overlay; the cast assumes a ViewGroup
     * whose direct children are the rows.
     */
    private ViewGroup overlay() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == 2015) {
                return (ViewGroup) view;
            }
        }
        throw new AssertionError("no overlay");
    }

    /**
     * Looks the overlay up again on every call and returns its first direct child of the class;
     * nested views are not searched.
     */
    private <T extends View> T row(Class<T> cls) {
        ViewGroup rows = overlay();
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (cls.isInstance(rows.getChildAt(i))) {
                return cls.cast(rows.getChildAt(i));
            }
        }
        throw new AssertionError("no row " + cls);
    }

    @Test
    public void theMasterSwitchRunsTheOverlayAndEachRowSwitchHidesOrShowsItsRow() throws Exception {
        PreferenceFragment fragment = settings(openFromMainScreen());
        tap(fragment, "key_wukong_monitor_switch");
        ServiceController<MonitorService> service = lastStart(null);
        // Turning the monitor on must also stop the memory package's MonitorService, which shares
        // the simple name.
        assertTrue(stopped().contains(com.meizu.brimetor.memory.monitor.monitorcontroler.MonitorService.class.getName()));
        // The foreground notification's tap intent must lead back to the monitor page.
        Notification notice = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(WukongMonitorActivity.class.getName(),
                shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
        // Each row reads its files on its own thread: here the stand-in for the phone's /sys.
        String freq = "", gpu = "", temp = "", frag = "";
        // Polls up to 100 rounds 20 ms apart, about 2 s, re-reading all four rows until each shows
        // a finished reading; the strings start empty, so at least one round runs, and on a
        // timeout the exact checks below fail with the last texts.
        for (int i = 0; i < 100 && !(freq.contains("1.61") && gpu.contains("%") && temp.contains("41.5") && frag.contains(":")); i++) {
            Thread.sleep(20);
            freq = DrawnText.of(row(GpuFreqView.class));
            gpu = DrawnText.of(row(GpuBusyView.class));
            temp = DrawnText.of(row(TempView.class));
            frag = DrawnText.of(row(MemFragView.class));
        }
        // GPU in MHz, then cores 0 to 3 in GHz; core 3 is offline.
        assertEquals("GPU | C0 | C1 | C2 | C3 \n345|1.02|0.58|1.61|----\n", freq);
        assertEquals("GpuBusy: 37.00%\n", gpu);
        // Temperatures in degrees; fragmentation as the mean of the zone's 11 orders.
        assertTrue(temp, temp.startsWith("TEMP: CPU 41.5 PCB 35.2  LOAD: "));
        assertEquals("MemFrag (41.34%) Normal:41.34% \n", frag);

        // Each flip of the mem switch queues a start that is redelivered to the running service;
        // the row stays in the overlay while GONE, so row() still finds it.
        assertEquals(View.VISIBLE, row(MemView.class).getVisibility());
        tap(fragment, "key_wukong_monitor_mem_switch");
        lastStart(service);
        assertEquals(View.GONE, row(MemView.class).getVisibility());
        tap(fragment, "key_wukong_monitor_mem_switch");
        lastStart(service);
        assertEquals(View.VISIBLE, row(MemView.class).getVisibility());

        // Discards earlier stops, so the check below sees only those caused by turning the master
        // switch off: exactly one, MonitorService itself.
        stopped();
        tap(fragment, "key_wukong_monitor_switch");
        assertEquals(java.util.Collections.singletonList(MonitorService.class.getName()), stopped());
        // Robolectric only records a stop request, so the controller runs the service's destroy
        // step.
        service.destroy();
    }

    @Test
    public void theIntervalAndModeReachTheService() {
        PreferenceFragment fragment = settings(openFromMainScreen());
        tap(fragment, "key_wukong_monitor_switch");
        ListPreference interval = (ListPreference) fragment.findPreference("key_wukong_monitor_interval");
        // The listeners are called directly, as the framework does before storing a chosen value;
        // the summaries checked next come only from these calls.
        interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "5");
        ListPreference mode = (ListPreference) fragment.findPreference("key_wukong_monitor_mode");
        mode.getOnPreferenceChangeListener().onPreferenceChange(mode, "2");
        assertEquals("5 s", interval.getSummary());
        assertEquals("Threads", mode.getSummary());
        // The service is created only now, from the last start queued by the steps above; a 5 s
        // interval must become a 5000 ms refresh on the memory row and mode "2" must put the CPU
        // row's tracker in detail mode.
        ServiceController<MonitorService> service = lastStart(null);
        assertEquals(5000, row(MemView.class).refreshInterval);
        assertTrue(((CpuTracker) row(CpuView.class).source).isDetailMode());
        service.destroy();
    }

    @Test
    public void theHelpPageLoads() throws Exception {
        Activity activity = openFromMainScreen();
        PreferenceFragment fragment = settings(activity);
        // Robolectric only queues the activity intent of this click, so the help activity is built
        // from that intent by hand.
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), fragment.findPreference("key_wukong_monitor_help"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        WukongMonitorHelpActivity help = Robolectric.buildActivity(WukongMonitorHelpActivity.class, started).setup().get();
        WebView page = help.findViewById(R.id.webview);
        assertEquals("file:///android_asset/help.html", shadowOf(page).getLastLoadedUrl());
        // Reads the packaged asset itself, with the default charset, to check its text and not
        // just that the page was requested.
        String text = new String(app.getAssets().open("help.html").readAllBytes());
        // The units and keys that the memory, frequency and fragmentation rows show.
        assertTrue(text.contains("/proc/meminfo, in MB") && text.contains("CPU core in GHz") && text.contains("each memory zone"));
    }

    /** The host's service registry, which Robolectric leaves out: what is added can be had again. */
    @org.robolectric.annotation.Implements(className = "android.os.ServiceManager", isInAndroidSdk = false)
    public static class Registry extends org.robolectric.shadows.ShadowServiceManager {
        /**
         * Static because the shadowed methods are static; a later add under the same name replaces
         * the earlier binder.
         */
        private static final java.util.Map<String, IBinder> added = new java.util.HashMap<>();

        @org.robolectric.annotation.Implementation
        protected static void addService(String name, IBinder service) {
            added.put(name, service);
        }

        @org.robolectric.annotation.Implementation
        protected static IBinder getService(String name) {
            // containsKey, not a null check, so a name added with a null binder gives null instead
            // of falling back to Robolectric's lookup, which serves only names never added here.
            return added.containsKey(name) ? added.get(name) : org.robolectric.shadows.ShadowServiceManager.getService(name);
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = Registry.class)
    public void aDumpOfTheSnowdenServicePrintsEachModule() throws Exception {
        // ServiceManager is hidden from the SDK, so getService is reached by reflection; with
        // Registry in place it returns the binder added under "snowden", if any.
        Method getService = Class.forName("android.os.ServiceManager").getMethod("getService", String.class);
        IBinder snowden = (IBinder) getService.invoke(null, "snowden");
        File out = File.createTempFile("snowden", ".txt");
        try (java.io.FileOutputStream stream = new java.io.FileOutputStream(out)) {
            snowden.dump(stream.getFD(), new String[0]);
        }
        String text = new String(Files.readAllBytes(out.toPath()));
        assertTrue(text, text.startsWith("=============== snowden service start ===============\n"));
        assertTrue(text.endsWith("=============== snowden service stop ================\n"));
        for (String module : new String[]{"\nVM{", "\nMEM{", "\nTEMP{", "\nFREQ{"}) {
            assertTrue(module, text.contains(module));
        }
        // split drops the empty string after the final newline, so 9 counts both banners and seven
        // lines between them, four of which open a module.
        assertEquals(9, text.split("\n").length);
    }
}
