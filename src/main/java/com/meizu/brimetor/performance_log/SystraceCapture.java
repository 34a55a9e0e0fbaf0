/*
 * Captures a system trace into a log file that PerfLogFileUtils creates in a given directory. On
 * Android R or later it starts a detached perfetto session through DumpStateRunner. When that
 * command's listener reports finished, it schedules stopPerfettoCapture on a one-thread scheduler
 * after the configured number of seconds, and the stop listener copies the trace into outputFile.
 * Earlier releases run atrace directly and stream its standard output into the file. The static
 * pendingCount tracks dumpstate commands that were accepted but not yet called back, and the
 * instance field outputFile carries the target file from the capture call to the later stop
 * callback.
 */
package com.meizu.brimetor.performance_log;

import android.app.Service;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import app.fileio.FileCopyHelper;
import app.brimetor.BufferFileUtil;
import app.brimetor.CommonUtil;
import app.brimetor.SystemPropertiesHelper;
import app.brimetor.common.util.dumpstate.DumpStateListener;
import app.brimetor.common.util.dumpstate.DumpStateRunner;

import com.meizu.brimetor.settings.ApplicationImpl;
import com.meizu.brimetor.tracedump.SystraceCategories;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class SystraceCapture {
    private static final String TAG = "CaptureSystrace";
    /**
     * Used only for its application context, which the failure toasts need.
     */
    private final Service service;
    /**
     * Assigned by captureSystrace and again by startPerfettoCapture, and read later by the stop
     * listener on another thread. It must be set before stopPerfettoCapture runs, and a new
     * capture on the same instance changes the target of a stop still pending.
     */
    private File outputFile;
    /**
     * A single worker thread runs the delayed stop tasks, so scheduled stops execute one after
     * another, never in parallel.
     */
    private final ScheduledExecutorService scheduler =
            new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r);
                }
            });
    // Number of dumpstate requests still waiting for their callback
    private static int pendingCount = 0;

    public SystraceCapture(Service service) {
        this.service = service;
    }

    /**
     * Polls once a second, at most 10 times, so the caller blocks for about 10 seconds at worst.
     * For example, if 2 requests are still pending after the tenth sleep, release is called twice
     * and the count is forced to 0, so later waits do not block on callbacks that never came.
     */
    public static void waitForPendingCaptures() {
        int waitSystraceTime = 10;
        while (pendingCount != 0 && waitSystraceTime > 0) {
            waitSystraceTime--;
            SystemClock.sleep(1000);
            Log.i(TAG, "get  File waiting for bugReport callback! " + waitSystraceTime);
        }

        if (pendingCount != 0) {
            for (int i = 0; i < pendingCount; i++) {
                DumpStateRunner.release();
            }
        }
        pendingCount = 0;
    }

    /**
     * Stops the detached session named brimetor_perfetto and copies its trace into the tool_logs
     * directory so onFinished can copy it on to outputFile. The session name and paths must match
     * those in startPerfettoCapture.
     */
    public void stopPerfettoCapture() {
        // Whether the copy succeeds or fails, both callbacks end by decrementing pendingCount and
        // releasing the runner. That is what lets waitForPendingCaptures return early.
        final DumpStateListener listener = new DumpStateListener() {
            @Override
            public void onFinished() {
                super.onFinished();
                Log.i(TAG,
                        "onFinished: endCapturePerfettoByDumpState IDumpstateListener finished");
                String fileDirPath = "/data/misc/tool_logs/brimetor/";
                String fileStartName = "perfetto_brimetor_manual";
                File fileDir = new File(fileDirPath);
                // listFiles returns null when the directory is missing or unreadable. Nothing is
                // copied then, but the count is still decremented below.
                if (fileDir.listFiles() != null) {
                    for (File file : Objects.requireNonNull(fileDir.listFiles())) {
                        Log.i(TAG, "endCapturePerfettoByDumpState: " + file.getAbsolutePath());
                        // The whole file name is compared, ignoring case, so only the file that
                        // the stop command copied matches.
                        if (!file.isDirectory() && file.getName().equalsIgnoreCase(fileStartName)) {
                            if (!FileCopyHelper.copy(file.getAbsolutePath(), outputFile.getAbsolutePath())) {
                                Toast.makeText(service.getApplicationContext(),
                                        "create systrace file fail", Toast.LENGTH_SHORT).show();
                            } else {
                                // The intermediate copy is deleted only after a successful copy.
                                // On failure it stays in tool_logs and the toast is shown.
                                BufferFileUtil.deleteFileAsync(file.getAbsolutePath());
                            }
                        }
                    }
                }
                pendingCount--;
                DumpStateRunner.release();
            }

            @Override
            public void onError(int errorCode) {
                super.onError(errorCode);
                Log.i(TAG,
                        "onError: endCapturePerfettoByDumpState IDumpstateListener onError error "
                                + "code: " + errorCode);
                pendingCount--;
                DumpStateRunner.release();
            }
        };

        // The three shell steps are joined with ';', so each runs even if the previous one fails.
        // They stop the attached session, copy the trace while keeping its mode and times, and
        // then make the copy readable and writable by all users.
        String cmd =
                "sh perfetto --stop --attach=brimetor_perfetto;" + "cp -p "
                        + "/data/misc/perfetto-traces/perfetto_brimetor_manual " + "/data"
                        + "/misc/tool_logs/brimetor/" + ";" + "chmod 777 "
                        + "/data/misc/tool_logs/brimetor/perfetto_brimetor_manual";
        // The request is counted only if runCommand accepts it. Otherwise no callback is expected,
        // and the wait below returns at once.
        if (DumpStateRunner.runCommand(new String[]{cmd}, new FileDescriptor[]{FileDescriptor.out}, 0,
                listener)) {
            pendingCount++;
        }
        // Blocks the calling thread, which is the scheduler thread when the stop was scheduled by
        // startPerfettoCapture, until the callbacks arrive or about 10 seconds pass.
        waitForPendingCaptures();
    }

    public void captureSystrace(File outputDir) {
        // A null result means no file could be created. The method then only shows a toast and
        // starts no trace.
        outputFile = PerfLogFileUtils.createLogFile(outputDir, "systrace_perfetto");

        if (outputFile == null) {
            Toast.makeText(service.getApplicationContext(), "create systrace file fail",
                    Toast.LENGTH_SHORT).show();
        } else {
            if (CommonUtil.isROrLater()) {
                // startPerfettoCapture calls createLogFile again and assigns its result to
                // outputFile, then returns without waiting for the trace.
                startPerfettoCapture(outputDir);
            } else {
                // The default atrace command is -z compressed output, -t 8 seconds, -b 8192 KB
                // buffer. It ends with a space, as the one the settings write, before the tags.
                String traceCommand = SystemPropertiesHelper.getWithDefault("debug.trace.command", "atrace -z -t 8 -b 8192 ");
                String traceTags = SystraceCategories.getSelectedTags();

                // Runtime.exec with a single string splits it on whitespace and runs no shell. The
                // command and tags therefore cannot use quoting, pipes or redirection.
                String cmd = traceCommand + traceTags;

                String msg = "the process has not exit yet ";
                try {
                    Log.v(TAG,
                            "write systrace into file: " + outputFile.getAbsolutePath()
                                    + " ," + "command:" + cmd);

                    Process process = Runtime.getRuntime().exec(cmd);
                    final int BUFFER_SIZE = 1024 * 1024;
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int bytesRead;
                    InputStream inputStream = process.getInputStream();
                    BufferedOutputStream fileOutputStream =
                            new BufferedOutputStream(new FileOutputStream(outputFile));
                    // Reading until end of stream blocks until atrace closes its output, which is
                    // after the whole capture time. Each 1 MB chunk is flushed, so a partial trace
                    // reaches the file if the loop is cut short.
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, bytesRead);
                        fileOutputStream.flush();
                    }
                    inputStream.close();
                    fileOutputStream.close();

                    // Standard error is read only after standard output is exhausted, and each of
                    // its lines is logged as an error.
                    BufferedReader reader =
                            new BufferedReader(new InputStreamReader(process.getErrorStream()));
                    String s;
                    while ((s = reader.readLine()) != null) {
                        Log.e(TAG, "Command return errors: " + s);
                    }
                    reader.close();
                    // A non-zero exit status is only logged. The file written so far is kept
                    // either way.
                    int exitStatus = process.waitFor();
                    if (exitStatus != 0) {
                        Log.e(TAG,
                                String.format("Run shell command: %s, status: %s", cmd, exitStatus));
                    }
                    Log.v(TAG, "write systrace end");
                } catch (InterruptedException e) {
                    Log.e(TAG, "Exception from command " + cmd + ":");
                    Log.e(TAG, "Thread interrupted? ", e);
                } catch (IOException e) {
                    msg = "Open file error: ";
                    Log.e(TAG, msg, e);
                } catch (IllegalThreadStateException e) {
                    msg = "the process has not exit yet ";
                    Log.e(TAG, msg, e);
                }
            }
        }
    }

    public void startPerfettoCapture(File outputDir) {
        outputFile = PerfLogFileUtils.createLogFile(outputDir, "systrace_perfetto");
        // The value is a number of seconds read from system settings. Long.parseLong parses it
        // when the start command finishes, so it must be a whole number. For example, "15" stops
        // the trace 15 seconds after that callback.
        String systraceCaptureTime =
                Settings.System.getString(ApplicationImpl.getAppContext().getContentResolver(),
                        "mz_capture_systrace_time");
        if (systraceCaptureTime == null) {
            systraceCaptureTime = "8";
        }
        // --detach leaves the session running under the name brimetor_perfetto after this command
        // returns. --txt reads the config file as text.
        String cmd =
                "sh perfetto --detach=brimetor_perfetto -o "
                        + "/data/misc/perfetto-traces/perfetto_brimetor_manual"
                        + " -c /data/misc/tool_logs/brimetor/perfetto.config --txt";
        // Copied into a final local so that the anonymous listener can read it.
        final String time = systraceCaptureTime;
        Log.i(TAG, "cmd: " + cmd);
        // On success the runner is released and the count decremented before the stop is
        // scheduled. On error no stop is scheduled, so no stop command runs and nothing is copied
        // into outputFile.
        final DumpStateListener listener = new DumpStateListener() {
            @Override
            public void onFinished() {
                super.onFinished();
                Log.i(TAG, "onFinished: startPerfettoByDumpState IDumpstateListener finished");
                DumpStateRunner.release();
                pendingCount--;
                // Stop the trace once the configured capture time has elapsed
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        stopPerfettoCapture();
                    }
                };
                // The delay counts from the start callback, not from the request. With the default
                // "8", stopPerfettoCapture runs 8 seconds after perfetto reports that the session
                // has started.
                scheduler.schedule(task, Long.parseLong(time), TimeUnit.SECONDS);
            }

            @Override
            public void onError(int errorCode) {
                super.onError(errorCode);
                Log.i(TAG, "onError: startPerfettoByDumpState IDumpstateListener error code: "
                        + errorCode);
                DumpStateRunner.release();
                pendingCount--;
            }
        };

        // The request is counted, but unlike stopPerfettoCapture this method does not wait for its
        // callback.
        if (DumpStateRunner.runCommand(new String[]{cmd}, new FileDescriptor[]{FileDescriptor.out}, 0,
                listener)) {
            pendingCount++;
        }
    }
}
