/*
 * Writes a heap dump of a named process to a given file path, and builds timestamp strings. On
 * Android R or later it runs "am dumpheap" through DumpStateRunner into a fixed temporary
 * directory, and the listener copies the temporary file to the target path. The calling thread
 * polls two static volatile flags that the listener sets, and the flags are reset at the start of
 * each such dump. On earlier releases it calls HeapDumper.dumpHeap directly.
 */
package com.meizu.brimetor.memory.dump;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import app.brimetor.BufferFileUtil;
import app.brimetor.CommonUtil;
import app.brimetor.HeapDumper;
import app.brimetor.ShellUtils;
import app.brimetor.common.util.dumpstate.DumpStateListener;
import app.brimetor.common.util.dumpstate.DumpStateRunner;
import app.fileio.FileCopyHelper;

import java.io.File;
import java.io.FileDescriptor;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

@SuppressLint("SimpleDateFormat")
public class HeapDumpUtil {

    /**
     * Public Downloads directory plus a fixed subpath; it ends with a slash so callers can append
     * a file name directly.
     */
    public static final String dumpDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Performance/MemoryMonitor/";

    private static SimpleDateFormat formatYMD = new SimpleDateFormat("yyyy-MM-dd");
    private static SimpleDateFormat formatHMS = new SimpleDateFormat("HH.mm.ss");

    /**
     * The date and the time are formatted from the same millisecond value, so both halves always
     * agree; the result has the form yyyy-MM-dd_HH.mm.ss.
     */
    public static String timestamp() {
        long now = System.currentTimeMillis();
        final StringBuilder sb = new StringBuilder();
        // SimpleDateFormat is not thread-safe, so both formatters are used only while holding the
        // lock on formatYMD.
        synchronized (formatYMD) {
            sb.append(formatYMD.format(new Date(now)));
            sb.append('_');
            sb.append(formatHMS.format(new Date(now)));
        }
        return sb.toString();
    }

    private static volatile boolean waitingForDump = true;
    private static volatile boolean dumpFailed;

    /**
     * Returns true when the dump reached filePath; on R or later the outcome is read from the
     * flags set by the listener in dumpByShell.
     */
    public static boolean dumpHeap(String filePath, String processName) {
        if (CommonUtil.isROrLater()) {
            // Both flags are reset before the command starts, so a previous run's result cannot be
            // read as this one's.
            waitingForDump = true;
            dumpFailed = false;
            if (dumpByShell(processName, filePath)) {
                waitForCallback();
                // Fails when a callback reported a failure within the wait.
                return !dumpFailed;
            } else {
                // The runner reported false, but this still waits so that a late callback, or the
                // timeout, releases the runner; the result is false either way.
                waitForCallback();
                return false;
            }
        }
        Log.d("MemoryDumpHprofUtil", "dumpHeap--->filePath:" + filePath + " process:" + processName);
        try {
            // Any exception from the direct dump is logged and reported as false.
            return HeapDumper.dumpHeap(processName, -2, filePath);
        } catch (Exception e) {
            Log.e("MemoryDumpHprofUtil", e.toString());
            return false;
        }
    }

    /**
     * Builds one shell line of the form sh 'am dumpheap' followed by a chmod of the temporary
     * file, and returns whatever runCommand returns; the copy to filePath happens later, in the
     * listener.
     */
    private static boolean dumpByShell(String processName, String filePath) {
        File file = new File("/data/misc/tool_logs/brimetor/");
        File resultFile = new File(filePath);
        // The mkdirs result is ignored; if the directory cannot be made, the listener simply finds
        // no file to copy.
        if (!file.exists()) {
            file.mkdirs();
        }

        // Both names go through shellQuote, so a process name containing spaces or quotes stays a
        // single shell argument.
        final String tmpPath = shellQuote("/data/misc/tool_logs/brimetor/"+processName+"_tmp.hprof");
        final String command = "am dumpheap "+shellQuote(processName)+" "+tmpPath;
        final String chmod = "chmod 777 "+tmpPath;

        return DumpStateRunner
                .runCommand(new String[]{"sh "+command+";"+chmod}, new FileDescriptor[]{FileDescriptor.out}, 0, new DumpStateListener() {
                    @Override
                    public void onFinished() {
                        super.onFinished();
                        // The directory is scanned for a file named processName_tmp.hprof,
                        // compared without regard to case, and the file is made readable again
                        // before the copy.
                        File dir = new File("/data/misc/tool_logs/brimetor/");
                        if (dir.listFiles() != null){
                            for (File file : Objects.requireNonNull(dir.listFiles())) {
                                if (!file.isDirectory() && file.getName().equalsIgnoreCase(processName+"_tmp.hprof")) {
                                    ShellUtils.execCommand(chmod, false, false, null);
                                    // A failed copy sets dumpFailed; a successful one deletes the
                                    // temporary file in the background.
                                    if (!FileCopyHelper.copy(file.getAbsolutePath(), resultFile.getAbsolutePath())) {
                                        Log.e("MemoryDumpHprofUtil", "onFinished: dumpheap  file fail");
                                        dumpFailed = true;
                                    } else {
                                        BufferFileUtil.deleteFileAsync(file.getAbsolutePath());
                                    }
                                }
                            }
                        }
                        // The runner is released before waitingForDump is cleared, so the waiting
                        // thread resumes only after the release.
                        DumpStateRunner.release();
                        waitingForDump = false;
                    }

                    @Override
                    public void onError(int errorCode) {
                        super.onError(errorCode);
                        Log.i("MemoryDumpHprofUtil", "onError: dumpHeapByDumpstate error code: " + errorCode);
                        // Any error code marks the dump as failed and ends the wait the same way
                        // onFinished does.
                        dumpFailed = true;
                        DumpStateRunner.release();
                        waitingForDump = false;
                    }
                });
    }

    /**
     * Wraps the value in single quotes and rewrites each inner quote as '\'' so the shell sees it
     * literally; for example a'b becomes 'a'\''b'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Sleeps for at most five seconds, one second at a time, until the callback has cleared
     * waitingForDump, and releases the executor if it is still waiting.
     */
    private static void waitForCallback() {
        int sleepTime = 5;
        while (sleepTime > 0 && waitingForDump) {
            sleepTime--;
            SystemClock.sleep(1000L);
            Log.i("MemoryDumpHprofUtil", "get dumpHeap File waiting for bugReport callback! " + sleepTime);
        }
        // On timeout the runner is released here because no callback did it; waitingForDump stays
        // true until the next dump resets it.
        if (waitingForDump) {
            DumpStateRunner.release();
        }
    }
}
