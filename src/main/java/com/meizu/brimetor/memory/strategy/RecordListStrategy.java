/*
 * Keeps a flat list of running processes, sorted by memory, and rebuilds it only when flagged.
 * sample() either rebuilds the list or checks it against the running processes, then fills in
 * memory and sorts. report() records the list, and checkDrift compares the recorded process total
 * with free memory to flag a rebuild. Subclasses trim the sorted list after super.sample().
 */
package com.meizu.brimetor.memory.strategy;

import com.meizu.brimetor.memory.monitor.monitorcontroler.MemoryRecorder;
import com.meizu.brimetor.memory.monitor.monitorcontroler.ProcessMemoryRecorder;
import com.meizu.brimetor.memory.monitor.monitorcontroler.ProcessInfo;
import com.meizu.brimetor.memory.monitor.monitorcontroler.ProcessMemoryInfo;
import com.meizu.brimetor.memory.monitor.monitorcontroler.ProcessUtils;

import java.util.ArrayList;
import java.util.Collections;

public abstract class RecordListStrategy extends MonitorStrategy {
    protected ArrayList<ProcessMemoryInfo> entries = new ArrayList<>();

    // 当前记录的内容是否需要按进程列表重建
    protected boolean needsRefresh;

    /**
     * Baselines for checkDrift; a lastFreeMemory of zero or less means no baseline has been taken
     * yet.
     */
    private long lastFreeMemory;
    private long lastProcessTotal;

    public RecordListStrategy() {
        needsRefresh = true;
    }

    /**
     * 检测数据记录时间是否长时间偏离实际时间，超过则重新获取进程列表
     */
    private void checkDrift() {
        long processTotal = ProcessMemoryRecorder.getInstance().getTotalValue();
        long freeMemory = MemoryRecorder.getInstance().getLatest();

        long delta = processTotal - lastProcessTotal;
        // The first check only takes both baselines. After that, for example, a change of 10000 in
        // the processes' total against 6000 in free memory differs by 4000, which is over 3000, so
        // the list is rebuilt and both baselines are reset.
        if (lastFreeMemory <= 0) {
            lastProcessTotal = processTotal;
            lastFreeMemory = freeMemory;
        } else if (Math.abs(delta - (freeMemory - lastFreeMemory)) > 3000L) {
            needsRefresh = true;
            lastProcessTotal = processTotal;
            lastFreeMemory = freeMemory;
        }
    }

    public void sample() {
        rebuildEntries();
        sortEntries();
    }

    public void report() {
        ProcessMemoryRecorder recorder = ProcessMemoryRecorder.getInstance();
        recorder.nextTick();
        recorder.addSamples(entries);

        recorder.pruneAndSave();
        checkDrift();
    }

    /**
     * When no rebuild is flagged, it checks that the processes found for the current entries match
     * them in count and in pids. Any mismatch sets the flag and returns at once, so sortEntries is
     * skipped for this round and the rebuild happens on the next sample.
     */
    protected void rebuildEntries() {
        if (!needsRefresh) {
            ArrayList<ProcessInfo> list = ProcessUtils.getProcessesForSamples(entries);
            if (list.size() != entries.size()) {
                needsRefresh = true;
                return;
            }
            for (ProcessInfo process : list) {
                boolean isExist = false;
                for (ProcessMemoryInfo entry : entries) {
                    // Only the pid is compared, and the loop has no break, so it always scans the
                    // whole list.
                    if (entry.pid == process.pid) {
                        isExist = true;
                    }
                }
                if (!isExist) {
                    needsRefresh = true;
                    return;
                }
            }
            return;
        }
        // The flag is cleared before the rebuild, so sortEntries in the same sample fills and
        // sorts the fresh list.
        needsRefresh = false;
        entries.clear();
        ArrayList<ProcessInfo> list = ProcessUtils.getRunningProcesses();
        for (ProcessInfo process : list) {
            entries.add(new ProcessMemoryInfo(process.pid, process.processName));
        }
    }

    protected void sortEntries() {
        // While a rebuild is pending, the entries keep their previous memory figures and order.
        if (needsRefresh) {
            return;
        }
        ProcessUtils.fillMemoryInfo(entries);
        // The order comes from the comparison defined by ProcessMemoryInfo; the early stop in
        // ThresholdStrategy relies on it putting larger totals first.
        Collections.sort(entries);
    }
}
