/*
 * Groups monitored processes by package name rather than by process name: each key is a package,
 * and its list holds every running process of that package. Refreshing, filling and reporting are
 * inherited from KeyedStrategy.
 */
package com.meizu.brimetor.memory.strategy;

import com.meizu.brimetor.memory.monitor.monitorcontroler.ProcessInfo;
import com.meizu.brimetor.memory.monitor.monitorcontroler.ProcessMemoryInfo;
import com.meizu.brimetor.memory.monitor.monitorcontroler.ProcessUtils;

import java.util.ArrayList;

public class ProcessListStrategy extends KeyedStrategy {
    /**
     * Leaves the map empty, so nothing is tracked until keys are added.
     */
    public ProcessListStrategy() {
    }

    /**
     * The no-argument superclass constructor runs first and leaves the map empty; this class's own
     * initKeys then fills it, because the superclass version is private.
     */
    public ProcessListStrategy(ArrayList<String> processNames) {
        initKeys(processNames);
    }

    private void initKeys(ArrayList<String> processNames) {
        entriesByKey.clear();
        if (processNames == null) {
            return;
        }

        for (String key : processNames) {
            entriesByKey.put(key, new ArrayList<ProcessMemoryInfo>());
        }
    }

    @Override
    public int getType() {
        return PROC_LIST;
    }

    @Override
    protected void updateEntries() {
        ArrayList<ProcessInfo> list = ProcessUtils.getProcessesByPackage(entriesByKey.keySet());
        for (ProcessInfo processInfo : list) {
            // The key comes from the package, so several differently named processes of one app
            // share a single list.
            String key = processInfo.packageName;
            ArrayList<ProcessMemoryInfo> entries = entriesByKey.get(key);
            if (entries == null) {
                continue;
            }

            boolean isExist = false;
            for (ProcessMemoryInfo entry : entries) {
                // An entry matches only on both name and pid, so a process that restarts with a
                // new pid gets a new entry.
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
