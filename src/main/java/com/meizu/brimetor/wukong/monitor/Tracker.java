/*
 * Abstract contract for the CPU data sources that CpuTracker delegates to. It covers availability,
 * a label, aggregate CPU counters and total time, indexed process and thread rows, and the mode
 * and column toggles that CpuView reads.
 */
package com.meizu.brimetor.wukong.monitor;

public abstract class Tracker {
    /**
     * These hold the same values as CpuTracker's mode constants, but CpuTracker compares getMode()
     * against its own copies.
     */
    public static String MODE_SIMPLE = "1";
    public static String MODE_DETAIL = "2";

    public abstract boolean isAvailable();

    public abstract int getProcessCount();

    public abstract int getThreadCount();

    public abstract String getLabel();

    public abstract CpuTracker.CpuStat getCpuStat();

    public abstract long getTotalTime();

    public abstract CpuTracker.ProcessInfo getProcess(int i);

    public abstract CpuTracker.ProcessInfo getThread(int i);

    public abstract String getMode();

    public abstract boolean isCsEnabled();

    public abstract boolean isPidEnabled();

    public abstract boolean isMemEnabled();

    public abstract void setMode(String mode);

    public abstract void setCsEnabled(boolean enabled);

    public abstract void setPidEnabled(boolean enabled);

    public abstract void setMemEnabled(boolean enabled);
}
