/*
 * Keeps one background trace session running and saves it when a jank is reported. The session is
 * a detached perfetto session when CommonUtil.isROrLater holds, and an asynchronous atrace session
 * otherwise. On a window or scroll jank the session is stopped into a per-jank folder along with
 * an optional screenshot and a text dump of system commands, and tracing then starts again.
 * Helpers read SurfaceFlinger frame latencies and gfxinfo framestats for the top activity to count
 * missed frames, and toggle an accessibility service entry and window animator frame info.
 * Short-lived threads coordinate only through static flags (starting, traceStarted, startFailed,
 * dumping) and through pendingCount, which counts DumpStateRunner commands still waiting for their
 * listener.
 */
package com.meizu.brimetor.tracedump;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArraySet;
import android.util.Log;
import android.widget.Toast;

import app.brimetor.BufferFileUtil;
import app.brimetor.CommonUtil;
import app.brimetor.SystemPropertiesHelper;
import app.brimetor.common.util.dumpstate.DumpStateListener;
import app.brimetor.common.util.dumpstate.DumpStateRunner;
import app.fileio.FileCopyHelper;
import com.meizu.brimetor.performance_log.PerfLogFileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Captures traces (perfetto or atrace), screenshots and system information when a jank is detected.
 */
public final class TraceDumpManager {

    // init root path
    public static final String baseDir = Environment.getExternalStorageDirectory() + "/Android/data/com.meizu.brimetor/files/";
    /**
     * Initialized from the debug.tracedump.log system property when the class loads; every Log.d
     * call in this class is gated on it.
     */
    public static boolean debugEnabled = SystemPropertiesHelper.getBoolean("debug.tracedump.log", false);
    /**
     * Built by dumpTrace for the current jank and read later by its dump thread, so they hold
     * whatever the most recent dumpTrace call wrote.
     */
    public static String screencapCommand, atraceStopCommand;
    /**
     * starting is true while a start thread runs, and dump and discard threads poll it every 100
     * ms. traceStarted means a session is believed to be recording and is cleared when a dump
     * claims it. startFailed holds the outcome of the last start. dumping stays true from a dump's
     * claim until its thread finishes. returnPending gates sendReturnBroadcast.
     */
    public static boolean screencapEnabled, traceStarted, starting, atraceStopping, startFailed, dumping, returnPending;
    public static boolean dumpEnabled;
    /**
     * Written by countJankFrames for each parsed framestats row: 1 once any row has an input event
     * later than the caller's start time, -1 before that.
     */
    public static int jankState;
    /**
     * packageName and activityName describe the top activity and are written by
     * readFrameLatencies. findSurfaceName, countJankFrames and the scroll-jank paths in dumpTrace
     * read them, so readFrameLatencies must have run before those are used.
     */
    public static String packageName;
    public static String activityName;
    /**
     * Surface chosen by the last findSurfaceName call, or its ERROR marker.
     */
    public static String surfaceName;

    private static TraceDumpManager instance;
    /**
     * Looper-backed handler of the TraceDump thread; this class only creates it and hands it out
     * through getHandler.
     */
    private Handler handler;
    /**
     * Counts DumpStateRunner commands that runCommand accepted and whose listener has not yet
     * reported onFinished or onError. waitForPendingDumps polls it and forces it back to zero.
     */
    private static int pendingCount = 0;
    /**
     * Run in order by dumpSystemInfo; filled by the constructor, which getInstance runs once.
     */
    private static List<String> commandList = new ArrayList<>();
    /**
     * traceFile is the destination given to endPerfettoCapture by the latest dump or discard;
     * outputFile is the system info file of the current dumpSystemInfo call.
     */
    private File traceFile, outputFile;
    /**
     * Set by dumpTrace on the caller's thread and read afterwards on the dump thread.
     */
    String timestamp, screenshotDir;
    /**
     * Held across dumps for sendReturnBroadcast: one folder from a window jank and one from a
     * scroll jank.
     */
    String windowPath,scrollPath;

    // init default command
    private static final String[] defaultCommands = {
            "dumpsys meminfo",
            "dumpsys SurfaceFlinger",
            "dumpsys cpuinfo",
            "cat /proc/meminfo",
            "cat /proc/zoneinfo",
            "cat /proc/pagetypeinfo",
            "cat /proc/buddyinfo",
            "cat /proc/stat",
            "dumpsys activity",
            "dumpsys window",
            "dumpsys procstats",
            "dumpsys diskstats",
            "getprop"
    };

    /**
     * Private, so instances come only from getInstance.
     */
    private TraceDumpManager() {
        startHandlerThread();
        Collections.addAll(commandList, defaultCommands);
        // The per-thread ps listing takes different flags depending on the isOreoOrLater check.
        commandList.add(CommonUtil.isOreoOrLater() ? "ps -AT" : "ps -t");
    }

    private void startHandlerThread() {
        // Display priority lets work posted to this handler be scheduled ahead of normal
        // background threads.
        HandlerThread ht = new HandlerThread("TraceDump", android.os.Process.THREAD_PRIORITY_DISPLAY);
        ht.start();
        handler = new Handler(ht.getLooper());
    }

    /**
     * Discards the perfetto session on a new thread. It waits for any start in progress, then
     * stops the session into a throwaway tmp.atrace file without restarting it. Callers can join
     * the returned thread to learn when the discard is done.
     */
    private Thread clearTrace() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls in 100 ms steps so the stop is not issued while a start command is still
                // in flight.
                while (starting) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                String resultFolder = getPerfDirectory("Performance/TraceDump");
                // With no storage space or no folder, it returns without discarding and leaves
                // atraceStopping as it was.
                if (resultFolder == null) return;

