/*
 * Keeps only the leading entries of the sorted list whose totalMemory reaches a threshold, after
 * the base class has rebuilt and sorted it.
 */
package com.meizu.brimetor.memory.strategy;

import com.meizu.brimetor.memory.monitor.monitorcontroler.ProcessMemoryInfo;

import java.util.ArrayList;

public class ThresholdStrategy extends RecordListStrategy {
    private int threshold;

    /**
     * @param thres 需要监控的进程的内存占用阈值
     */
    public ThresholdStrategy(float thres) {
        needsRefresh = true;
        // The threshold is scaled by 1000 and rounded to the nearest integer; for example, 1.5
        // becomes 1500.5 and then 1500.
        threshold = (int) (thres * 1000 + 0.5f);
    }

    public int getType() {
        return MonitorStrategy.THRES_LIST;
    }

    @Override
    public void sample() {
        super.sample();
        ArrayList<ProcessMemoryInfo> newList = new ArrayList<>();
        // The loop stops at the first entry below the threshold, so every entry after it is
        // dropped.
        for (int i = 0; i < entries.size() && entries.get(i).totalMemory >= threshold; i++) {
            newList.add(entries.get(i));
        }
        entries = newList;
    }
}
