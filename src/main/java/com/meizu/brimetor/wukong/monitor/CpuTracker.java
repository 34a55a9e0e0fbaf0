/*
 * Exposes CPU statistics, per-process and per-thread rows, and display options to the monitor by
 * forwarding every call to one Tracker chosen at construction: ProxyCpuTracker on Oreo or later,
 * LocalCpuTracker otherwise. The nested CpuStat and ProcessInfo are plain data holders that the
 * delegate returns and CpuView renders.
 */
package com.meizu.brimetor.wukong.monitor;

import android.content.Context;

import app.brimetor.CommonUtil;

import com.meizu.brimetor.wukong.MonitorSource;

public class CpuTracker extends MonitorSource {
    /**
     * Aggregate CPU time counters; CpuView divides each by getTotalTime to get percentages.
     */
    public static class CpuStat {
        public long idle;
        public long iowait;
        public long irq;
        public long softirq;
        public long system;
        public long user;
    }

    /**
     * One row of the process or thread table. CpuView shows memory after dividing it by 1048576,
     * and takes userTime plus systemTime over the total time as the row's CPU share.
     */
    public static class ProcessInfo {
        public String group;
        public String name;
        public final int pid;
        public long memory;
        public int systemTime;
        public String threadName;
        public int userTime;

        public ProcessInfo(int pid) {
            this.pid = pid;
        }
    }
    public static String MODE_SIMPLE = "1";
    public static String MODE_DETAIL = "2";

    private Tracker delegate;

    public CpuTracker(Context context) {
        super(context);
        // The delegate is fixed for the object's lifetime; the mode and column toggles set later
        // are stored in it, not here.
        delegate = CommonUtil.isOreoOrLater() ? new ProxyCpuTracker() : new LocalCpuTracker();
    }

    @Override
    public String getText() {
        return delegate.getLabel();
    }

    @Override
    public boolean isActive() {
        return delegate.isAvailable();
    }

    public int getProcessCount() {
        return delegate.getProcessCount();
    }

    public int getThreadCount() {
        return delegate.getThreadCount();
    }

    public CpuStat getCpuStat() {
        return delegate.getCpuStat();
    }

    public long getTotalTime() {
        return delegate.getTotalTime();
    }

    public ProcessInfo getProcess(int i) {
        return delegate.getProcess(i);
    }

    public ProcessInfo getThread(int i) {
        return delegate.getThread(i);
    }

    /**
     * Mode strings are compared case-insensitively against "1" and "2"; any other value makes both
     * isSimpleMode and isDetailMode false.
     */
    public boolean isSimpleMode() {
        return delegate.getMode().equalsIgnoreCase(MODE_SIMPLE);
    }

    public boolean isCsEnabled() {
        return delegate.isCsEnabled();
    }

    public boolean isPidEnabled() {
        return delegate.isPidEnabled();
    }

    public boolean isMemEnabled() {
        return delegate.isMemEnabled();
    }

    public boolean isDetailMode() {
        return delegate.getMode().equalsIgnoreCase(MODE_DETAIL);
    }

    public void setMode(String mode) {
        delegate.setMode(mode);
    }

    public void setCsEnabled(boolean csEnabled) {
        delegate.setCsEnabled(csEnabled);
    }

    public void setPidEnabled(boolean pidEnabled) {
        delegate.setPidEnabled(pidEnabled);
    }

    public void setMemEnabled(boolean memEnabled) {
        delegate.setMemEnabled(memEnabled);
    }
}
