/*
 * Holds one process's memory split into dalvik, native and other parts plus their sum, and orders
 * processes by that sum. New entries start selected.
 */
package com.meizu.brimetor.memory.monitor.monitorcontroler;

public class ProcessMemoryInfo implements Comparable<ProcessMemoryInfo>
{
    public long dalvikMemory;
    public long nativeMemory;
    public long otherMemory;
    public int pid = -1;
    public String processName;
    public boolean selected;
    public long totalMemory;

    public ProcessMemoryInfo(int pid, String name)
    {
        this.pid = pid;
        this.processName = name;
        selected = true;
    }

    @Override
    public int compareTo(ProcessMemoryInfo another)
    {
        // Larger totals come first, so sorting a list puts the biggest process at index 0.
        if (totalMemory < another.totalMemory)
            return 1;
        if (totalMemory > another.totalMemory)
            return -1;
        return 0;
    }

    public void update(int pid, long dalvik, long nativ, long other)
    {
        this.pid = pid;
        dalvikMemory = dalvik;
        nativeMemory = nativ;
        otherMemory = other;
        // The total is the plain sum: 10 + 20 + 5 gives 35.
        totalMemory = dalvik + nativ + other;
    }
}
