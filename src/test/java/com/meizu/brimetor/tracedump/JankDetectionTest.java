/*
 * Tests automatic jank detection. It covers the perfetto config being placed by the jank menu,
 * auto mode switching the accessibility service and trace on and off, stored package and tag
 * choices, counting of missed frames from SurfaceFlinger latency output, and a janky scroll
 * dumping its files into the package's ScrollJank folder. TraceDumpManager keeps a singleton and
 * static flags, so freshState resets them before each test. waitFor drives the main looper and the
 * fake clock while background work finishes.
 */
package com.meizu.brimetor.tracedump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ListView;

import app.brimetor.SystemPropertiesHelper;

import com.meizu.brimetor.PhoneState;
import com.meizu.brimetor.Start;
import com.meizu.brimetor.memory.ProcessesShadow;
import com.meizu.brimetor.settings.SettingsActivity;
import com.ruiwei.brimetor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class JankDetectionTest {
    /**
     * This component name is looked for in the secure setting that lists enabled accessibility
     * services.
     */
    private static final String SERVICE = "com.ruiwei.brimetor/com.meizu.brimetor.tracedump.AutoDetectService";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshState() throws Exception {
        // Nulling the singleton makes getInstance build a new manager for this test.
        Field instance = TraceDumpManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // These static flags would otherwise carry over from earlier tests.
        TraceDumpManager.traceStarted = TraceDumpManager.dumping = TraceDumpManager.starting = false;
        TraceDumpManager.returnPending = false;
        TraceDumpFragment.screencapEnabled = false;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 100_000, 100_000);
        // A single process, com.game with pid 11, matching the package used by the broadcasts and
        // frame data.
        ProcessesShadow.set(new Object[]{"com.game", 11, 1000});
        // Removes a trace left by an earlier test, so the existence check in the auto-mode test
        // proves this test's start.
        new File("/data/misc/perfetto-traces/perfetto_brimetor_auto").delete();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs up to 200 rounds of 50 ms, about 10 s of real time. Each round also advances the
        // fake clock by 50 ms and runs due main-looper tasks, so delayed posts can fire. On
        // timeout it returns quietly and the caller's assertions fail.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static PreferenceFragment fragment(Activity activity, int id) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(id);
    }

    /** Main screen, jank menu, then the auto-detect settings, as a user goes. */
    private PreferenceFragment openAutoDetectSettings() throws Exception {
        SettingsActivity main = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Activity jank = Start.follow(main, R.id.activity_settings_fragment, "key_jack_detect");
        Activity auto = Start.follow(jank, R.id.activity_jack_detect_fragment, "key_jack_auto_mode");
        return fragment(auto, R.id.tracedump_contents_fragment);
    }

    private void setAutoMode(PreferenceFragment settings, boolean on) {
        Preference auto = settings.findPreference("key_auto_mode");
        // The listener must return true, which accepts the change.
        assertTrue(auto.getOnPreferenceChangeListener().onPreferenceChange(auto, on));
    }

    @Test
    public void theJankMenuPutsThePerfettoConfigInPlace() throws Exception {
        File copy = new File("/data/misc/tool_logs/brimetor/perfetto.config");
        // Deleted first, so the file's presence proves that opening the menu wrote it.
        copy.delete();
        openAutoDetectSettings();
        String config = new String(Files.readAllBytes(copy.toPath()));
        assertTrue(config.contains("linux.ftrace"));
    }

    @Test
    public void autoModeEnablesTheDetectorAndTheTraceAndOffUndoesBoth() throws Exception {
        // After auto mode is switched off, this file is expected to be filled with trace output
        // starting with "perfetto trace:".
        File cleared = new File(TraceDumpManager.baseDir, "Performance/TraceDump/tmp.atrace");
        cleared.delete();
        PreferenceFragment settings = openAutoDetectSettings();
        setAutoMode(settings, true);
        assertTrue(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).contains(SERVICE));
        waitFor(() -> TraceDumpManager.traceStarted);
        assertTrue(new File("/data/misc/perfetto-traces/perfetto_brimetor_auto").exists());

        setAutoMode(settings, false);
        assertFalse(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).contains(SERVICE));
        waitFor(() -> cleared.length() > 0);
        assertTrue(new String(Files.readAllBytes(cleared.toPath())).startsWith("perfetto trace:"));
    }

    @Test
    public void aPackageChoiceIsStoredAndReportedOnce() throws Exception {
        openAutoDetectSettings();
        // The screen is opened twice before the log is cleared, yet exactly one IssueManager entry
        // is expected for one change.
        PreferenceFragment settings = openAutoDetectSettings();
        Preference packageName = settings.findPreference("key_package_name");
        org.robolectric.shadows.ShadowLog.clear();
        assertTrue(packageName.getOnPreferenceChangeListener().onPreferenceChange(packageName, "Foreground"));
        assertEquals("Foreground", PreferenceManager.getDefaultSharedPreferences(app).getString("key_package_name", ""));
        assertEquals(1, org.robolectric.shadows.ShadowLog.getLogsForTag("IssueManager").size());
    }

    @Test
    public void thePickerOpensFromTheSettingsAndStoresTheTickedTags() throws Exception {
        Intent intent = openAutoDetectSettings().findPreference("key_trace_setting").getIntent();
        org.robolectric.android.controller.ActivityController<TraceSettingActivity> controller =
                Robolectric.buildActivity(TraceSettingActivity.class, intent).setup();
        TraceSettingActivity picker = controller.get();
        ListView list = picker.findViewById(R.id.listview);
        // Bit i of the mask says whether row i is ticked. The shift below uses 1L so that rows at
        // 32 and above, such as thermal, get their own bits.
        long mask = SystraceCategories.getTagMask();
        java.util.List<String> tags = SystraceCategories.getCategoryTags();
        // thermal sits past the 32nd place.
        java.util.List<Integer> chosen = java.util.Arrays.asList(tags.indexOf("sched"), tags.indexOf("freq"), tags.indexOf("thermal"));
        assertTrue(chosen.get(2) >= 32);
        for (int i = 0; i < list.getCount(); i++) {
            boolean ticked = (mask & (1L << i)) != 0;
            // Only rows whose state differs are clicked, leaving exactly sched, freq and thermal
            // ticked.
            if (ticked != chosen.contains(i)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // Pausing the picker is expected to store the ticked tags and the atrace start command
        // built from them.
        controller.pause();
        assertEquals("sched freq thermal", PreferenceManager.getDefaultSharedPreferences(app).getString("systrace_tag", ""));
        assertEquals("atrace --async_start -b 2048 sched freq thermal",
                PreferenceManager.getDefaultSharedPreferences(app).getString("command_atrace_start", ""));
        // Opened again, the picker ticks the same rows.
        ListView again = Robolectric.buildActivity(TraceSettingActivity.class, intent).setup().get().findViewById(R.id.listview);
        for (int i = 0; i < again.getCount(); i++) {
            // Each reopened row's checkbox must match the chosen set, and the tag is used as the
            // failure message.
            android.widget.CheckBox box = again.getAdapter().getView(i, null, again).findViewById(R.id.systrace_check);
            assertEquals(tags.get(i), chosen.contains(i), box.isChecked());
        }
    }

    @Test
    public void aScrollJankWhoseFolderCannotBeMadeKeepsTheTraceRunning() throws Exception {
        // Blocking the folder with a plain file should make the dump fail to create it, while the
        // trace is expected to keep running.
        startAutoModeBeforeAJankyScroll();
        // A plain file where the package's folder goes.
        scrollJankDir().delete();
        assertTrue(scrollJankDir().createNewFile());
        File cleared = new File(TraceDumpManager.baseDir, "Performance/TraceDump/tmp.atrace");
        cleared.delete();

        Robolectric.buildService(AutoDetectService.class).create().get().onAccessibilityEvent(scroll());
        // Waits for the stopped trace to be written out and a trace to be running again.
        waitFor(() -> cleared.length() > 0 && TraceDumpManager.traceStarted);
        // Removes the blocking file, so later tests can create the folder.
        scrollJankDir().delete();
        assertTrue(TraceDumpManager.traceStarted);
        assertTrue(new File("/data/misc/perfetto-traces/brimetor_perfetto_auto.session").exists());
    }

    /**
     * Timestamp in ns of the frame before the gap.
     */
    private static final long F2 = 9_982_000_000L;

    /** SurfaceFlinger's frame times for the top activity, with one gap of gapMs, and its frame stats. */
    private static void frames(long gapMs) throws Exception {
        // With gapMs 60, f3 = 9_982_000_000 + 60_000_000 = 10_042_000_000.
        long f3 = F2 + gapMs * 1_000_000L;
        PhoneState.put("dumpsys SurfaceFlinger --list", "com.other/Other#0\ncom.game/Main#0\n");
        // The first line is a period of 16666666 ns, then one row per frame with three
        // tab-separated columns. The middle column holds 9.950 s, 9.966 s, F2, f3 and f3 plus 16
        // ms, so only the step from F2 to f3 has the chosen gap.
        PhoneState.put("dumpsys SurfaceFlinger --latency com.game/Main#0", "16666666\n"
                + "0\t9950000000\t0\n0\t9966000000\t0\n0\t" + F2 + "\t0\n0\t" + f3 + "\t0\n0\t" + (f3 + 16_000_000L) + "\t0\n");
        // One framestats row with IntendedVsync F2 plus 8 ms and FrameCompleted f3 plus 8 ms. A
        // jank is expected to copy this row into Main.csv.
        PhoneState.put("dumpsys gfxinfo com.game framestats", "Applications Graphics Acceleration Info:\n"
                + "\tcom.game/Main/android.view.ViewRootImpl@1 (visibility=0)\n---PROFILEDATA---\n"
                + "Flags,IntendedVsync,Vsync,OldestInputEvent,NewestInputEvent,HandleInputStart,AnimationStart,PerformTraversalsStart,DrawStart,SyncQueued,SyncStart,IssueDrawCommandsStart,SwapBuffers,FrameCompleted,\n"
                + "0," + (F2 + 8_000_000L) + ",0,0,9900000000,0,0,0,0,0,0,0,0," + (f3 + 8_000_000L) + ",\n---PROFILEDATA---\n");
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (java.io.IOException e) {
            // A missing or unreadable file reads as empty, so waitFor can poll before the file
            // exists.
            return "";
        }
    }

    private static File scrollJankDir() {
        return new File(TraceDumpManager.baseDir, "Performance/TraceDump/ScrollJank/com_game");
    }

    private static AccessibilityEvent scroll() {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_SCROLLED);
        event.setEventTime(10_000);
        return event;
    }

    @Test
    public void onlyGapsOfMissedFramesCountAsJank() throws Exception {
        TraceDumpManager.getInstance();
        AutoDetectService detector = Robolectric.buildService(AutoDetectService.class).create().get();
        File csv = new File(scrollJankDir(), "Main.csv");
        csv.delete();
        frames(16);
        // Both fields are set before the call because collectFrameJank is expected to read them.
        // With gaps of 16 ms the count is 0 and no csv is written.
        detector.lastFrameTime = 9_900_000_000L;
        detector.scrollWindowStart = 9_800_000_000L;
        assertEquals(0, detector.collectFrameJank());
        assertFalse(csv.exists());

        frames(60);
        // lastFrameTime is set again before the second call, while scrollWindowStart keeps its
        // earlier value.
        detector.lastFrameTime = 9_900_000_000L;
        // 60 ms between two frames is ceil(60 / 17) - 1 = 3 missed frames.
        assertEquals(3, detector.collectFrameJank());
        assertTrue(new String(Files.readAllBytes(csv.toPath())).contains("0," + (F2 + 8_000_000L) + ",0,0,9900000000"));
    }

    /** Auto mode on from the start broadcast, frames with a 60 ms gap, and no earlier scroll jank files. */
    private void startAutoModeBeforeAJankyScroll() throws Exception {
        // Setting the package limits the broadcast to this app's receivers. The extras name the
        // package to watch and ask for screenshots.
        app.sendBroadcast(new Intent("flyme.intent.action.START_TRACEDUMP_AUTO").setPackage(app.getPackageName())
                .putExtra("packagename", "com.game").putExtra("enableScreenCap", true));
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> TraceDumpManager.traceStarted);
        frames(60);
        // Earlier files are removed, so the count of four below checks only this scroll.
        File[] old = scrollJankDir().listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
    }

    @Test
    public void aJankyScrollAfterTheStartBroadcastDumpsTheScrollJankFilesWithItsScreenshot() throws Exception {
        SystemPropertiesHelper.set("debug.brimetor.screencap", "true");
        // The info header below is expected to show this stored threshold as WinJackThreshold=5.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_win_jank_threshold", "5").commit();
        startAutoModeBeforeAJankyScroll();

        Robolectric.buildService(AutoDetectService.class).create().get().onAccessibilityEvent(scroll());
        // Waits until all four files exist and the dump has finished.
        waitFor(() -> {
            String[] names = scrollJankDir().list();
            return names != null && names.length == 4 && !TraceDumpManager.dumping;
        });
        String[] names = scrollJankDir().list();
        // After sorting the positions are fixed. "Main.csv" comes before "Main_" because '.' sorts
        // before '_', and "systemInfo_" comes before "systrace_perfetto_" because 'e' sorts before
        // 'r'.
        java.util.Arrays.sort(names);
        assertEquals(4, names.length);
        assertEquals("Main.csv", names[0]);
        assertTrue(names[1].matches("Main_.*\\.png"));
        assertTrue(names[2].startsWith("systemInfo_"));
        assertTrue(names[3].startsWith("systrace_perfetto_"));
        waitFor(() -> new File(scrollJankDir(), names[3]).length() > 0);
        assertTrue(new String(Files.readAllBytes(new File(scrollJankDir(), names[3]).toPath())).startsWith("perfetto trace:"));
        File infoFile = new File(scrollJankDir(), names[2]);
        // The "ps -AT" section is treated as the point where systemInfo is written far enough to
        // check.
        waitFor(() -> read(infoFile).contains("\nps -AT\n"));
        String info = read(infoFile);
        // JackThreshold=3 is not set by this test. Only the window threshold comes from the stored
        // preference.
        assertTrue(info.startsWith("==================================================\nJackThreshold=3\nWinJackThreshold=5\nJackContinuousMode=true\n"));
        assertTrue(info.contains("\ncat /proc/meminfo\nMemTotal:"));
    }

    @Test
    public void theBroadcastsTurnAutoModeOnAndOffAndLowStorageRefusesADump() throws Exception {
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        app.sendBroadcast(new Intent("flyme.intent.action.START_TRACEDUMP_AUTO").setPackage(app.getPackageName())
                .putExtra("packagename", "com.game").putExtra("enableScreenCap", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("key_auto_mode", false));
        assertEquals("com.game", prefs.getString("key_package_name", ""));
        assertTrue(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).contains(SERVICE));

        app.sendBroadcast(new Intent("flyme.intent.action.STOP_TRACEDUMP_AUTO").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("key_auto_mode", true));
        assertFalse(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).contains(SERVICE));

        // After the low-storage broadcast, a dump request is expected to show the low-storage
        // toast and leave dumping false.
        app.sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        TraceDumpManager.getInstance().dumpTrace(app, 2);
        assertEquals("Fail : Available storage is low!", ShadowToast.getTextOfLatestToast());
        assertFalse(TraceDumpManager.dumping);
    }
}
