/*
 * IntentService that, for an intent whose "perf_ext" extra is 1, creates a fresh log directory and
 * writes a systrace capture and then system information into it. It vibrates once for 500 ms
 * before starting and twice at the end. The busy flag, set in onStartCommand on the main thread
 * and cleared on the worker after a capture, turns away starts that arrive while a capture is
 * pending.
 */
package com.meizu.brimetor.performance_log;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Vibrator;
import android.util.Log;

import java.io.File;

public class PerformanceLogService extends IntentService
{
    private SystraceCapture systraceCapture;
    private SystemInfoCollector systemInfoCollector;
    private boolean busy = false;
    private Vibrator vibrator;

    public PerformanceLogService() {
        this("perf");
    }

    public PerformanceLogService(String name) {
        super(name);
    }

    private void collectLogs(File logDir) {
        vibrateStart();
        collectPerfLog(logDir);
        collectSystemInfo(logDir);
        // The pattern waits 100 ms, vibrates for 1000 ms, and then does both again; -1 means it
        // does not repeat.
        vibratePattern(logDir);
    }

    private void collectSystemInfo(File logDir) {
        if (systemInfoCollector == null) {
            systemInfoCollector = new SystemInfoCollector(this);
        }
        systemInfoCollector.collect(logDir);
    }

    private void collectPerfLog(File logDir) {
        if (systraceCapture == null) {
            systraceCapture = new SystraceCapture(this);
        }
        systraceCapture.captureSystrace(logDir);
    }

    private void vibrateStart() {
        if (vibrator == null) {
            vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        }
        vibrator.vibrate(500L);
    }

    private void vibratePattern(File logDir) {
        if (vibrator == null) {
            vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);
        }
        long[] pattern = new long[] { 100L, 1000L, 100L, 1000L };
        vibrator.vibrate(pattern, -1);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent.getIntExtra("perf_ext", 0) == 1) {
            // getLogDir returns null when storage is missing, low on space or not writable, and
            // that null is passed on to both collectors.
            collectLogs(PerfLogFileUtils.getLogDir(this, "Performance/PerformanceLog"));
            busy = false;
        } else {
            Log.e("CapturePerfLogService", "more function is comming......");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!busy) {
            busy = true;
            return super.onStartCommand(intent, flags, startId);
        }
        // A start that arrives while busy is not handed to the superclass, so its intent is not
        // queued; only this return code goes back to the system.
        return Service.START_FLAG_REDELIVERY | Service.START_FLAG_RETRY;
    }

}
