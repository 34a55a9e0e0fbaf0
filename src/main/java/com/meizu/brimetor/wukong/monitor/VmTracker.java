/*
 * Turns cumulative kernel counters from /proc/stat and /proc/vmstat into per-second rates, and
 * isActive samples at most once per second. Before reading, isActive stores the gap from
 * elapsedSeconds in intervalSeconds, because perSecond and blocksToKb divide by it. Each rate is
 * the new counter value minus the matching prev field, after which the prev field takes the new
 * value. The first isActive call only starts the clock and returns false. At the next read the
 * prev fields are still 0, so the first rates are whole counter totals divided by the interval.
 */
package com.meizu.brimetor.wukong.monitor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.meizu.brimetor.wukong.MonitorSource;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class VmTracker extends MonitorSource {
    public long procsRunning;
    public long procsBlocked;
    public long swapIn;
    public long swapOut;
    public long pageIn;
    public long pageOut;
    public long interrupts;
    public long contextSwitches;
    /**
     * Raw counter values from the last read, used as the baseline for the next delta.
     */
    public long prevPageIn;
    public long prevPageOut;
    public long prevSwapIn;
    public long prevSwapOut;
    public long prevInterrupts;
    public long prevContextSwitches;
    private double intervalSeconds;
    private long lastTime;

    public VmTracker(Context context) {
        super(context);
    }

    /**
     * Truncates the rate: a delta of 2,500 over 2 s gives 1,250, and 3 over 2 gives 1.
     */
    private long perSecond(long delta) {
        return (long) (delta / intervalSeconds);
    }

    private long blocksToKb(long blocks) {
        // Truncates the rate before multiplying: a delta of 10 over 3 s gives 3, then 12.
        return (long) (blocks / intervalSeconds) * 4;
    }

    /**
     * Seconds since the previous read, and 0 on the first call. lastTime moves only on the first
     * call and when a second or more has passed, so calls under a second apart wait for a later
     * one.
     */
    private double elapsedSeconds() {
        // uptimeMillis stops during deep sleep, so time spent asleep does not count toward the
        // gap.
        long now = SystemClock.uptimeMillis();
        // Example: a gap of 2,600 ms gives 2.6.
        double interval = lastTime > 0 ? (now - lastTime) / 1_000.0 : 0;
        if (lastTime == 0 || interval >= 1) {
            lastTime = now;
        }

        return interval;
    }

    private void readStats(String path) {
        boolean isSystemStats = path != null && path.equalsIgnoreCase("/proc/vmstat");
        try {
            FileReader fileReader = new FileReader(path);
            BufferedReader bufferedReader = new BufferedReader(fileReader, 2048);

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // The loop stops at the first line whose parser returns true: procs_blocked in
                // /proc/stat and pswpout in /proc/vmstat.
                if (isSystemStats ? parseVmstatLine(line) : parseStatLine(line)) {
                    break;
                }
            }

            bufferedReader.close();
            fileReader.close();
        } catch (IOException exception) {
            // Fields parsed before the IOException keep their new values; the rest keep their old
            // ones.
            Log.e("VMTracker", "IOException: " + exception.getMessage());
        }
    }

    private boolean parseStatLine(String line) {
        String[] parts = line.split("\\s+");
        String key = parts[0];
        long value = Long.parseLong(parts[1].trim());
        switch (key) {
            case "procs_blocked":
                procsBlocked = value;
                return true;
            case "intr":
                // Example: intr going from 50,000 to 53,000 over 1.5 s gives 2,000.
                interrupts = perSecond(value - prevInterrupts);
                prevInterrupts = value;
                return false;
            case "procs_running":
                // Stored one below the file's value: 3 becomes 2.
                procsRunning = value - 1;
                return false;
            case "ctxt":
                contextSwitches = perSecond(value - prevContextSwitches);
                prevContextSwitches = value;
                return false;
            default:
                return false;
        }
    }

    private boolean parseVmstatLine(String line) {
        String[] parts = line.split("\\s+");
        String key = parts[0];
        long value = Long.parseLong(parts[1].trim());
        switch (key) {
            case "pgpgin":
                // Example: pgpgin going from 1,000 to 1,250 over 2 s gives 125, which becomes 500.
                pageIn = blocksToKb(value - prevPageIn);
                prevPageIn = value;
                return false;
            case "pswpout":
                swapOut = blocksToKb(value - prevSwapOut);
                prevSwapOut = value;
                return true;
            case "pgpgout":
                pageOut = blocksToKb(value - prevPageOut);
                prevPageOut = value;
                return false;
            case "pswpin":
                swapIn = blocksToKb(value - prevSwapIn);
                prevSwapIn = value;
                return false;
            default:
                return false;
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String getText() {
        return String.format("VM{\"cpu\": {\"r\": %d, \"b\": %d, \"in\": %d, \"cs\": %d}, \"page\": {\"si\": %d, \"so\": %d, \"bi\": %d, \"bo\": %d}}",
                procsRunning, procsBlocked, interrupts, contextSwitches, swapIn, swapOut, pageIn, pageOut);
    }

    @Override
    public boolean isActive() {
        double interval = elapsedSeconds();

        if (interval >= 1) {
            intervalSeconds = interval;
            readStats("/proc/stat");
            readStats("/proc/vmstat");

            return true;
        }

        // Returns false for calls less than a second after the last read, leaving every field as
        // it was.
        return false;
    }
}
