/*
 * Tests the performance-log screen reached from the jank menu. Its settings are expected to write
 * system settings and a trace-command property. A capture started through PerformanceLogService is
 * expected to leave one timestamped folder holding systemInfo and a perfetto trace file. Because
 * the service works in the background, capture() polls with real sleeps and idles the main looper
 * between checks.
 */
package com.meizu.brimetor.performance_log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;

import app.brimetor.SystemPropertiesHelper;

import com.meizu.brimetor.PhoneState;
import com.meizu.brimetor.Start;
import com.meizu.brimetor.tracedump.JackDetectActivity;
import com.ruiwei.brimetor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PerformanceLogTest {
    private static final File TRACE = new File("/data/misc/perfetto-traces/perfetto_brimetor_manual");
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs both before and after each test, because the failure test leaves TRACE behind as a
     * folder.
     */
    @Before
    @After
    public void noTrace() {
        // delete removes a file or an empty folder, and mkdirs below creates an empty folder, so
        // this clears either form.
        TRACE.delete();
    }

    private Activity openFromJankScreen() {
        JackDetectActivity jank = Robolectric.buildActivity(JackDetectActivity.class).setup().get();
        Activity opened = Start.follow(jank, R.id.activity_jack_detect_fragment, "key_jack_manual_mode");
        assertEquals(PerformanceLogActivity.class, opened.getClass());
        return opened;
    }

    @Test
    public void theSettingsAreStoredAndThePropertyWritten() {
        Activity activity = openFromJankScreen();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.performace_log_contents_fragment);
        SwitchPreference capture = (SwitchPreference) fragment.findPreference("performance_log_switch");
        capture.setChecked(true);
        // The switch is set first and then passed to the tree-click handler, which is expected to
        // store 1.
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), capture);
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "mz_capture_performance_log", 0));

        ListPreference time = (ListPreference) fragment.findPreference("capture_systrace_time");
        assertEquals("8 s", time.getSummary());
        // The change listener is called directly with "5". The setting, the atrace command with
        // "-t 5" and the summary are then all expected to follow that value.
        time.getOnPreferenceChangeListener().onPreferenceChange(time, "5");
        assertEquals("5", Settings.System.getString(app.getContentResolver(), "mz_capture_systrace_time"));
        assertEquals("atrace -z -t 5 ", SystemPropertiesHelper.get("debug.trace.command"));
        assertEquals("5 s", time.getSummary());
    }

    private File capture() throws Exception {
        // Mounted storage and registered StatFs figures let any free-space check pass.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 100_000, 100_000, 100_000);
        openFromJankScreen();
        // A one-second capture time keeps the trace short.
        Settings.System.putString(app.getContentResolver(), "mz_capture_systrace_time", "1");
        // PhoneState answers the getprop command with this canned output, which systemInfo is
        // expected to contain under a separator line.
        PhoneState.put("getprop", "[ro.product.model]: [test phone]");
        Robolectric.buildService(PerformanceLogService.class, new Intent().putExtra("perf_ext", 1)).create().startCommand(0, 1);
        File logs = new File(app.getExternalFilesDir(null), "Performance/PerformanceLog");
        File info = null;
        // Polls up to 300 times 50 ms, about 15 s, until there is exactly one folder whose
        // systemInfo already contains the "cat /proc/stat" section. If that never happens, info
        // stays null and the next assertion fails with an exception.
        for (int i = 0; i < 300 && (info == null || !new String(Files.readAllBytes(info.toPath())).contains("cat /proc/stat")); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            File[] dirs = logs.listFiles();
            info = dirs != null && dirs.length == 1 ? new File(dirs[0], "systemInfo") : null;
            info = info != null && info.exists() ? info : null;
        }
        // The folder name is expected to be exactly 14 digits.
        assertTrue(info.getParentFile().getName().matches("\\d{14}"));
        String text = new String(Files.readAllBytes(info.toPath()));
        assertTrue(text.contains("==================================================\ngetprop\n[ro.product.model]: [test phone]"));
        assertTrue(text.contains("\ncat /proc/meminfo\nMemTotal:"));
        return new File(info.getParentFile(), "systrace_perfetto");
    }

    @Test
    public void aCaptureLeavesTheTraceAndTheSystemInfo() throws Exception {
        File trace = capture();
        // The trace file is filled later than systemInfo, so this waits up to another 5 s for it
        // to become non-empty.
        for (int i = 0; i < 100 && trace.length() == 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(new String(Files.readAllBytes(trace.toPath())).startsWith("perfetto trace: --detach=brimetor_perfetto"));
    }

    @Test
    public void aTraceTheRunnerCannotStartLeavesAnEmptyTrace() throws Exception {
        // A folder where perfetto is to write its trace makes the start fail.
        TRACE.mkdirs();
        File trace = capture();
        // An empty file is the expected end state, so there is no condition to poll for and a
        // fixed wait is used instead.
        Thread.sleep(2000);
        assertTrue(trace.exists());
        assertEquals(0, trace.length());
    }
}
