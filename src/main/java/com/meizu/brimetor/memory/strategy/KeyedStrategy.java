/*
 * Samples memory for processes grouped under string keys, here process names, and hands the groups
 * to ProcessMemoryRecorder. sample() first refreshes: it clears every selected flag, lets
 * updateEntries re-mark or add entries for processes found running, and removes what stayed
 * unmarked; it then fills in memory figures for every group. report() pushes whatever the last
 * sample left. Subclasses change how running processes map to keys by overriding updateEntries and
 * getType.
 */
package com.meizu.brimetor.memory.strategy;

import com.meizu.brimetor.memory.monitor.monitorcontroler.ProcessMemoryRecorder;
import com.meizu.brimetor.memory.monitor.monitorcontroler.ProcessInfo;
import com.meizu.brimetor.memory.monitor.monitorcontroler.ProcessMemoryInfo;
import com.meizu.brimetor.memory.monitor.monitorcontroler.ProcessUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class KeyedStrategy extends MonitorStrategy {
    // 多进程名记录
    protected HashMap<String, ArrayList<ProcessMemoryInfo>> entriesByKey = new HashMap<>();

    public KeyedStrategy() {
    }

    /**
     * A null list leaves the map empty, so sampling finds nothing to track.
     */
    public KeyedStrategy(ArrayList<String> processNames) {
        initKeys(processNames);
    }

    /**
     * Duplicate names collapse into one key with a single empty list.
     */
    private void initKeys(ArrayList<String> processNames) {
        entriesByKey.clear();
        if (processNames == null) {
            return;
        }

        for (String key : processNames) {
            entriesByKey.put(key, new ArrayList<ProcessMemoryInfo>());
        }
    }

    /**
     * 重置有效记录标记，未被重新标记的记录将在 sweepUnmarked 中清除
     */
    private void clearMarks() {
        Iterator<String> keys = entriesByKey.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            Iterator<ProcessMemoryInfo> iter = entriesByKey.get(key).iterator();
            while (iter.hasNext()) {
                ProcessMemoryInfo entry = iter.next();
                entry.selected = false;
            }
        }
    }

    /**
     * Entries are removed through the iterator so the lists can change during traversal; keys stay
     * in the map even when their list becomes empty.
     */
    private void sweepUnmarked() {
        Iterator<String> keys = entriesByKey.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            Iterator<ProcessMemoryInfo> iter = entriesByKey.get(key).iterator();
            while (iter.hasNext()) {
                ProcessMemoryInfo entry = iter.next();
                if (!entry.selected) {
                    iter.remove();
                }
            }
        }
    }

    private void fillMemoryInfo() {
        Set<String> keys = entriesByKey.keySet();
        if (keys.size() == 0) {
            return;
        }

        for (String key : keys) {
            ArrayList<ProcessMemoryInfo> list = entriesByKey.get(key);
            ProcessUtils.fillMemoryInfo(list);
        }
    }

    @Override
    public int getType() {
        return NAME_LIST;
    }

    public void sample() {
        refresh();
        fillMemoryInfo();
    }

    /**
     * Reads entriesByKey as the last sample() left it, so calling this without a new sample
     * reports the previous round again.
     */
    public void report() {
        ProcessMemoryRecorder recorder = ProcessMemoryRecorder.getInstance();
        recorder.nextTick();
        recorder.addSampleMap(entriesByKey);

        recorder.pruneAndSave();
    }

    /**
     * The order matters: marks must be cleared before updateEntries sets them, or the sweep would
     * keep entries for processes that have exited.
     */
    protected void refresh() {
        clearMarks();
        updateEntries();
        sweepUnmarked();
    }

    protected void updateEntries() {
        ArrayList<ProcessInfo> list = ProcessUtils.getProcessesByName(entriesByKey.keySet());
        for (ProcessInfo processInfo : list) {
            ArrayList<ProcessMemoryInfo> entries = entriesByKey.get(processInfo.processName);
            // A process whose name is not a key is skipped, so no key is ever added here.
            if (entries == null) {
                continue;
            }

            boolean isExist = false;
            for (ProcessMemoryInfo entry : entries) {
                if (processInfo.processName.equals(entry.processName) && entry.pid == processInfo.pid) {
                    isExist = true;
                    entry.selected = true;
                    break;
                }
            }
            if (!isExist) {
                entries.add(new ProcessMemoryInfo(processInfo.pid, processInfo.processName));
            }
        }
    }
}
