package com.meizu.brimetor.memory.strategy;

import com.meizu.brimetor.memory.monitor.monitorcontroler.MemoryRecorder;
import com.meizu.brimetor.memory.monitor.monitorcontroler.MemoryRecorder2;
import com.meizu.brimetor.memory.monitor.monitorcontroler.ProcessInfo;
import com.meizu.brimetor.memory.monitor.monitorcontroler.ProcessMemoryInfo;
import com.meizu.brimetor.memory.monitor.monitorcontroler.ProcessUtils;

import java.util.ArrayList;
import java.util.Collections;

public abstract class RecordListStrategy extends MonitorStrategy {
    protected ArrayList<ProcessMemoryInfo> entries = new ArrayList<>();

    // 当前记录的内容是否需要按进程列表重建
    protected boolean needsRefresh;

    private long lastCheckValue;
    private long lastCheckTime;

    public RecordListStrategy() {
        needsRefresh = true;
    }

    /**
     * 检测数据记录时间是否长时间偏离实际时间，超过则重新获取进程列表
     */
    private void checkDrift() {
        long curTick = MemoryRecorder2.getInstance().getTotalValue();
        long lastTick = MemoryRecorder.getInstance().getLatest();

        long delta = curTick - lastCheckTime;
        // The first check only takes both baselines. After that, for example, 10000 elapsed on one
        // recorder against 6000 on the other differ by 4000, which is over 3000, so the list is
        // rebuilt and both baselines are reset.
        if (lastCheckValue <= 0) {
            lastCheckTime = curTick;
            lastCheckValue = lastTick;
        } else if (Math.abs(delta - (lastTick - lastCheckValue)) > 3000L) {
            needsRefresh = true;
            lastCheckTime = curTick;
            lastCheckValue = lastTick;
        }
    }

    public void sample() {
        rebuildEntries();
        sortEntries();
    }

    public void report() {
        MemoryRecorder2 recorder = MemoryRecorder2.getInstance();
        recorder.nextTick();
        recorder.addSamples(entries);

        recorder.pruneAndSave();
        checkDrift();
    }

    protected void rebuildEntries() {
        // While no refresh is pending, only check that the sampled processes still match the
        // entries by count and pid. Any mismatch flags a refresh and leaves the entries unchanged
        // for this round.
        if (!needsRefresh) {
            ArrayList<ProcessInfo> list = ProcessUtils.getProcessesForSamples(entries);
            if (list.size() != entries.size()) {
                needsRefresh = true;
                return;
            }
            for (ProcessInfo process : list) {
                boolean isExist = false;
                for (ProcessMemoryInfo entry : entries) {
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
        // Rebuild from all running processes; sortEntries fills in their memory in the same
        // sample.
        needsRefresh = false;
        entries.clear();
        ArrayList<ProcessInfo> list = ProcessUtils.getRunningProcesses();
        for (ProcessInfo process : list) {
            entries.add(new ProcessMemoryInfo(process.pid, process.processName));
        }
    }

    protected void sortEntries() {
        // Entries are stale until the next rebuild, so they are neither filled nor sorted.
        if (needsRefresh) {
            return;
        }
        ProcessUtils.fillMemoryInfo(entries);
        Collections.sort(entries);
    }
}
