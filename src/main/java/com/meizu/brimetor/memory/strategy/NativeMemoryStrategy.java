/*
 * Tracks system-wide memory through a single MemInfoHelper reader that is created once and reused.
 * The constructor reads it once to record the total memory, sample() stores free plus cached
 * kilobytes, and report() logs that figure to MemoryRecorder as free memory.
 */
package com.meizu.brimetor.memory.strategy;

import app.brimetor.MemInfoHelper;
import com.meizu.brimetor.memory.monitor.monitorcontroler.MemoryRecorder;

public class NativeMemoryStrategy extends MonitorStrategy {
    private Object handle;
    private long usage;

    public NativeMemoryStrategy() {
        handle = MemInfoHelper.createMemInfoReader();
        MemInfoHelper.readMemInfo(handle);
        MemoryRecorder.getInstance().setTotalMemory(MemInfoHelper.getTotalSizeKb(handle));
    }

    public void sample() {
        MemInfoHelper.readMemInfo(handle);
        // For example, 200000 kB free and 300000 kB cached are stored as 500000 kB.
        usage = MemInfoHelper.getFreeSizeKb(handle) + MemInfoHelper.getCachedSizeKb(handle);
    }


    public void report() {
        MemoryRecorder recorder = MemoryRecorder.getInstance();
        recorder.recordTick();
        recorder.recordFreeMemory(usage);

        recorder.trimHistory();
    }
}
