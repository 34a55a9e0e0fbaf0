/*
 * Samples battery current by running a shell read of a sysfs file, buffers the raw readings and,
 * on each nextBatch call, averages and empties that buffer into one chart point of a sliding
 * series. collect() only fills the buffer and nextBatch() drains it through SampleBatch.add, which
 * reads the singleton's index and limit. The add step also updates the shared static max, min,
 * last and running average figures. Once the index reaches sampleLimit, every nextBatch call also
 * shifts the series left, so it keeps a fixed window. reset() returns the series, the statistics,
 * the index and the buffer to their starting state.
 */
package com.meizu.brimetor.instant_current.monitor;

import android.util.Log;

import app.brimetor.ShellUtils;

import com.meizu.brimetor.memory.monitor.monitorcontroler.ColorPool;

import java.util.ArrayList;

public class InstantDataCollector {
    /**
     * Shared statics written by SampleBatch.add and zeroed by SampleBatch.clear, in the converted,
     * sign-flipped unit.
     */
    public static int maxCurrent = 0;
    public static int minCurrent = 0;
    public static float avgCurrent = 0;
    public static int lastCurrent = 0;

    /**
     * Raw readings gathered by collect() since the last nextBatch call; averageAndClear empties
     * this list.
     */
    private ArrayList<Long> samples = new ArrayList<>();
    private final ColorPool pool = new ColorPool();
    private SampleBatch batch = new SampleBatch();
    /**
     * Starts at -1 because nextBatch increments it before adding, so the first point gets position
     * 0.
     */
    private int sampleIndex = -1;
    private int sampleLimit = 101;

    protected InstantDataCollector() {
    }

    public static InstantDataCollector getInstance() {
        return InstantDataCollector.InstanceHolder.INSTANCE;
    }

    /**
     * The cast binds to sum before the division, so the result is an integer division: readings 3
     * and 4 give 7 / 2 = 3. An empty buffer returns Long.MIN_VALUE, which SampleBatch.add treats
     * as no data.
     */
    public long averageAndClear() {
        double sum = 0;
        int size = samples.size();
        for (int i = 0; i < size; i++) {
            sum += samples.get(i);
        }

        samples.clear();

        return size > 0 ? (long) sum / size : Long.MIN_VALUE;
    }

    /**
     * Returns the parsed reading, or Long.MIN_VALUE when the command exits non-zero or anything
     * throws, including a parse failure of the output.
     */
    public long readCurrent() {
        try {
            ShellUtils.CommandResult commandResult =
                    ShellUtils.execCommand("cat /sys/class/power_supply/battery/current_now", false, true, null);
            if (commandResult.exitCode == 0) {
                return Long.parseLong(commandResult.successMsg);
            } else {
                Log.d("InstantCurrentAnalytics", "commandResult.errorMsg:" + commandResult.errorMsg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Long.MIN_VALUE;
    }

    /**
     * Returns the same SampleBatch object on every call, so callers share and see its mutated
     * lists.
     */
    public InstantDataCollector.SampleBatch nextBatch() {
        pool.releaseAll();
        // shift index
        sampleIndex++;
        batch.add();
        batch.color = ColorPool.getGreen();

        // The index reaches sampleLimit on the 102nd call; from then on every call removes one
        // point, so the points keep positions 0 to sampleLimit - 1.
        if (sampleIndex >= sampleLimit) {
            batch.shift();
        }

        return batch;
    }

    public int getSampleLimit() {
        return sampleLimit;
    }

    public void collect() {
        long value = readCurrent();
        // A failed read is no sample.
        if (value != Long.MIN_VALUE) {
            samples.add(value);
        }
    }

    public void reset() {
        batch.clear();
        pool.releaseAll();
        sampleIndex = -1;
        samples.clear();
    }

    public static class SampleBatch {
        public int color;
        public ArrayList<Integer> positions = new ArrayList<>();
        public ArrayList<Integer> values = new ArrayList<>();
        private int averageCount;

        public SampleBatch() {
        }

        public void add() {
            synchronized(this) {
                // Positions count up from 0 and stay at sampleLimit once reached, so new points
                // always land at the last slot.
                // Microamps become milliamps with the sign flipped: an average of -450000 gives
                // 450. With no data, Long.MIN_VALUE / 1000 saturates to Integer.MIN_VALUE in the
                // int cast, and negating it overflows back to that value, so the check below skips
                // it.
                int value = (int) (float) (InstantDataCollector.getInstance().averageAndClear() / 1000L) * -1;
                if(value > Integer.MIN_VALUE) {
                    // A position is added only with its value, so the two lists stay paired.
                    int idx = InstantDataCollector.getInstance().sampleIndex;
                    if(idx >= InstantDataCollector.getInstance().sampleLimit) {
                        positions.add(InstantDataCollector.getInstance().sampleLimit);
                    } else {
                        // Here idx is below sampleLimit, so the modulo leaves it unchanged.
                        positions.add(idx % InstantDataCollector.getInstance().sampleLimit);
                    }
                    values.add(value);
                    // The size check lets the first point seed max and min even though both start
                    // at 0.
                    if(InstantDataCollector.maxCurrent < value || values.size() == 1) {
                        InstantDataCollector.maxCurrent = value;
                    }

                    if(InstantDataCollector.minCurrent > value || values.size() == 1) {
                        InstantDataCollector.minCurrent = value;
                    }

                    InstantDataCollector.lastCurrent = value;
                    // Incremental mean: with an average of 400 over one point, a new 500 gives
                    // (400 * 1 + 500) / 2 = 450. averageCount is not reduced by shift, so this
                    // covers every point since clear, not just the visible window.
                    InstantDataCollector.avgCurrent = (InstantDataCollector.avgCurrent * averageCount + value) / (averageCount + 1);
                    averageCount++;
                }

            }
        }

        /**
         * Also resets the shared static statistics, so they restart together with the series.
         */
        public void clear() {
            positions.clear();
            values.clear();
            InstantDataCollector.maxCurrent = 0;
            InstantDataCollector.minCurrent = 0;
            InstantDataCollector.lastCurrent = 0;
            InstantDataCollector.avgCurrent = 0.0F;
            averageCount = 0;
        }

        /**
         * Positions are appended in non-decreasing order, so the ones that fall below 0 are always
         * at the front. Removing that many values from the front keeps both lists paired. After
         * 101 points at positions 0 to 100, the 102nd is added at 101, and the shift turns these
         * into -1 to 100, dropping the oldest point and its value.
         */
        public void shift() {
            synchronized(this) {
                ArrayList<Integer> newPositions = new ArrayList<>();
                int count = 0;

                for (Integer pos : positions) {
                    int newPos = pos - 1;
                    if(newPos < 0) {
                        ++count;
                    } else {
                        newPositions.add(newPos);
                    }
                }

                if(count > 0) {
                    values.subList(0, count).clear();
                }

                positions.clear();
                positions = newPositions;
            }
        }
    }

    /**
     * The holder class is initialised on the first getInstance call, and JVM class initialisation
     * creates INSTANCE once.
     */
    private static class InstanceHolder {
        private static final InstantDataCollector INSTANCE = new InstantDataCollector();

        private InstanceHolder() {
        }
    }
}
