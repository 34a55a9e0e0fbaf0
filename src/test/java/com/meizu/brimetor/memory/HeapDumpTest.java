/*
 * Robolectric tests of heap dumps. They cover the manual dump screen, where an empty confirm only
 * closes the dialog and a later confirm dumps each chosen process; HeapDumpUtil.dumpHeap returning
 * promptly on every call; a dump left running while the screen is in the background; and
 * MemoryAutoDumpService dumping a chosen process over the threshold once and then stopping itself.
 * ProcessesShadow supplies the processes and their PSS, and the @Before method empties the dump
 * directory so file counts start at zero. Work off the main thread is awaited by polling with real
 * sleeps and main-looper idles.
 */
package com.meizu.brimetor.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;

import com.meizu.brimetor.memory.dump.HeapDumpUtil;
import com.meizu.brimetor.memory.processhprofdump.autodump.AutoDumpManager;
import com.meizu.brimetor.memory.processhprofdump.autodump.MemoryAutoDumpActivity;
import com.meizu.brimetor.memory.processhprofdump.autodump.MemoryAutoDumpProcessSelectActivity;
import com.meizu.brimetor.memory.processhprofdump.autodump.MemoryAutoDumpService;
import com.meizu.brimetor.memory.processhprofdump.manualdump.MemoryManualDumpActivity;
import com.ruiwei.brimetor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ProcessesShadow.class, ProcessesShadow.ActivityManagerNativeShadow.class})
public class HeapDumpTest {
    @Before
    public void processes() {
        // com.game is pid 11 with 300,000 kB and com.mail is pid 21 with 90,000 kB. listFiles
        // gives null when the directory does not exist yet, and the loop skips that case.
        ProcessesShadow.set(new Object[]{"com.game", 11, 300_000}, new Object[]{"com.mail", 21, 90_000});
        File[] old = new File(HeapDumpUtil.dumpDir).listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
    }

    private static String[] dumps() {
        // list() returns null for a missing directory, and this helper turns that into an empty
        // array.
        String[] names = new File(HeapDumpUtil.dumpDir).list();
        return names == null ? new String[0] : names;
    }

    private static <T extends Activity> T pickAndConfirm(Class<T> cls, int... positions) {
        // Reuses the MemoryMonitorTest picker with an empty intent.
        return MemoryMonitorTest.pickAndConfirm(cls, new Intent(), positions);
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms gives about 10 s of real time. On timeout it returns without
        // failing, so each caller asserts the condition afterwards.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void anEmptyConfirmClosesTheDialogAndTheNextConfirmDumpsEachChosenProcess() throws Exception {
        // No rows are picked, so the confirm must close the dialog and write no file while the
        // activity stays open for the next pick.
        MemoryManualDumpActivity activity = pickAndConfirm(MemoryManualDumpActivity.class);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, dumps().length);

