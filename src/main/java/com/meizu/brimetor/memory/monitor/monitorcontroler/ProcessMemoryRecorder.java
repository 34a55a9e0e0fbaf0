/*
 * Keeps a sliding window of memory samples for each process in a singleton recorder. Each round
 * starts with nextTick, which advances the shared tick and marks every stats object inactive.
 * addSample calls then refresh or create stats and mark them active. pruneAndSave ends the round:
 * it drops stats not refreshed, shifts history once the window is full, can log to disk, and
 * rebuilds the sorted list with fresh colors. tick starts at -1, so nextTick must run before the
 * first addSample for the first index to be 0.
 */
package com.meizu.brimetor.memory.monitor.monitorcontroler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ProcessMemoryRecorder {

    /**
     * Holds one process instance's latest values and its history; compareTo orders entries with
     * the larger totalValue first.
     */
    public static class ProcessStats implements Comparable<ProcessStats> {
        public int pid = -1;
        public int color;
        public String processName;

        public boolean active;

        public long dalvikMemory;
        public long nativeMemory;
        public long otherMemory;
        public long totalValue;

        public long peakValue;
        public long averageValue;

        public ProcessStats(String processName) {
            this.processName = processName;
        }

        public ArrayList<Integer> tickIndices = new ArrayList<>();
        public ArrayList<Long> history = new ArrayList<>();
        private int sampleCount;

        public void update(int pid, long dalvik, long natived, long other) {
            synchronized (this) {
                this.active = true;
                this.pid = pid;

                dalvikMemory = dalvik;
                nativeMemory = natived;
                otherMemory = other;

                // Total Value
                int mode = MonitorSettings.getShowContentMode();
                // Example with dalvik 10, native 20 and other 5: mode 0 gives 35, mode 1 gives 10,
                // and mode 2 or any other mode gives 25.
                if (mode == 0) {
                    // Dalvik + Native + Other
                    totalValue = dalvik + natived + other;
                } else if (mode == 1) {
                    // Dalvik
                    totalValue = dalvik;
                } else {
                    // Native + Other
                    totalValue = natived + other;
                }

                // Tick index, capped at the window size
                int tick = ProcessMemoryRecorder.getInstance().tick;
                // While the window fills, the index equals the tick, so tick 5 gives 5. From tick
                // 61 on, each new point lands at index 61, because dropOldest has already shifted
                // the older points left.
                if (tick >= ProcessMemoryRecorder.getInstance().windowSize) {
                    tickIndices.add(ProcessMemoryRecorder.getInstance().windowSize);
                } else {
                    tickIndices.add(tick % ProcessMemoryRecorder.getInstance().windowSize);
                }
                history.add(totalValue);

                // Peak Value
                if (peakValue < totalValue) {
                    peakValue = totalValue;
                }

                // Average Value
                averageValue = (sampleCount * averageValue + totalValue) / (sampleCount + 1);
                sampleCount++;
            }
        }

        @Override
        public int compareTo(ProcessStats stats) {
            if (totalValue < stats.totalValue) {
                return 1;
            } else if (totalValue > stats.totalValue) {
                return -1;
            } else {
                return 0;
            }
        }

        /**
         * Lowers every tick index by one and removes as many history entries from the front as
         * indices fell below zero, so history and tickIndices stay the same length. Example:
         * indices 0 to 61 become 0 to 60, and the first history value is removed.
         */
        public void dropOldest() {
            synchronized (this) {
                ArrayList<Integer> newArray = new ArrayList<Integer>();
                int drops = 0;
                for (Integer index : tickIndices) {
                    int newIndex = index - 1;
                    if (newIndex < 0) {
                        drops++;
                    } else {
                        newArray.add(newIndex);
                    }
                }

                for (int i = 0; i < drops; i++) {
                    history.remove(0);
                }

                tickIndices.clear();
                tickIndices = newArray;
            }
        }
    }

    /**
     * Maps each process name to a list because one name can appear with different pids, and each
     * pid gets its own entry.
     */
    private final HashMap<String, ArrayList<ProcessStats>> samplesByProcess = new HashMap<>();
    /**
     * Holds a flattened copy sorted largest first, rebuilt by updateSortedSamples;
     * getSortedSamples hands out this same list object.
     */
    private final ArrayList<ProcessStats> sortedSamples = new ArrayList<>();
    private final ColorPool colorPool = new ColorPool();

    private int tick = -1;
    /**
     * Sets how many tick positions the window holds before history starts shifting.
     */
    private int windowSize = 61;

    private static class InstanceHolder {
        private static final ProcessMemoryRecorder INSTANCE = new ProcessMemoryRecorder();
    }

    public static ProcessMemoryRecorder getInstance() {
        return ProcessMemoryRecorder.InstanceHolder.INSTANCE;
    }

    protected ProcessMemoryRecorder() {
    }

    /**
     * pruneAndSave releases every color before this runs, so colors are acquired in descending
     * order of totalValue. A lone sample always gets green instead of a pooled color, and an empty
     * map leaves the list empty.
     */
    private void updateSortedSamples() {
        Set<String> processNames = samplesByProcess.keySet();
        sortedSamples.clear();
        for (String processName : processNames) {
            ArrayList<ProcessStats> samples = samplesByProcess.get(processName);
            for (ProcessStats sample : samples) {
                sortedSamples.add(sample);
            }
        }

        if (sortedSamples.size() > 1) {
            Collections.sort(sortedSamples);
            for (ProcessStats sample : sortedSamples) {
                sample.color = colorPool.acquireColor();
            }
        } else if (sortedSamples.size() == 1) {
            ProcessStats sample = sortedSamples.get(0);
            sample.color = ColorPool.getGreen();
        }
    }

    /**
     * Starts a round: the first call moves tick from -1 to 0, and every stats object stays
     * inactive until addSample refreshes it.
     */
    public void nextTick() {
        tick++;

        Set<String> keys = samplesByProcess.keySet();
        for (String key : keys) {
            ArrayList<ProcessStats> stats = samplesByProcess.get(key);
            for (ProcessStats stat : stats) {
                stat.active = false;
            }
        }
    }

    public void pruneAndSave() {
        Set<String> keys = samplesByProcess.keySet();
        HashSet<String> needRemoveKeys = new HashSet<String>();
        // Releasing all colors here lets updateSortedSamples acquire them again for the entries
        // that survive.
        colorPool.releaseAll();
        for (String key : keys) {
            ArrayList<ProcessStats> stats = samplesByProcess.get(key);

            for (ProcessStats stat : stats) {
                if (!stat.active) {
                    // The key only marks where to look; the removal loop below deletes just the
                    // inactive entries and keeps any active siblings with other pids.
                    needRemoveKeys.add(key);
                } else {
                    // Shifting starts once tick reaches windowSize, as in ProcessStats.update; with
                    // 61 the first shift happens at tick 61.
                    if (tick >= windowSize) {
                        stat.dropOldest();
                    }
                }
            }
        }

        // Remove non-active
        if (needRemoveKeys.size() > 0) {
            for (String needRemoveKey : needRemoveKeys) {
                ArrayList<ProcessStats> stats = samplesByProcess.get(needRemoveKey);
                Iterator<ProcessStats> statsIterator = stats.iterator();
                while (statsIterator.hasNext()) {
                    ProcessStats stat = statsIterator.next();
                    if (!stat.active) {
                        statsIterator.remove();
                    }
                }
                // A name with no stats left is removed entirely, so getTotalValue and the log skip
                // it.
                if (stats.size() == 0) {
                    samplesByProcess.remove(needRemoveKey);
                }
            }
        }
        // Logging runs after pruning, so only processes sampled this round are written.
        if (MonitorSettings.isSaveToDisk()) {
            MonitorLogWriter.writeSummaries(samplesByProcess, System.currentTimeMillis());
        }
        updateSortedSamples();
    }

    public ArrayList<ProcessStats> getSortedSamples() {
        return sortedSamples;
    }

    public int getWindowSize() {
        return windowSize;
    }

    /**
     * Sums the latest totalValue of every tracked entry, so the result follows the current
     * show-content mode.
     */
    public long getTotalValue() {
        long total = 0;
        Set<String> keys = samplesByProcess.keySet();
        for (String key : keys) {
            ArrayList<ProcessStats> stats = samplesByProcess.get(key);
            for (ProcessStats stat : stats) {
                total += stat.totalValue;
            }
        }
        return total;
    }

    /**
     * Skips samples whose pid is not positive or that are not selected. A match needs both name
     * and pid, so a process restarted under a new pid gets a new entry, and the old entry is
     * pruned at the next pruneAndSave.
     */
    public void addSample(ProcessMemoryInfo sample) {
        if ((sample.pid > 0) && sample.selected) {
            ArrayList<ProcessStats> samples = samplesByProcess.get(sample.processName);
            if (samples == null) {
                samples = new ArrayList<ProcessStats>();
                samplesByProcess.put(sample.processName, samples);
            }
            boolean found = false;
            for (ProcessStats stats : samples) {
                if ((stats.processName.equals(sample.processName)) && (stats.pid == sample.pid)) {
                    found = true;
                    stats.update(sample.pid, sample.dalvikMemory, sample.nativeMemory, sample.otherMemory);
                    break;
                }
            }

            if (!found) {
                ProcessStats stats = new ProcessStats(sample.processName);
                stats.color = colorPool.acquireColor();
                stats.update(sample.pid, sample.dalvikMemory, sample.nativeMemory, sample.otherMemory);
                samples.add(stats);
            }
        }
    }

    public void addSamples(ArrayList<ProcessMemoryInfo> samples) {
        for (ProcessMemoryInfo sample : samples) {
            addSample(sample);
        }
    }

    public void addSampleMap(HashMap<String, ArrayList<ProcessMemoryInfo>> processMap) {
        for (String key : processMap.keySet()) {
            ArrayList<ProcessMemoryInfo> samples = processMap.get(key);
            addSamples(samples);
        }
    }

    /**
     * Clears tracked stats and colors and rewinds tick to -1, so the next nextTick starts at 0
     * again.
     */
    public void reset() {
        samplesByProcess.clear();
        colorPool.releaseAll();
        tick = -1;
    }
}
