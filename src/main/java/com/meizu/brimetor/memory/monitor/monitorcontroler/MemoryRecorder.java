/*
 * Keeps a single process-wide history of free-memory samples for a chart. recordTick advances a
 * shared sample counter. recordFreeMemory appends a sample to the SampleSeries, and also to a log
 * when saving to disk is on. trimHistory shifts the window once the counter reaches maxSamples.
 * SampleSeries reads the counter and limit from the singleton, so its indexes only make sense for
 * the series owned by that instance.
 */
package com.meizu.brimetor.memory.monitor.monitorcontroler;

import java.util.ArrayList;

public class MemoryRecorder
{
    private static MemoryRecorder instance;
    private long totalMemory;
    private int maxSamples = 61;
    private SampleSeries samples = new SampleSeries("");
    /**
     * Starts at -1 so the first recordTick makes it 0, the first chart position.
     */
    private int sampleIndex = -1;

    protected MemoryRecorder()
    {
    }

    public static MemoryRecorder getInstance()
    {
        if (instance == null)
            instance = new MemoryRecorder();
        return instance;
    }

    public void recordTick()
    {
        samples.color = ColorPool.getGreen();
        sampleIndex += 1;
    }

    public void trimHistory()
    {
        // Below the limit every sample still has its own position, so nothing is shifted.
        if (sampleIndex < maxSamples)
            return;
        samples.removeOldSamples();
    }

    public SampleSeries getSamples()
    {
        return samples;
    }

    public long getLatest()
    {
        return samples.current;
    }

    public long getTotalMemory()
    {
        return totalMemory;
    }

    public void recordFreeMemory(long free)
    {
        samples.addSample(0, free);
        if (MonitorSettings.isSaveToDisk())
            MonitorLogWriter.appendPairLine("free_memory", System.currentTimeMillis(), free);
    }

    public void setTotalMemory(long memory)
    {
        totalMemory = memory;
    }

    public static class SampleSeries
    {
        public long average;
        public int color;
        private int count;
        public long current;
        public ArrayList<Integer> indexes = new ArrayList<Integer>();
        public long peak;
        public ArrayList<Long> values = new ArrayList<Long>();

        public SampleSeries(String name)
        {
        }

        public void addSample(int index, long sample)
        {
            synchronized (this)
            {
                current = sample;
                if (MemoryRecorder.getInstance().sampleIndex < MemoryRecorder.getInstance().maxSamples)
                {
                    // While the counter is below 61 the index equals the counter; after that each
                    // new sample lands at 61, one past the last position, and trimHistory shifts
                    // it into range.
                    indexes.add(MemoryRecorder.getInstance().sampleIndex % MemoryRecorder.getInstance().maxSamples);
                    values.add(sample);
                }
                else
                {
                    indexes.add(MemoryRecorder.getInstance().maxSamples);
                    values.add(sample);
                }
                if (peak < sample)
                    peak = sample;
                // Running mean in integer math: an average of 100 over one sample plus a sample of
                // 201 gives (100 + 201) / 2 = 150.
                average = (average * count + sample) / (count + 1);
                count += 1;
            }
        }

        // Shifts every index down by one and drops the values whose index falls below zero.
        public void removeOldSamples()
        {
            synchronized (this)
            {
                int drops = 0;
                ArrayList<Integer> newIndexes = new ArrayList<Integer>();
                for (Integer index : indexes)
                {
                    int newIndex = index - 1;
                    if (newIndex < 0)
                        drops += 1;
                    else
                        newIndexes.add(newIndex);
                }
                // Values are removed from the front, so each dropped index must belong to one of
                // the oldest values.
                for (int i = 0; i < drops; i++)
                    values.remove(0);
                indexes.clear();
                indexes = newIndexes;
            }
        }
    }
}
