/*
 * Monitors the processes of the current foreground app, grouped under the package name of the
 * first foreground process. It reuses the mark-and-sweep refresh of KeyedStrategy: updateEntries
 * re-marks entries that are still alive by name and pid, and it adds entries for new processes.
 */
package com.meizu.brimetor.memory.strategy;

import com.meizu.brimetor.memory.monitor.monitorcontroler.ProcessInfo;
import com.meizu.brimetor.memory.monitor.monitorcontroler.ProcessMemoryInfo;
import com.meizu.brimetor.memory.monitor.monitorcontroler.ProcessUtils;

import java.util.ArrayList;

public class CurrentProcessStrategy extends ProcessListStrategy {
    public int getType() {
        return MonitorStrategy.CUR_PROC;
    }

    @Override
    protected void updateEntries() {
        ArrayList<ProcessInfo> list = ProcessUtils.getForegroundProcesses();
        // With no foreground process, nothing is marked, so the sweep that follows removes every
        // entry.
        if (list.size() == 0) {
            return;
        }

        // Every listed process is filed under this one key; keys of earlier foreground apps stay
        // in the map, and their lists empty out in the sweep.
        String currentKey = list.get(0).packageName;
        ArrayList<ProcessMemoryInfo> entries = entriesByKey.get(currentKey);
        // 新增前台应用监控项目
        if (entries == null) {
            entries = new ArrayList<ProcessMemoryInfo>();
            entriesByKey.put(currentKey, entries);
        }

        for (ProcessInfo processInfo : list) {
            boolean isExist = false;

            for (ProcessMemoryInfo entry : entries) {
                // Matching needs both name and pid, so a restarted process gets a new entry and
                // its old one is swept.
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