                traceFile = PerfLogFileUtils.createLogFile(new File(resultFolder), "tmp.atrace");
                Log.i("TraceDump", "run: clear " + traceFile.toString());
                // isClear is true, so the listener does not restart perfetto. This call blocks
                // until the callbacks arrive or waitForPendingDumps gives up.
                endPerfettoCapture(traceFile, true);
                atraceStopping = false;
            }
        });
        thread.start();
        return thread;
    }

    /**
     * Pairs a window-jank folder with a scroll-jank folder and broadcasts both once each is known.
     * Example: with returnPending set, a mode 1 dump passing A stores windowPath=A and returns. A
     * later mode 2 dump passing B stores scrollPath=B, so the RETURN intent carries both, and
     * returnPending and both paths are then cleared. A second mode 1 dump before any mode 2 keeps
     * A, because only an empty slot is filled.
     */
    private void sendReturnBroadcast(final Context context, final String dir, int mode) {
        // With no pending request nothing is stored, so folders from earlier dumps are not carried
        // into the next request.
        if (!returnPending) return;
        switch (mode) {
            case 1:
                if (windowPath == null) windowPath = dir;
                break;
            case 2:
                if (scrollPath == null) scrollPath = dir;
                break;
            // Any other mode discards both stored folders, so the pairing starts over.
            default:
                windowPath = null;
                scrollPath = null;
                break;
        }
        // Only one side is known so far: keep it and wait for the other mode.
        if (windowPath == null || scrollPath == null) return;
        Intent startBroadcast = new Intent();
        startBroadcast.putExtra("windowpath", windowPath);
        startBroadcast.putExtra("scrollpath", scrollPath);
        startBroadcast.setAction("android.tracedump.action.RETURN");
        context.sendBroadcast(startBroadcast);
        returnPending = false;
        windowPath = null;
        scrollPath = null;
        Log.d("TraceDump", "return To AlphaTravel success!");
    }
    /**
     * Blocks the calling thread for up to about ten seconds (ten 1-second sleeps) until every
     * accepted DumpStateRunner command has called back. If some have not, it calls
     * DumpStateRunner.release once for each missing callback. Example: pendingCount still 1 after
     * ten checks gives one release and a count of 0.
     */
    public static void waitForPendingDumps() {
        int count = 10;
        while (pendingCount != 0 && count > 0) {
            count--;
            SystemClock.sleep(1000L);
            Log.i("TraceDump", "get  File waiting for bugReport callback! " + count);
        }

        if (pendingCount != 0) {
            // One release per outstanding command, matching the release each listener makes when
            // it fires.
            for (int i = 0; i < pendingCount; i++) {
                DumpStateRunner.release();
            }
        }
        // Reset in every case, whether the loop saw zero or ran out of checks.
        pendingCount = 0;
    }

    /**
     * Discard path used when CommonUtil.isROrLater is false. On a new thread, after any start in
     * progress finishes, it runs atrace --async_start and then --async_stop with -z into
     * tmp.atrace in the TraceDump folder, waiting for each process. The returned thread can be
     * joined to learn when the discard ends.
     */
    private Thread stopAtraceAsync(final Context context) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                while (starting) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                String resultFolder = getPerfDirectory("Performance/TraceDump");
                if (resultFolder == null) return;

                // The output file is fixed, so each discard writes to the same tmp.atrace path.
                String commandAtraceStop = "atrace --async_stop -z -o " + resultFolder + "/tmp.atrace";
                try {
                    // Commands run without a shell, and waiting for the start process keeps the
                    // stop from overlapping it.
                    Process startProcess = Runtime.getRuntime().exec("atrace --async_start");
                    startProcess.waitFor();
                    startProcess.destroy();

                    Process stopProcess = Runtime.getRuntime().exec(commandAtraceStop);
                    stopProcess.waitFor();
                    stopProcess.destroy();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Throwable throwable) {
                    // Any other failure is printed, and the thread still goes on to clear
                    // atraceStopping.
                    throwable.printStackTrace();
                }

                atraceStopping = false;
            }
        });
        thread.start();
        return thread;
    }

    /**
     * Used when a dump is abandoned: clears dumping, discards the current trace and starts a new
     * one once the discard has ended, so that the discard cannot stop the new trace.
     */
    private void stopTracing(final Context context) {
        // Cleared at once, before the background discard has finished.
        dumping = false;
        final Thread discard;
        // The isROrLater check picks the perfetto or atrace discard; both return their already
        // running thread.
        if (CommonUtil.isROrLater()) {
            discard = clearTrace();
        } else {
            discard = stopAtraceAsync(context);
        }
        // Joining on another thread keeps the caller from blocking on the discard. If the join is
        // interrupted, the new trace still starts.
        new Thread(new Runnable() {
            public void run() {
                try {
                    discard.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                getInstance().startTrace(context);
            }
        }).start();

        if (debugEnabled) Log.d("TraceDump", "atraceStopFailed, give up this");
    }

    /**
     * Synchronized lazy creation, so concurrent first calls build only one instance and one
     * handler thread.
     */
    public static synchronized TraceDumpManager getInstance() {
        if (instance == null) instance = new TraceDumpManager();
        return instance;
    }

    /**
     * Appends a separator and the jank threshold, window jank threshold and continuous-mode
     * preferences to the named file, creating the file when absent. dumpTrace calls it with the
     * same name it then gives dumpSystemInfo, so these lines come before the command output in one
     * file.
     */
    private void writeThresholdHeader(final Context context, final String xmlPath, String name) {

        // An existing file is returned too, so repeated calls append rather than replace. A null
        // result means nothing is written.
        File outFile = createOutputFile(xmlPath, name);

        if (outFile != null) {

            try {
                FileWriter xmlWriter = new FileWriter(outFile, true);
                xmlWriter.write("==================================================\n");

                xmlWriter.write("JackThreshold=" + TraceDumpPrefs.getJankThreshold(context));
                xmlWriter.write("\n");
                xmlWriter.write("WinJackThreshold=" + TraceDumpPrefs.getWinJankThreshold(context));
                xmlWriter.write("\n");
                xmlWriter.write("JackContinuousMode=" + TraceDumpPrefs.getJackMode(context));
                xmlWriter.write("\n");
                xmlWriter.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds or removes one component in the secure enabled-accessibility-services setting, a
     * colon-separated list of flattened component names, and writes the list back. Writing secure
     * settings needs the WRITE_SECURE_SETTINGS permission. Example: a setting of two other
     * services with enabled false writes those same two back, in the order the set iterates.
     */
    public void setAccessibilityServiceState(Context context, boolean enabled) {

        ComponentName autoDetectService = ComponentName.unflattenFromString("com.ruiwei.brimetor/com.meizu.brimetor.tracedump.AutoDetectService");

        // A set, so duplicate entries in the setting collapse to one and their order is not kept.
        Set<ComponentName> enabledServices = new HashSet();
        TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');

        String settingValue = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

        if (settingValue != null) {
            colonSplitter.setString(settingValue);
            while (colonSplitter.hasNext()) {
                String componentNameString = colonSplitter.next();
                ComponentName enabledService = ComponentName.unflattenFromString(componentNameString);
                // Entries that do not parse as component names are dropped and are not written
                // back.
                if (enabledService != null) {
                    enabledServices.add(enabledService);
                }
            }
        } else if (!enabled) return;
        else {
            // Placeholder only; the check below replaces it, since the empty set cannot be
            // modified.
            enabledServices = Collections.emptySet();
        }

        // Swaps in a mutable set whenever the set is empty, which covers both the placeholder and
        // a setting with no valid entries.
        if (enabledServices.isEmpty()) enabledServices = new ArraySet(1);

        if (enabled)
            enabledServices.add(autoDetectService);
        else
            enabledServices.remove(autoDetectService);

        StringBuilder enabledServicesBuilder = new StringBuilder();
        for (ComponentName enabledService : enabledServices)
            enabledServicesBuilder.append(enabledService.flattenToString()).append(':');

        int length = enabledServicesBuilder.length();
        // Drops the trailing colon; an empty set writes an empty string.
        if (length > 0) enabledServicesBuilder.deleteCharAt(length - 1);

        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, enabledServicesBuilder.toString());

        if (debugEnabled) Log.d("TraceDump", "setTracedumpAccessibilityState:" + enabled);
    }

    /**
     * Turns on window animator frame info, enables the service entry and starts the background
     * trace. stopAutoDetectService undoes these steps.
     */
    public void startAutoDetectService(Context context) {
        if (debugEnabled) Log.d("TraceDump", "startAutoDetectService");

        enableWindowAnimatorDetect();

        getInstance().setAccessibilityServiceState(context, true);
        getInstance().startTrace(context);
    }

    /**
     * Launches the detached perfetto session again through DumpStateRunner. Its listener sets
     * startFailed and traceStarted as startTrace's does, but this method neither sets starting nor
     * uses a new thread. endPerfettoCapture calls it from its onFinished listener after a dump.
     */
    public void restartPerfetto(){
        if(DumpStateRunner.runCommand(new String[]{
                "sh perfetto --detach=brimetor_perfetto_auto -o /data/misc/perfetto-traces/perfetto_brimetor_auto -c /data/misc/tool_logs/brimetor/perfetto.config --txt"},
                new FileDescriptor[]{FileDescriptor.out}, 0, new DumpStateListener() {
                    @Override
                    public void onFinished() {
                        super.onFinished();
                        // The listener outcome is what marks the session running; the runCommand
                        // result only decides whether a callback is counted.
                        startFailed = false;
                        traceStarted=true;
                        if (debugEnabled) Log.d("TraceDump", "commandPerfettoStart = perfetto --detach=brimetor_perfetto_auto -o /data/misc/perfetto-traces/perfetto_brimetor_auto -c /data/misc/tool_logs/brimetor/perfetto.config --txt");
                        Log.i("TraceDump", "onFinished: auto perfetto reStartPerfettoByDumpState IDumpstateListener finished");
                        DumpStateRunner.release();
                        pendingCount--;
                    }

                    @Override
                    public void onError(int errorCode) {
                        super.onError(errorCode);
                        startFailed = true;
                        Log.e("TraceDump", "onError: auto perfetto reStartPerfettoByDumpState IDumpstateListener error code: " + errorCode);
                        DumpStateRunner.release();
                        pendingCount--;
                    }
                })){
           // Counted only when runCommand returns true, matching the single decrement each
           // listener callback makes.
           pendingCount++;
        }
    }

    /**
     * Runs each command of commandList in order and appends its standard output to one file, each
     * block framed by separator lines and led by the command text. Standard error lines and
     * non-zero exit codes go to the log only. An IOException or interruption ends the loop, so
     * later commands are skipped while earlier output stays in the file.
     */
    protected void dumpSystemInfo(String systemInfoFolderPath, String systemPath) {

        // Opens an existing file too, so the output lands after any header writeThresholdHeader
        // wrote under the same name.
        outputFile = createOutputFile(systemInfoFolderPath, systemPath);

        if (outputFile == null) {
            Log.e("TraceDump", "create system info file fail");
            return;
        } else {
            Process p;

            String currentCommand = "";
            int i;
            try {
                for (i = 0; i < commandList.size(); i++) {

                    // A new append-mode writer per command, so each command's output is flushed
                    // and closed before the next command runs.
                    FileWriter outputWriter = new FileWriter(outputFile, true);

                    currentCommand = commandList.get(i);
                    p = Runtime.getRuntime().exec(currentCommand);

                    int count;
                    // A 1M-char buffer, allocated again for every command.
                    char[] buffer = new char[1024 * 1024];
                    InputStreamReader inputStream = new InputStreamReader(p.getInputStream());
                    outputWriter.write("==================================================\n");
                    outputWriter.write(commandList.get(i));
                    outputWriter.write("\n");
                    while ((count = inputStream.read(buffer, 0, buffer.length)) != -1) {
                        outputWriter.write(buffer, 0, count);
                        outputWriter.flush();
                    }
                    outputWriter.write("==================================================\n\n\n\n");

                    inputStream.close();
                    outputWriter.close();

                    // Standard error is read only after standard output reaches its end; its lines
                    // are logged, not written to the file.
                    BufferedReader error = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                    String line;
                    while ((line = error.readLine()) != null) {
                        Log.e("TraceDump", "Command return errors: " + line);
                    }
                    error.close();

                    // The exit status is checked after both streams are consumed; a non-zero
                    // status is logged and the loop moves on.
                    int status = p.waitFor();
                    if (status != 0) {
                        Log.e("TraceDump", String.format("Run shell command: %s, status: %s",
                                currentCommand, status));
                    }
                }

            } catch (InterruptedException e) {
                Log.e("TraceDump", "Exception from command " + currentCommand + ":");
                Log.e("TraceDump", "Thread interrupted? ", e);
            } catch (IOException e) {
                Log.e("TraceDump", "Open file error: ", e);
            } catch (IllegalThreadStateException e) {
                Log.e("TraceDump", "the process has not exit yet ", e);
            }
        }

        if (debugEnabled) Log.d("TraceDump", "create system info success");
    }

    /**
     * Removes the service entry, starts a background discard of the current trace without waiting
     * for it, and turns window animator frame info off. Unlike stopTracing, it starts no new
     * trace.
     */
    public void stopAutoDetectService(Context context) {
        if (debugEnabled) Log.d("TraceDump", "stopAutoDetectService");
        getInstance().setAccessibilityServiceState(context, false);
        if (CommonUtil.isROrLater()) {
            getInstance().clearTrace();
        } else {
            getInstance().stopAtraceAsync(context);
        }
        disableWindowAnimatorDetect();
    }

    /**
     * Starts the background trace on a new thread, setting starting before the thread starts and
     * clearing it when the thread ends so dump and discard threads can wait. When isROrLater
     * holds, the detached perfetto session is launched through DumpStateRunner and its listener
     * reports success. Otherwise the atrace start command from preferences runs directly, and
     * success means it wrote nothing to standard error. With no storage space or no TraceDump
     * folder, it returns without starting anything.
     */
    protected void startTrace(Context context) {
        if (CommonUtil.isROrLater()) {
            String resultFolder = getPerfDirectory("Performance/TraceDump");
            if (resultFolder == null) return;

            // Set on the caller's thread before the worker exists, so a dumpTrace call right after
            // this one sees starting and waits.
            starting = true;
            new Thread(new Runnable() {
                public void run() {
                    Log.i("TraceDump", "cmd: " + "sh perfetto --detach=brimetor_perfetto_auto -o /data/misc/perfetto-traces/perfetto_brimetor_auto -c /data/misc/tool_logs/brimetor/perfetto.config --txt");
                    if (DumpStateRunner.runCommand(new String[]{
                            "sh perfetto --detach=brimetor_perfetto_auto -o /data/misc/perfetto-traces/perfetto_brimetor_auto -c /data/misc/tool_logs/brimetor/perfetto.config --txt"},
                            new FileDescriptor[]{FileDescriptor.out}, 0, new DumpStateListener() {
                                @Override
                                public void onFinished() {
                                    super.onFinished();
                                    startFailed = false;
                                    traceStarted=true;
                                    if (debugEnabled) Log.d("TraceDump", "commandPerfettoStart = perfetto --detach=brimetor_perfetto_auto -o /data/misc/perfetto-traces/perfetto_brimetor_auto -c /data/misc/tool_logs/brimetor/perfetto.config --txt");
                                    Log.i("TraceDump", "onFinished: auto perfetto startPerfettoByDumpState IDumpstateListener finished");
                                    DumpStateRunner.release();
                                    pendingCount--;
                                }

                                @Override
                                public void onError(int errorCode) {
                                    super.onError(errorCode);
                                    startFailed = true;
                                    Log.e("TraceDump", "onError: auto perfetto startPerfettoByDumpState IDumpstateListener error code: " + errorCode);
                                    DumpStateRunner.release();
                                    pendingCount--;
                                }
                            })){
                        // pendingCount rises only when runCommand accepts the command.
                        pendingCount++;
                    }

                    // Cleared once runCommand returns; traceStarted and startFailed are set by the
                    // listener, not here.
                    starting = false;
                }
            }).start();

        } else {
            // For Atrace



            String resultFolder = getPerfDirectory("Performance/TraceDump");
            if (resultFolder == null) return;

            starting = true;
            new Thread(new Runnable() {
                public void run() {
                    Process p = null;
                    String errMsg = "";

                    try {
                        // The start command string comes from TraceDumpPrefs and runs without a
                        // shell.
                        p =
                                Runtime.getRuntime().exec(TraceDumpPrefs.getAtraceStartCommand(context));

                        InputStreamReader is = new InputStreamReader(p.getErrorStream());

                        BufferedReader error = new BufferedReader(is);
                        String line;
                        // Collects all of standard error into one string; the process's standard
                        // output is not read.
                        while ((line = error.readLine()) != null) {
                            errMsg += line;
                        }

                        error.close();
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }

                    if (p != null)
                        p.destroy();

                    // Any stderr text counts as failure. startFailed then makes the next dump
                    // restart the trace instead of stopping it.
                    if (errMsg.length() == 0) {
                        startFailed = false;
                        traceStarted = true;
                        if (debugEnabled)
                            Log.d("TraceDump", "commandAtraceStart = " + TraceDumpPrefs.getAtraceStartCommand(context));
                    } else {
                        startFailed = true;
                        Log.e("TraceDump", "Start trace error, try to change buffer size!,errMsg = " + errMsg.toString());
                    }
                    starting = false;
                }
            }).start();
        }
    }

    /**
     * Handles one jank report. On the caller's thread it checks storage, and if no trace is
     * running or starting it starts one and returns. Otherwise it claims the session, stamps the
     * time and picks the output folder by mode: 1 for window jank, 2 for scroll jank, anything
     * else to discard the trace through stopTracing. A new thread then waits for any start to
     * settle, takes the optional screenshot, saves the trace and restarts tracing, and finally
     * sends the return broadcast and writes the system info file into the same folder.
     */
    @SuppressLint("SimpleDateFormat")
    protected void dumpTrace(final Context context, final int mode) {
        if (CommonUtil.isROrLater()) {
            Thread dumpThread;
            // Low storage shows a toast from the caller's thread, which therefore needs a Looper,
            // and leaves every trace flag untouched.
            if (TraceDumpPrefs.isStorageLow(context)) {
                Toast.makeText(context, "Fail : Available storage is low!", Toast.LENGTH_SHORT).show();
                return;
            } else {
                // Nothing recording and nothing starting: this report only starts a trace, and the
                // jank itself is not saved.
                if (!traceStarted && !starting) {
                    Log.e("TraceDump", "Please first atraceStart, and then dump");
                    getInstance().startTrace(context);
                    return;
                }
                // Claims the session, so a second report arriving before this dump ends takes the
                // start branch above instead of dumping the same trace again.
                traceStarted = false;
                dumping = true;

                // Month-day-hour.minute.second without a year.
                timestamp = new SimpleDateFormat("MM-dd-HH.mm.ss").format(new Date());
                switch (mode) {
                    case 0:
                    // Mode 0 and unknown modes save nothing: the trace is discarded and a new one
                    // started.
                    default: {
                        stopTracing(context);
                        return;
                    }
                    case 1: {
                        // The WindowJank folder under baseDir/Performance/TraceDump. A null result
                        // (no space or mkdirs failed) abandons the dump.
                        screenshotDir = getSubDirectory("Performance/TraceDump", "WindowJank");
                        if (screenshotDir == null) {
                            stopTracing(context);
                            return;
                        }
                        screencapCommand = "screencap -p " + screenshotDir + "/" + timestamp + "_win.png";
                        break;
                    }
                    case 2: {
                        // Scroll janks are grouped per app; for example, package com.example.app
                        // gives ScrollJank/com_example_app.
                        screenshotDir =
                                getSubDirectory("Performance/TraceDump/ScrollJank", packageName.replace(".", "_"));
                        if (screenshotDir == null) {
                            stopTracing(context);
                            return;
                        }
                        screencapCommand = "screencap -p " + screenshotDir + "/" + activityName + "_" + timestamp + ".png";
                        break;
                    }
                }

                dumpThread = new Thread(new Runnable() {
                    public void run() {
                        Process p;

                        // Waits out any start in progress, including one begun by an earlier
                        // report.
                        while (starting) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // The last start failed, so there is no session to stop: drop the claim
                        // and try starting again.
                        if (startFailed) {
                            dumping = false;
                            getInstance().startTrace(context);
                            return;
                        }

                        try {
                            // A screenshot needs both the debug.brimetor.screencap property and the
                            // saved preference.
                            // It is taken before the trace is stopped.
                            if (SystemPropertiesHelper.getBoolean("debug.brimetor.screencap", false)
                                    && TraceDumpPrefs.isScreencapOn(context)) {
                                p = Runtime.getRuntime().exec(screencapCommand);
                                p.waitFor();
                                p.destroy();

                                if (debugEnabled)
                                    Log.d("TraceDump", "commandScreencap = " + screencapCommand);
                            }


                            // traceFile goes under the jank folder. endPerfettoCapture copies the
                            // session output into it, restarts perfetto from its listener, and
                            // blocks until the callbacks arrive or about ten seconds pass.
                            String fileName = "systrace_perfetto_" + timestamp;
                            traceFile = PerfLogFileUtils.createLogFile(new File(screenshotDir), fileName);
                            endPerfettoCapture(traceFile, false);

                            if (debugEnabled)
                                Log.d("TraceDump", "commandAtraceStop = perfetto --stop --attach=brimetor_perfetto_auto");

                            // Set after endPerfettoCapture returns, whether or not its listener
                            // reported success.
                            traceStarted = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }

                        // Cleared even when a step above threw.
                        dumping = false;
                        Log.i("TraceDump", "Systrace dump finish!");

                        // Broadcast first, then the header lines, then the command output, all
                        // written into the jank folder.
                        sendReturnBroadcast(context, screenshotDir, mode);
                        TraceDumpManager.getInstance().writeThresholdHeader(context, screenshotDir, "systemInfo_" + timestamp);
                        TraceDumpManager.getInstance().dumpSystemInfo(screenshotDir, "systemInfo_" + timestamp);
                    }
                });
            }
            dumpThread.start();
        } else {
            // For Atrace
            Thread dumpThread;

            // Path taken when isROrLater is false: the same storage check, claim and folder choice
            // as above. The difference is that the trace is an atrace session, stopped with a
            // per-mode atraceStopCommand and restarted on the dump thread itself.
            if (TraceDumpPrefs.isStorageLow(context)) {
                Toast.makeText(context, "Fail : Available storage is low!", Toast.LENGTH_SHORT).show();
                return;
            } else {
                if (!traceStarted && !starting) {
                    Log.e("TraceDump", "Please first atraceStart, and then dump");
                    getInstance().startTrace(context);
                    return;
                }
                traceStarted = false;
                dumping = true;

                timestamp = new SimpleDateFormat("MM-dd-HH.mm.ss").format(new Date());
                switch (mode) {
                    case 0:
                    default: {
                        stopTracing(context);
                        return;
                    }
                    case 1: {
                        screenshotDir = getSubDirectory("Performance/TraceDump", "WindowJank");
                        if (screenshotDir == null) {
                            stopTracing(context);
                            return;
                        }
                        screencapCommand = "screencap -p " + screenshotDir + "/" + timestamp + "_win.png";
                        // atraceStopCommand holds the whole atrace stop command; -z
                        // writes compressed output.
                        atraceStopCommand = "atrace --async_stop -z -o "
                                + screenshotDir
                                + "/"
                                + timestamp
                                + "_win.atrace";
                        break;
                    }
                    case 2: {
                        screenshotDir =
                                getSubDirectory("Performance/TraceDump/ScrollJank", packageName.replace(".", "_"));
                        if (screenshotDir == null) {
                            stopTracing(context);
                            return;
                        }
                        screencapCommand = "screencap -p " + screenshotDir + "/" + activityName + "_" + timestamp + ".png";
                        // The output name follows the screenshot's: activity name, underscore,
                        // timestamp, then .atrace.
                        atraceStopCommand = "atrace --async_stop -z -o "
                                + screenshotDir
                                + "/"
                                + activityName
                                + "_"
                                + timestamp
                                + ".atrace";
                        break;
                    }
                }

                dumpThread = new Thread(new Runnable() {
                    public void run() {
                        Process p, restartProcess;

                        while (starting) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        if (startFailed) {
                            dumping = false;
                            getInstance().startTrace(context);
                            return;
                        }

                        try {
                            if (SystemPropertiesHelper.getBoolean("debug.brimetor.screencap", false)
                                    && TraceDumpPrefs.isScreencapOn(context)) {
                                p = Runtime.getRuntime().exec(screencapCommand);
                                p.waitFor();
                                p.destroy();

                                if (debugEnabled)
                                    Log.d("TraceDump", "commandScreencap = " + screencapCommand);
                            }

                            // The stop writes the compressed trace into the jank folder, and the
                            // process is waited for before the restart.
                            p = Runtime.getRuntime().exec(atraceStopCommand);
                            p.waitFor();
                            p.destroy();

                            if (debugEnabled)
                                Log.d("TraceDump", "commandAtraceStop = " + atraceStopCommand);


                            // The restart uses the same preference command as startTrace but
                            // ignores its stderr, so its outcome does not change startFailed.
                            restartProcess = Runtime.getRuntime().exec(TraceDumpPrefs.getAtraceStartCommand(context));
                            restartProcess.waitFor();
                            restartProcess.destroy();

                            traceStarted = true;
                            if (debugEnabled)
                                Log.d("TraceDump", "stop_commandAtraceStart\uff1d" + TraceDumpPrefs.getAtraceStartCommand(context));
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }

                        dumping = false;
                        Log.i("TraceDump", "Systrace dump finish!");

                        sendReturnBroadcast(context, screenshotDir, mode);
                        TraceDumpManager.getInstance().writeThresholdHeader(context, screenshotDir, "systemInfo_" + timestamp);
                        TraceDumpManager.getInstance().dumpSystemInfo(screenshotDir, "systemInfo_" + timestamp);
                    }
                });
            }
            dumpThread.start();
        }
    }

    /**
     * Returns the File unchanged when something already exists at the path, the same File when
     * mkdirs succeeds, and null otherwise.
     */
    public File ensureDirectory(File dir) {
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                dir = null;
            }
        }
        return dir;
    }

    /**
     * Returns an existing file as is, so callers that append build up content across calls.
     * Otherwise it creates an empty file, and returns null when creation fails or throws.
     */
    public File createOutputFile(String dir, String filename) {
        try {
            File file = new File(dir, filename);

            if (!file.exists()) {
                if (file.createNewFile()) {
                    return file;
                } else {
                    return null;
                }
            }

            return file;
        } catch (IOException e) {
            Log.e("TraceDump", "Open file error: ", e);
            return null;
        }
    }

    /**
     * Resolves baseDir/path/subpath, creating missing folders. It returns null when storage is
     * unavailable or either level cannot be made.
     */
    public String getSubDirectory(String path, String subpath) {
        String dir = getPerfDirectory(path);
        if (dir != null) {
            File subdir = new File(dir, subpath);
            if ((subdir = ensureDirectory(subdir)) != null) {
                return subdir.toString();
            }
        }
        return null;
    }

    /**
     * Checks free space first, so every folder lookup in this class yields null when external
     * storage is not mounted or reports no free blocks.
     */
    public String getPerfDirectory(String filename) {
        if (!hasStorageSpace()) return null;

        File file = new File(baseDir, filename);
        if ((file = ensureDirectory(file)) != null) {
            return file.toString();
        }
        return null;
    }
    /**
     * Reads framestats for packageName from dumpsys gfxinfo and keeps the rows of the current
     * activity's PROFILEDATA table. Rows are matched against the SurfaceFlinger latencies from
     * readFrameLatencies, consuming latencies two at a time from the end, to compute a
     * missed-frame count. Rows that qualify are appended as CSV to the scroll-jank folder. Returns
     * realJankCount, which stays 0 when no row qualified.
     */
    protected int countJankFrames(ArrayList<Long> latencies, long startTime, Context context) {
        String jankInfo = "";
        // lateCount works as a section flag here: 0 while looking for the activity's block, 1 once
        // inside its PROFILEDATA table.
        int lateCount = 0, highInputEvent = 0, realJankCount = 0, prevValidPosition, midPosition, lastPosition;
        // 17 ms in nanoseconds, the frame interval used to turn a time gap into a frame count.
        float targetFrameInterval = 1.7E07F;

        Process p;
        InputStream inputStream;
        InputStreamReader stream;
        BufferedReader buffer;
        // Start of the gfxinfo line that opens this activity's block: a tab, then
        // package/activity.
        String line = "", activityPrefix = "\t" + TraceDumpManager.packageName + "/" + activityName;


        try {
            p = Runtime.getRuntime().exec("dumpsys gfxinfo " + TraceDumpManager.packageName + " framestats");
            inputStream = p.getInputStream();
            stream = new InputStreamReader(inputStream);
            buffer = new BufferedReader(stream);

            while ((line = buffer.readLine()) != null) {
                // Refer to log of dumpsys gfxinfo. Nano-interval starts from "PROFILEDATA".
                if (lateCount == 0) {
                    // Found the block: skip to its PROFILEDATA marker, then read one more line,
                    // the column header, before parsing rows.
                    if (line.startsWith(activityPrefix)) {
                        while ((line = buffer.readLine()) != null) {
                            if ("---PROFILEDATA---".equals(line)) {
                                break;
                            }
                        }

                        if (line != null) {
                            buffer.readLine();
                            lateCount = 1;
                        } else {
                            // No marker before the output ends: log it and stop parsing.
                            Log.e("TraceDump", "dumpsys gfxinfo " + TraceDumpManager.packageName + " framestats have not profiledata");
                            lateCount = 1;
                            break;
                        }
                    }

                } else if (line.equals("---PROFILEDATA---")) {
                    break;
                } else {
                    String[] elements = line.split(",");
                    int count = elements.length;

                    // Rows with fewer than 14 columns are logged and skipped, since columns 1, 4
                    // and 13 are read below.
                    if (count < 14) {
                        Log.e("TraceDump", "[View scrolled]get the frameinfo fail");
                    } else {

                        // By the CSV header written below, column 1 is IntendedVsync, 4 is
                        // NewestInputEvent and 13 is FrameCompleted, all in nanoseconds.
                        long intendedVsync = Long.parseLong(elements[1]);
                        long inputEvent = Long.parseLong(elements[4]);
                        long completeTime = Long.parseLong(elements[13]);

                        // find out the vsyncs when input events are not dispatched in time
                        if (inputEvent > startTime)
                            highInputEvent = highInputEvent+1;
                        // Recomputed for each row, but within one call it can only move from -1 to
                        // 1, because highInputEvent never decreases.
                        jankState = (highInputEvent>0) ? 1 : -1;

                        // Fewer than two latencies left: nothing to compare against, so keep
                        // reading rows.
                        if (latencies.size() < 2) continue;
                        prevValidPosition = latencies.size() - 1;
                        lastPosition = latencies.size() - 1;

                        // Only rows that complete after the newest remaining latency consume
                        // latencies; other rows leave the list as is.
                        if (completeTime > latencies.get(lastPosition)) {
                            int startPosition = latencies.size() - 1;
                            // A row is recorded when its intended vsync is less than 16,000,000 ns
                            // after that latency (or any amount before it) and input has arrived
                            // after startTime.
                            if (intendedVsync - latencies.get(lastPosition) < 16000000 && jankState >0) {
                                jankInfo = jankInfo + line + "\n";
                                    // Continuous mode. Example: if latencies[size-2] minus
                                    // latencies[size-1] is 50,000,000, then 50e6/1.7e7 is about
                                    // 2.94, ceil gives 3, and minus 1 gives 2. If 2 reaches the
                                    // jank threshold preference, parsing stops and 2 is returned.
                                    if(Boolean.parseBoolean(TraceDumpPrefs.getJackMode(context))) {
                                        midPosition = latencies.size() - 2;
                                        realJankCount = (int) (Math.ceil((latencies.get(midPosition) - latencies.get(lastPosition)) / targetFrameInterval) - 1);
                                        // The threshold is parsed from a preference string; a
                                        // non-numeric value throws NumberFormatException, which
                                        // the IOException catch does not cover.
                                        if (realJankCount >= Integer.parseInt(TraceDumpPrefs.getJankThreshold(context))) {
                                            if (debugEnabled)
                                                Log.d("TraceDump", "[7][View scrolled]realJankCount=" + realJankCount + ", jankThreshold=" + TraceDumpPrefs.getJankThreshold(context) + ", TimeNano=" + ((latencies.get(midPosition) - latencies.get(lastPosition)) / 17000000 - 1));
                                            break;
                                        }
                                    }else {
                                        // Other mode: the same frames-minus-one value for the two
                                        // newest latencies is added to realJankCount rather than
                                        // replacing it, and no threshold ends the loop.
                                        prevValidPosition = latencies.size() - 2;
                                        realJankCount = (int) (realJankCount + (Math.ceil((latencies.get(prevValidPosition) - latencies.get(startPosition)) / targetFrameInterval) - 1));
                                        if (debugEnabled) {
                                            Log.d("TraceDump", "floatJank :" + (latencies.get(prevValidPosition) - latencies.get(startPosition)));
                                            Log.d("TraceDump", "realJank :" + Math.ceil((latencies.get(prevValidPosition) - latencies.get(startPosition)) / targetFrameInterval));
                                        }
                                        }
                                }
                                // startPosition is an int, so these calls remove by index, not by
                                // value. The last index goes first, so the second index stays
                                // valid. The pair is dropped whether or not the row was recorded.
                                latencies.remove(startPosition);
                                latencies.remove(startPosition - 1);

                            // Stop once fewer than two latencies remain.
                            if (latencies.size() < 2) {
                                break;
                            }
                        }
                    }
                }
            }

            buffer.close();
            stream.close();
            p.destroy();
            // Resets the package's gfxinfo frame data so a later call sees newer frames; the reset
            // process is not waited for.
            Runtime.getRuntime().exec("dumpsys gfxinfo " + TraceDumpManager.packageName + " reset");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // CSV is written only with a non-zero startTime and when at least one row was recorded.
        if ( startTime!=0 && jankState>0 && jankInfo.length() != 0) {
            try {
                File file = null;
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");
                String time = df.format(new Date()) + "\n";
                // One CSV per activity in the app's scroll-jank folder, appended to across calls.
                String csvFileName = activityName + ".csv";
                String executingClassName = TraceDumpManager.packageName.replace(".", "_");
                String scrollJankFolderPath = getSubDirectory("Performance/TraceDump/ScrollJank", executingClassName);
                if(scrollJankFolderPath != null) {
                    file = createOutputFile(scrollJankFolderPath, csvFileName);
                    if ( file != null) {
                        // Each appended block starts with the column header, then the time line,
                        // then the recorded rows.
                        time = "Flags,IntendedVsync,Vsync,OldestInputEvent,NewestInputEvent,HandleInputStart,AnimationStart,PerformTraversalsStart,DrawStart,SyncQueued,SyncStart,IssueDrawCommandsStart,SwapBuffers,FrameCompleted,\n" + time;
                    }
                    FileWriter csvWriter = new FileWriter(file, true);
                    BufferedWriter bufferedWriter = new BufferedWriter(csvWriter);
                    bufferedWriter.write(time + jankInfo);
                    bufferedWriter.flush();
                    bufferedWriter.close();
                    csvWriter.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return realJankCount;
    }

    /**
     * Fire-and-forget: the process is not waited for, and only a failure to launch it is logged.
     */
    public void disableWindowAnimatorDetect() {
        try {
            Runtime.getRuntime().exec("dumpsys window -c animator frameinfo --disable");
        } catch (IOException e) {
            Log.w("TraceDump", "disable window animator detect failed!");
        }
    }

    /**
     * Same launch-only behavior as disableWindowAnimatorDetect.
     */
    public void enableWindowAnimatorDetect() {
        try {
            Runtime.getRuntime().exec("dumpsys window -c animator frameinfo --enable");
        } catch (IOException e) {
            Log.w("TraceDump", "enable window animator detect failed!");
        }
    }

    /**
     * Stops the detached perfetto session, copies its output into /data/misc/tool_logs/brimetor and
     * makes it world-readable, all in one shell command. The listener then copies that file to
     * tracePath. This call blocks in waitForPendingDumps for up to about 10 seconds.
     */
    public void endPerfettoCapture(File tracePath, boolean isClear){
        // The stop, copy and chmod are joined with ';' in one sh invocation, so each step runs
        // whether or not the previous one succeeded.
        if(DumpStateRunner.runCommand(new String[]{
                "sh perfetto --stop --attach=brimetor_perfetto_auto;" +
                        "cp -p /data/misc/perfetto-traces/perfetto_brimetor_auto /data/misc/tool_logs/brimetor/"+";"+
                        "chmod 777 /data/misc/tool_logs/brimetor/perfetto_brimetor_auto"},
                new FileDescriptor[]{FileDescriptor.out}, 0, new DumpStateListener() {
                    @Override
                    public void onFinished() {
                        super.onFinished();
                        Log.i("TraceDump", "onFinished: endCapturePerfettoByDumpState IDumpstateListener finished");
                        File topFile = new File("/data/misc/tool_logs/brimetor/");
                        // When the folder cannot be listed, nothing is copied, but the count and
                        // release below still happen.
                        if (topFile.listFiles() != null) {
                            // Only a regular file named perfetto_brimetor_auto, matched
                            // case-insensitively, is copied. The cached copy is deleted
                            // asynchronously, and only after a successful copy.
                            for (final File file : Objects.requireNonNull(topFile.listFiles())) {
                                Log.i("TraceDump", "endCapturePerfettoByDumpState: " + file.getAbsolutePath());
                                if (file.isDirectory() || !file.getName().equalsIgnoreCase("perfetto_brimetor_auto")) {
                                    continue;
                                }
                                if(!FileCopyHelper.copy(file.getAbsolutePath(),tracePath.getAbsolutePath())){
                                    Log.e("TraceDump", "onFinished: create perfetto file fail");
                                } else {
                                    // Delete the perfetto cache file once it has been copied
                                    BufferFileUtil.deleteFileAsync(file.getAbsolutePath());
                                }
                            }
                        }
                        // The count drops before restartPerfetto can raise it again, so whether
                        // waitForPendingDumps also waits for the restart depends on when it next
                        // polls.
                        pendingCount--;
                        DumpStateRunner.release();
                        // A dump restarts the session; a discard leaves tracing off until
                        // startTrace is called.
                        if(!isClear) {
                            restartPerfetto();
                        }
                    }

                    @Override
                    public void onError(int errorCode) {
                        super.onError(errorCode);
                        Log.i("TraceDump", "onError: endCapturePerfetto IDumpstateListener onError error code: " + errorCode);

                        // On error nothing is copied and perfetto is not restarted.
                        pendingCount--;
                        DumpStateRunner.release();
                    }
                })){
            pendingCount++;
        }
        // Blocks the calling thread until pendingCount reaches zero or the ten-second limit
        // passes.
        waitForPendingDumps();
    }

    /**
     * True only when external storage is mounted and blockSize times availableBlocks is positive.
     * Any other state, or an exception from StatFs, gives false. The status variable is reused as
     * the log message for each failure reason.
     */
    public boolean hasStorageSpace(){
        boolean isSuccess = false;
        long blockSize;
        int availableBlocks;

        String status = Environment.getExternalStorageState();

        if (status.equals(Environment.MEDIA_MOUNTED)) {

            try {
                File path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());
                // blockSize is a long, so the product with availableBlocks is computed in long
                // arithmetic.
                blockSize = stat.getBlockSize();
                availableBlocks = stat.getAvailableBlocks();

                if (blockSize * availableBlocks <= 0)
                    status = "print screen Failed, Caused by: media have not enough space!";
                else
                    isSuccess = true;

            } catch (Exception e) {
                // Exceptions return at once without a log line.
                return false;
            }

        } else if (status.equals(Environment.MEDIA_REMOVED) || status.equals(Environment.MEDIA_BAD_REMOVAL)) {
            status = "print screen Failed, Caused by: media is removed!";
        } else if (status.equals(Environment.MEDIA_SHARED)) {
            status = "print screen Failed, Caused by: usb mass storage mode!";
        } else {
            status = "print screen Failed, Caused by: media is unmounted!";
        }


        if (!isSuccess) {
            Log.e("TraceDump", status);
        }

        return isSuccess;
    }


    /**
     * Language and country of the default locale joined by '-', such as en-US; a locale with no
     * country gives 'en-'.
     */
    public String getLocaleTag() {
        Locale locale = Locale.getDefault();
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    /**
     * Collects completed-frame timestamps for the top activity's surface from dumpsys
     * SurfaceFlinger --latency. First it checks the top package against the package chosen in
     * preferences. As side effects it sets packageName, activityName and surfaceName. Returns an
     * empty list on a package mismatch or an empty surface list, and null on an IOException.
     */
    protected ArrayList<Long> readFrameLatencies(Context context) {
        // Obtains an array list of frame latencies from 'dumpsys SurfaceFlinger --latency'
        ArrayList<Long> latencies = new ArrayList<>();

        Process p;
        InputStream inputStream;
        InputStreamReader stream;
        BufferedReader buffer;

        try {

            if (debugEnabled)
                Log.d("TraceDump", "[5][View scrolled]mJackMode=" + TraceDumpPrefs.getJackMode(context) + ", enableScreencap=" + TraceDumpPrefs.isScreencapOn(context));

            // Get the top app in the latest target foreground app name from the user
            ComponentName activity = getTopActivity(context);
            // Written before the match check, so a mismatch still updates packageName while
            // activityName keeps its older value.
            packageName = activity.getPackageName();
            String seletedPackage =TraceDumpPrefs.getPackageName(context);
            // 'Foreground' in the preference accepts whatever package is on top; any other
            // mismatch returns the empty list.
            if (!packageName.equals(seletedPackage) && !"Foreground".equals(seletedPackage)){
                Log.e("TraceDump", "[View scrolled]seletedPackage is not the current package name,runningPackage="+ packageName + " ,seletedPackage=" + seletedPackage);
                return (latencies);
            }
            activityName = activity.getClassName();

            // Get the Surface flinger name information from the parsing related activity information
            surfaceName = findSurfaceName();
            // ERROR from findSurfaceName means the surface listing came back empty.
            if(surfaceName.equals("ERROR")){
                return (latencies);
            }
            if (debugEnabled)
                Log.d("TraceDump", "[6][View scrolled]runningPackage=" + packageName + " ,seletedPackage=" + seletedPackage + " ,surfaceName=" + surfaceName);
            // Get the frameinfo data for the corresponding application through the Surfaceflinger interface
            // The surface name is passed as a single argument so no shell interprets it
            p = Runtime.getRuntime().exec(new String[]{"dumpsys", "SurfaceFlinger", "--latency", surfaceName});
            inputStream = p.getInputStream();
            stream = new InputStreamReader(inputStream);
            buffer = new BufferedReader(stream);

            // Discards the first output line; rows follow as three tab-separated values.
            buffer.readLine();
            String line;
            while ((line = buffer.readLine()) != null) {
                String[] parsedLine = line.split("\t");
                // Only three-column rows are used, and only their middle value is kept.
                if (parsedLine.length != 3) continue;
                if (parsedLine[1].equals("0"))
                    continue; // skip frames that were not complete at this time
                // This marker value, Long.MAX_VALUE in decimal, ends reading, so any later rows
                // are ignored.
                if (parsedLine[1].equals("9223372036854775807")) break; // ignore the rest of the data

                long timestamp = Long.parseLong(parsedLine[1]);
                latencies.add(timestamp);
            }

            buffer.close();
            stream.close();

            if (latencies.size() < 1) {
                Log.e("TraceDump", "[View scrolled]get SurfaceFlinger --latency data fail");
            }

        } catch (IOException e) {
            e.printStackTrace();
            // Callers get null rather than a partial list on an I/O error.
            return null;
        }
        return latencies;
    }

    public Handler getHandler() {
        return handler;
    }

    // Get the top activity from the running application
    protected ComponentName getTopActivity(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = manager.getRunningTasks(1);
        // Takes the first running task's top activity; an empty task list throws
        // IndexOutOfBoundsException.
        return taskInfo.get(0).topActivity;
    }

    // Splicing information of activity and package to find surface flinger information
    protected String findSurfaceName() {
        // Starts from package/activity, such as com.example.app/com.example.app.MainActivity, and
        // returns the first listed surface that begins with it, including one with a suffix after
        // that prefix. If none matches, the unsuffixed name itself is returned.
        String executingSurfaceName = packageName + "/" + activityName;
        ArrayList<String> allSurfaces = new ArrayList<String>();
        BufferedReader buffer;
        InputStreamReader stream;
        String line;

        try {
            stream = new InputStreamReader(Runtime.getRuntime().exec("dumpsys SurfaceFlinger --list").getInputStream());
            buffer = new BufferedReader(stream);

            while ((line = buffer.readLine()) != null) {
                allSurfaces.add(line);
            }

            buffer.close();
            stream.close();
        } catch (IOException e) {
            // An I/O error keeps whatever lines were read so far; an empty list gives ERROR.
            e.printStackTrace();
        }

        if (allSurfaces.size() < 1) {
            return "ERROR";
        }

        // The first match in listing order wins when several surfaces share the prefix.
        for (String surface : allSurfaces) {
            if (surface.startsWith(executingSurfaceName)) {
                executingSurfaceName = surface;
                break;
            }
        }

        return executingSurfaceName;
    }
}