        // Positions 0 and 1 are com.game and com.mail, so two files are expected. Sorting the
        // names makes their order fixed before the name prefixes are checked.
        MemoryMonitorTest.pickAndConfirm(activity, 0, 1);
        waitFor(() -> activity.isFinishing() && dumps().length == 2);
        assertTrue(activity.isFinishing());
        // The latest toast must show the dump directory.
        assertEquals(HeapDumpUtil.dumpDir, ShadowToast.getTextOfLatestToast());
        String[] files = dumps();
        java.util.Arrays.sort(files);
        assertEquals(2, files.length);
        assertTrue(files[0].startsWith("com.game_") && files[0].endsWith(".hprof"));
        assertTrue(files[1].startsWith("com.mail_"));
    }

    /** Robolectric's SystemClock.sleep only moves its clock on; this one also sleeps. */
    @org.robolectric.annotation.Implements(android.os.SystemClock.class)
    public static class SleepingClock extends org.robolectric.shadows.ShadowPausedSystemClock {
        /**
         * Sleeps in real time so other threads can run, then moves Robolectric's clock by the same
         * amount so time-based waits see it pass. The checked InterruptedException is wrapped
         * because the shadowed method declares none.
         */
        @org.robolectric.annotation.Implementation
        protected static void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        }
    }

    @Test
    @Config(shadows = SleepingClock.class)
    public void eachDumpWaitsForItsOwnCallbackOnly() {
        // Two dumps run back to back. Because SleepingClock makes sleeps real, the 4000 ms bound
        // catches a dump that keeps waiting after its file is written.
        for (String name : new String[]{"first", "second"}) {
            long start = System.currentTimeMillis();
            String target = HeapDumpUtil.dumpDir + name + ".hprof";
            // The @Before method only deletes files, so the directory is created here before
            // dumping into it.
            new File(HeapDumpUtil.dumpDir).mkdirs();
            assertTrue(HeapDumpUtil.dumpHeap(target, name));
            assertTrue(new File(target).length() > 0);
            assertTrue(System.currentTimeMillis() - start < 4000);
        }
    }

    @Test
    public void aDumpLeftForAnotherScreenEndsOnceWhenTheUserComesBack() throws Exception {
        org.robolectric.android.controller.ActivityController<MemoryManualDumpActivity> screen =
                Robolectric.buildActivity(MemoryManualDumpActivity.class).setup();
        // One process is picked, then the screen goes to the background while its dump runs, and
        // it comes back once the file exists.
        MemoryMonitorTest.pickAndConfirm(screen.get(), 0);
        screen.pause().stop();
        waitFor(() -> dumps().length == 1);
        screen.start().resume();
        waitFor(() -> screen.get().isFinishing());
        assertTrue(screen.get().isFinishing());
        // After the return, the activity must be finishing and no dialog it showed may still be on
        // screen.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    /** Turns the auto dump on from its screen for the processes at these positions, over 200 MB. */
    private static Intent startAutoDump(int... positions) {
        // The screen is built first so its fragment exists; processes are then picked in the
        // select screen, the threshold is set, and the switch is turned on through a click. The
        // intent the switch recorded is returned.
        Activity screen = Robolectric.buildActivity(MemoryAutoDumpActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.auto_dump_contents_fragment);
        pickAndConfirm(MemoryAutoDumpProcessSelectActivity.class, positions);
        AutoDumpManager.getInstance().setThreshold(200);
        SwitchPreference autoDump = (SwitchPreference) fragment.findPreference("key_memory_monitor_auto_dump_switch");
        autoDump.setChecked(true);
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), autoDump);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    private static int checks(String name) {
        // Each log line under the MemoryDumpService tag that starts with "<name>_heap" counts as
        // one check of that process.
        int checks = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MemoryDumpService")) {
            checks += item.msg.startsWith(name + "_heap") ? 1 : 0;
        }
        return checks;
    }

    @Test
    public void theAutoDumpDumpsAChosenProcessOverTheThresholdOnceAndStops() throws Exception {
        // com.game measures 300 MB, com.mail 90 MB; com.gone ends before the check.
        ProcessesShadow.set(new Object[]{"com.game", 11, 300_000}, new Object[]{"com.gone", 15, 10_000}, new Object[]{"com.mail", 21, 90_000});
        // Positions 0, 1 and 2 pick all three processes, so the start intent carries three names.
        // com.gone is then removed before the service runs.
        Intent started = startAutoDump(0, 1, 2);
        assertEquals(3, started.getStringArrayListExtra("key_list_processes").size());
        ProcessesShadow.set(new Object[]{"com.game", 11, 300_000}, new Object[]{"com.mail", 21, 90_000});
        // Only com.game, at 300,000 kB, exceeds the 200 threshold, so exactly one dump is
        // expected.
        ServiceController<MemoryAutoDumpService> service = Robolectric.buildService(MemoryAutoDumpService.class, started).create().startCommand(0, 1);
        // The copy lands from the runner's callback, which Robolectric's non-blocking sleep does not wait for.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf() && dumps().length == 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The system ends the service a little later: the next check's time passes first.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // Only the live looper of the thread named MemoryDumpService is run, so any check it has
        // scheduled after the 2 s jump executes before destroy.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("MemoryDumpService") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        service.destroy();
        // Exactly one check of com.game shows that nothing ran again after the service stopped
        // itself.
        assertEquals(1, checks("com.game"));
        String[] files = dumps();
        assertEquals(1, files.length);
        // 300,000 kB shows as 300MB in the file name, and the service also turns the stored switch
        // back to 0.
        assertTrue(files[0].matches("com\\.game-300MB-.*\\.hprof"));
        assertEquals(0, Settings.System.getInt(RuntimeEnvironment.getApplication().getContentResolver(), "key_memory_monitor_auto_dump_switch"));
    }

    @Test
    public void turningTheAutoDumpOnAgainBeforeTheServiceEndsChecksAgain() throws Exception {
        Intent started = startAutoDump(0);
        ServiceController<MemoryAutoDumpService> service = Robolectric.buildService(MemoryAutoDumpService.class, started).create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf() && dumps().length == 1);
        // A second start command (start id 2) arrives after the service stopped itself but before
        // it is destroyed, and it must trigger a second check.
        service.startCommand(0, 2);
        waitFor(() -> checks("com.game") == 2);
        assertEquals(2, checks("com.game"));
        service.destroy();
    }
}
