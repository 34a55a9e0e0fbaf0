/*
 * Samples system-wide and per-process CPU time from procfs and exposes the per-sample deltas
 * through the Tracker interface. Each isAvailable call is one sample. It reads the aggregate
 * counters from /proc/stat and turns them into deltas against the previous sample. It then runs
 * scanProcesses over /proc, which merges the current pids into a pid-sorted ProcessEntry list and
 * recurses into each process's task directory for its threads. The count and index accessors read
 * lists that buildSortedLists builds lazily and caches until the next sample clears listsBuilt.
 */
package com.meizu.brimetor.wukong.monitor;

import android.annotation.SuppressLint;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Log;

import app.brimetor.ProcessHelper;
import com.meizu.brimetor.wukong.monitor.CpuTracker.CpuStat;
import com.meizu.brimetor.wukong.monitor.CpuTracker.ProcessInfo;
import com.meizu.brimetor.settings.ApplicationImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LocalCpuTracker extends Tracker {

    /**
     * Compared against MODE_SIMPLE and MODE_DETAIL in buildSortedLists; any other value leaves
     * both active lists unsorted.
     */
    private String sortMode;
    /**
     * readCpusets turns on readCpuset during scans; readStartTimes turns on the
     * ProcessHelper.getPss call that fills startTime.
     */
    private boolean readTasks, readCpusets, readStartTimes;
    /**
     * Multiplier from procfs counter units to milliseconds, following the jiffies note in
     * scanProcesses; for example 250 counted units become 2500 ms.
     */
    private final long clockTicks;

    /**
     * Scratch buffers reused by every readProcFile call; the code takes the process name from
     * statNames[0] and utime and stime from statValues[1] and [2], and reads user, nice, system,
     * idle, iowait, irq and softirq from cpuValues[0] through [6].
     */
    private final String[] statNames = new String[3];
    private final long[] statValues = new long[3];
    private final long[] cpuValues = new long[7];

    /**
     * Every known top-level entry in ascending pid order, including entries not alive in this
     * sample; scanProcesses depends on this order for its merge.
     */
    private final ArrayList<ProcessEntry> processes = new ArrayList<>();
    private final ArrayList<ProcessEntry> activeProcesses = new ArrayList<>();
    private final ArrayList<ProcessEntry> activeTasks = new ArrayList<>();

    /**
     * Cleared after each successful sample so the next count or index query rebuilds the active
     * lists.
     */
    private boolean listsBuilt;

    /**
     * The last* fields hold cumulative milliseconds from the previous /proc/stat read, and the
     * public fields hold the differences from that read.
     */
    private long lastUser, lastSystem, lastIowait, lastIrq, lastSoftIrq, lastIdle;
    public long user, system, iowait, irq, softIrq, idle, total;

    /**
     * Pid arrays handed back to ProcessHelper.getPids for reuse; taskIds is shared by the thread
     * scans of every process.
     */
    private int pids[];
    private int taskIds[];

    /**
     * Passed as includeThreads to the top-level scan, so processes first seen on the first sample
     * are not marked alive in it.
     */
    private boolean firstSample = true;

    // field flags for /proc/<pid>/stat; 4640 outputs a string, 8224 outputs a long
    private static final int[] PID_STAT_FORMAT = new int[] {
            32,   // 0: pid
            4640, // 1: name, in parentheses
            32,   // 2: state
            32,   // 3: ppid
            32,   // 4: pgrp
            32,   // 5: session
            32,   // 6: tty_nr
            32,   // 7: tpgid
            32,   // 8: flags
            32,   // 9: minflt
            32,   // 10: cminflt
            32,   // 11: majflt
            32,   // 12: cmajflt
            8224, // 13: utime
            8224, // 14: stime
    };

    // field flags for the first line of /proc/stat; every value after the label is output as a long
    private static final int[] CPU_STAT_FORMAT = new int[] {
            288,  // "cpu" label
            8224, // user
            8224, // nice
            8224, // system
            8224, // idle
            8224, // iowait
            8224, // irq
            8224, // soft irq
    };

    /**
     * Orders by combined user+system delta, largest first; ties put new entries first, then
     * replaced ones. For example, deltas of 30 and 20 sort the 30 entry ahead.
     */
    private static final Comparator<ProcessEntry> CPU_DELTA_ORDER = new Comparator<ProcessEntry>() {
        @Override
        public final int compare(ProcessEntry sa,
                                 ProcessEntry sb) {
            int tA = sa.userDelta + sa.systemDelta;
            int tB = sb.userDelta + sb.systemDelta;
            if (tA != tB) {
                return (tA > tB ? -1 : 1);
            }
            if (sa.isNew != sb.isNew) {
                return (sa.isNew ? -1 : 1);
            }
            if (sa.replaced != sb.replaced) {
                return (sa.replaced ? -1 : 1);
            }
            return 0;
        }
    };

    /**
     * Starts in detail mode with cpuset reads, task reads and start-time reads all off.
     */
    public LocalCpuTracker() {
        firstSample = true;
        sortMode = MODE_DETAIL;
        readStartTimes = false;
        clockTicks = 10;
    }

    /**
     * Rebuilds the two active lists from processes once per sample. Entries not alive are dropped,
     * and so is the entry whose command equals this app's package name. A process with more than
     * one task adds its live tasks to activeTasks, and each task records the process command as
     * its parentCommand. Any other process is added to activeTasks as its own single thread.
     */
    private void buildSortedLists() {

        if (!listsBuilt) {

            activeProcesses.clear();
            activeTasks.clear();

            int totalProcesses = processes.size();
            for (int i = 0 ; i < totalProcesses ; i++) {
                final ProcessEntry pe = processes.get(i);

                if (!pe.alive) {
                    continue;
                }

                if (pe.command.equals(ApplicationImpl.getAppContext().getPackageName())) {
                    continue;
                }

                activeProcesses.add(pe);

                // tasks is null for thread entries, so only top-level entries can contribute
                // separate tasks.
                if (pe.tasks != null && pe.tasks.size() > 1) {
                    pe.activeTasks.clear();
                    int totalTasks = pe.tasks.size();
                    for (int j = 0 ; j < totalTasks ; j++) {
                        final ProcessEntry te = pe.tasks.get(j);
                        if (!te.alive) {
                            continue;
                        }
                        pe.activeTasks.add(te);
                        te.parentCommand = pe.command;
                        activeTasks.add(te);
                    }
                } else {
                    pe.parentCommand = pe.command;
                    activeTasks.add(pe);
                }
            }

            // Simple mode sorts only the process list and detail mode only the thread list; the
            // other list keeps pid order.
            if (sortMode.equalsIgnoreCase(MODE_SIMPLE)) {
                Collections.sort(activeProcesses, CPU_DELTA_ORDER);
            }

            if (sortMode.equalsIgnoreCase(MODE_DETAIL)) {
                Collections.sort(activeTasks, CPU_DELTA_ORDER);
            }

            listsBuilt = true;
        }
    }

    /**
     * Scans the pids listed in {@code dir} and updates {@code processes}, which is kept sorted
     * by pid, with the CPU times read from each stat file.
     */
    private int[] scanProcesses(String dir,
                                int parentPid,
                                boolean includeThreads,
                                int pids[],
                                ArrayList<ProcessEntry> processes) {

        // get a list of running processes -- reuse the same array whenever possible, to reduce
        // the number of allocations
        pids = ProcessHelper.getPids(dir, pids);
        // A null result from getPids is treated as an empty pid list.
        int totalPids = pids == null ? 0 : pids.length;

        // Two-pointer merge: oldIndex walks the pid-sorted list while i walks the fresh pids,
        // which the merge assumes arrive in ascending order.
        int oldIndex = 0;
        int numberOfOldProcesses = processes.size();

        // iterate over all current processes
        for ( int i = 0 ; i < totalPids ; i += 1 ) {
            int newPid = pids[i];
            // Scanning stops at the first negative entry, and anything after it in the reused
            // array is ignored.
            if (newPid < 0) {
                break;
            }

            // get the existing entry for this process, if possible
            ProcessEntry oldProc = null;
            if (oldIndex < numberOfOldProcesses) {
                oldProc = processes.get(oldIndex);
            }

            // if this process is pre-existing, update its CPU times
            if (oldProc != null && oldProc.pid == newPid) {
                oldProc.isNew = false;
                // alive is set back to true only after a successful read that shows changed CPU
                // times. Entries whose stat read fails, or whose times did not move, are left out
                // of the active lists for this sample.
                oldProc.alive = false;
                oldIndex += 1;

                if (oldProc.valid) {

                    final long now = SystemClock.uptimeMillis();
                    final long[] procStatValues = statValues;

                    // read in the 1-line stats file for this process
                    if (!ProcessHelper.readProcFile(oldProc.statPath.toString(),
                            PID_STAT_FORMAT, null, procStatValues, null)) {
                        // On a failed read the entry stays in the list with its previous counters,
                        // so a later sample can still compute deltas.
                        continue;
                    }

                    // convert from jiffies (1/100 sec) to milliseconds
                    final long user = procStatValues[1] * clockTicks;
                    final long system = clockTicks * procStatValues[2];

                    // no CPU time used since the last sample
                    if (user == oldProc.prevUserTicks && system == oldProc.prevSystemTicks) {

                        oldProc.userDelta = oldProc.systemDelta = 0;
                        oldProc.changed = false;

                        continue;
                    }

                    oldProc.changed = true;

                    // update cmdline so we can get the app name
                    readCmdline(oldProc);

                    if (readCpusets) {
                        readCpuset(oldProc);
                    }

                    // Only top-level entries (parentPid -1) look up start times and scan threads,
                    // so the recursion is one level deep.
                    if (parentPid < 0) {

                        if (readStartTimes) {
                            oldProc.startTime = ProcessHelper.getPss(oldProc.pid);
                        }

                        // scan the threads of this process
                        if(oldProc.tasks != null) {
                            taskIds = scanProcesses(oldProc.taskPath, newPid, false, taskIds, oldProc.tasks);
                        }

                    }

                    // store how long ago the last sample was
                    oldProc.elapsedMillis = now - oldProc.lastSeen;
                    oldProc.lastSeen = now;

                    // store the CPU deltas for this process
                    oldProc.userDelta = (int) (user - oldProc.prevUserTicks);
                    oldProc.systemDelta = (int) (system - oldProc.prevSystemTicks);

                    // store the new CPU times for the process
                    oldProc.prevUserTicks = user;
                    oldProc.prevSystemTicks = system;

                    oldProc.alive = true;
                }
                continue;
            }

            // Because the equal case was handled above, this means the old pid is missing from the
            // new list. The entry is removed and i is stepped back so the same new pid is compared
            // with the next old entry. For example, with old [5,7] and new [7], 5 is removed and 7
            // then matches.
            if (oldProc != null && oldProc.pid <= newPid) {
                // a lower pid that is no longer listed: this process has gone away
                oldProc.userDelta = 0;
                oldProc.systemDelta = 0;

                oldProc.replaced = true;
                oldProc.alive = true;

                oldProc.startTime = -1;

                processes.remove(oldIndex);
                numberOfOldProcesses -= 1;
                i -= 1;
            } else {
                // we haven't seen this proc before, so create a new entry for it
                ProcessEntry newProc = new ProcessEntry(newPid, parentPid);
                processes.add(oldIndex, newProc);
                oldIndex += 1;
                numberOfOldProcesses += 1;
                // stat segment has the process name in parenthesis
                final String[] procStatNames = statNames;
                final long[] procStatValues = statValues;

                // read in the 1-line stats file for this process (named for the PID)
                newProc.lastSeen = SystemClock.uptimeMillis();
                if (ProcessHelper.readProcFile(newProc.statPath.toString(),
                        PID_STAT_FORMAT, procStatNames, procStatValues, null)) {
                    newProc.valid = true;
                    newProc.name = procStatNames[0];
                    newProc.prevUserTicks = procStatValues[1] * clockTicks;
                    newProc.prevSystemTicks = procStatValues[2] * clockTicks;
                } else {
                    // valid stays false, so later samples skip this entry's update block and it is
                    // never marked alive.
                    newProc.name = "<unknown>";
                    newProc.prevUserTicks = newProc.prevSystemTicks = 0;
                }

                readCmdline(newProc);

                if (readCpusets) {
                    readCpuset(newProc);
                }

                if (parentPid < 0) {

                    if (readStartTimes) {
                        newProc.startTime = ProcessHelper.getPss(newProc.pid);
                    }

                    // scan the threads of this process
                    if(newProc.tasks != null) {
                        // Threads of a newly found process are scanned with includeThreads true,
                        // while threads of an existing process use false.
                        taskIds = scanProcesses(newProc.taskPath, newPid, true, taskIds, newProc.tasks);
                    }
                }

                // no CPU deltas until the next sample
                newProc.userDelta = 0;
                newProc.systemDelta = 0;

                newProc.isNew = true;

                // With includeThreads true (the first top-level sample, and the threads of a newly
                // found process) new entries stay inactive until a later sample reads changed
                // times.
                if (!includeThreads && newProc.valid) {
                    newProc.alive = true;
                }
            }
        }

        // if there's at least one "old" process remaining in the list, that means that those
        // processes didn't match up with any of the pids from the file, so they've died
        while (oldIndex < numberOfOldProcesses) {
            processes.remove(oldIndex);
            numberOfOldProcesses -= 1;
        }

        // Returned so the caller can pass the same array to the next scan.
        return (pids);
    }

    /**
     * Replaces the stored cpuset name only when a non-empty NUL-terminated token is read; an
     * unreadable file keeps the previous name.
     */
    private void readCpuset(final ProcessEntry proc) {
        if(proc.cpusetPath != null) {
            String cpusetName = readFileToken(proc.cpusetPath, '\0');
            if (cpusetName != null &&
                    cpusetName.length() >= 1
                    && !cpusetName.equals(proc.cpusetName)) {
                proc.cpusetName = cpusetName;
            }
        }
    }

    /**
     * Re-reads cmdline only while command is unset or still "app_process" or "<pre-initialized>".
     * It keeps the text after the last slash, so "/system/bin/foo" becomes "foo", and the whole
     * string is used when the slash is first or last. Thread entries have a null cmdlinePath,
     * which makes the FileInputStream constructor throw inside readFileToken, so those entries
     * fall back to their stat name.
     */
    private void readCmdline(final ProcessEntry proc) {
        String cmdline = proc.command;
        if (cmdline == null || cmdline.equals("app_process") || proc.command.equals("<pre-initialized>")) {
            String newCmdline = readFileToken(proc.cmdlinePath, '\0');
            // Tokens of length 0 or 1 are ignored, and the current command or stat name is used
            // instead.
            if (newCmdline != null && newCmdline.length() > 1) {
                int cmdEndIdx = newCmdline.lastIndexOf("/");
                if (cmdEndIdx > 0 && cmdEndIdx < newCmdline.length() - 1) {
                    cmdline = newCmdline.substring(cmdEndIdx + 1);
                } else {
                    cmdline = newCmdline;
                }
            }
            if (cmdline == null) {
                cmdline = proc.name;
            }
        }
        if (proc.command == null || !cmdline.equals(proc.command)) {
            proc.command = cmdline;
        }
    }


    /**
     * Reads at most one buffer of the file with a single read call and returns the bytes before
     * the first terminator, decoded with the platform default charset. It returns null on an empty
     * read or any exception. StrictMode disk reads are allowed for the call and the caller's
     * policy is restored in finally.
     */
    private String readFileToken(String file, char terminator) {

        StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskReads();

        // read the whole buffer
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            int numberOfBytes = inputStream.read(readBuffer);
            inputStream.close();
            if (numberOfBytes > 0) {
                // Consume until terminator
                int i = 0;
                for ( ; i < numberOfBytes ; i++) {
                    if (readBuffer[i] == terminator) {
                        break;
                    }
                }
                return new String(readBuffer, 0, i);
            }
        } catch (Exception e) {
            Log.e("MzLocalCpuTracker", "read file fail, path=" + file);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            StrictMode.setThreadPolicy(savedPolicy);
        }

        return null;
    }

    /**
     * Shared scratch buffer for readFileToken; any file content past its 4096 bytes is not seen.
     */
    private byte[] readBuffer = new byte[4096];

    @Override
    public int getProcessCount() {
        // Builds the active lists if this sample has not built them yet; getProcess and getThread
        // do not, so a count query should come first after each sample.
        buildSortedLists();
        return activeProcesses.size();
    }

    @Override
    public int getThreadCount() {
        buildSortedLists();
        return activeTasks.size();
    }

    /**
     * Reports the last sample's deltas in milliseconds, in the order user, system, idle, iowait,
     * softirq, irq.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public String getLabel() {
        return String.format(
                "CPU{\"time\":{\"user\": %d, \"system\": %d, \"idle\": %d, \"iowait\": %d, \"sirq\": %d, \"hirq\": %d}}",
                user,
                system,
                idle,
                iowait,
                softIrq,
                irq);
    }

    @Override
    public String getMode() {
        return sortMode;
    }

    @Override
    public CpuStat getCpuStat() {
        // Returns a snapshot of the deltas, so later samples do not change a stat already
        // returned.
        CpuStat stat =  new CpuStat();
        stat.user = user;
        stat.system = system;
        stat.iowait = iowait;
        stat.irq = irq;
        stat.softirq = softIrq;
        stat.idle = idle;
        return stat;
    }

    @Override
    public long getTotalTime() {
        return total;
    }

    @Override
    public ProcessInfo getProcess(int i) {
        // Indexes the cached list as last built; the index must be below the last getProcessCount
        // result.
        return toProcess(activeProcesses.get(i));
    }

    @Override
    public ProcessInfo getThread(int i) {
        // Same contract as getProcess, against the thread list and getThreadCount.
        return toProcess(activeTasks.get(i));
    }

    @Override
    public boolean isCsEnabled() {
        return readCpusets;
    }

    @Override
    public boolean isPidEnabled() {
        return readTasks;
    }

    @Override
    public boolean isMemEnabled() {
        return readStartTimes;
    }

    @Override
    public void setMode(String mode) {
        this.sortMode = mode;
    }

    @Override
    public void setCsEnabled(boolean enabled) {
        this.readCpusets = enabled;
    }

    @Override
    public void setPidEnabled(boolean enabled) {
        this.readTasks = enabled;
    }

    @Override
    public void setMemEnabled(boolean enabled) {
        this.readStartTimes = enabled;
    }

    /**
     * Samples /proc/stat and all processes; returns false if /proc/stat can't be read or any
     * of the CPU deltas is negative.
     */
    @Override
    public boolean isAvailable() {

        // collect the latest cpu usage from /proc/stat

        final long[] cpuStatValues = cpuValues;
        // readProcFile fills cpuValues from the first line of /proc/stat, the aggregate cpu line.
        if (ProcessHelper.readProcFile("/proc/stat", CPU_STAT_FORMAT, null, cpuStatValues, null)) {

            // nice time is counted as user time.
            long userTime = cpuStatValues[0] + cpuStatValues[1]; // user + nice
            userTime *= clockTicks;
            long systemTime = cpuStatValues[2] * clockTicks;
            long idleTime = cpuStatValues[3] * clockTicks;
            long iowaitTime = cpuStatValues[4] * clockTicks;
            long irqTime = cpuStatValues[5] * clockTicks;
            long softIrqTime = clockTicks * cpuStatValues[6];

            // compute the overall CPU usage time since the last sample
            user = (int) (userTime - lastUser);
            system = (int) (systemTime - lastSystem);
            idle = (int) (idleTime - lastIdle);
            iowait = (int) (iowaitTime - lastIowait);
            irq = (int) (irqTime - lastIrq);
            softIrq = (int) (softIrqTime - lastSoftIrq);

            total = user + system + iowait + irq + idle + softIrq;

            // save the old CPU times
            lastUser = userTime;
            lastSystem = systemTime;
            lastIowait = iowaitTime;
            lastIrq = irqTime;
            lastSoftIrq = softIrqTime;
            lastIdle = idleTime;

            // A negative delta rejects the sample before any process scan, and the cached lists
            // stay as they were.
            if (total < 0 || idle < 0 || iowait < 0 || user < 0
                    || system < 0 || irq < 0 || softIrq < 0) {
                return false;
            }

            StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskReads();
            try {
                // The whole process and thread scan runs with disk reads allowed, and the caller's
                // policy is restored even if the scan throws.
                pids = (scanProcesses("/proc", -1, firstSample, pids, processes));
            } finally {
                StrictMode.setThreadPolicy(savedPolicy);
            }

            // The next count or index query rebuilds the active lists from the fresh deltas.
            listsBuilt = false;

            firstSample = false;

            return true;

        } else {
            Log.e("time", "read /proc/stat file fail");
        }
        return false;
    }

    /**
     * Per-pid state kept across samples. A negative groupPid makes a top-level entry with its own
     * /proc/<pid> paths and task lists. Any other value makes a thread entry at
     * /proc/<group>/task/<pid> that uses the group's cpuset, with no cmdline or task paths and
     * null task lists.
     */
    public static class ProcessEntry {

        public final int pid;
        public final String statPath;
        public final String cmdlinePath;
        public final String cpusetPath;
        public final String taskPath;
        public String command;
        public String parentCommand;
        public String name;
        public boolean valid;

        public boolean replaced;
        public boolean isNew;
        public boolean changed;
        public boolean alive;
        public String cpusetName;

        public long prevUserTicks, prevSystemTicks;
        public int userDelta, systemDelta;

        public long lastSeen, elapsedMillis;
        public long startTime;

        public final ArrayList<ProcessEntry> activeTasks;
        public final ArrayList<ProcessEntry> tasks;

        public ProcessEntry(final int pid, final int groupPid) {
            this.pid = pid;

            if (groupPid < 0) {
                File dir = new File("/proc", Integer.toString(pid));
                statPath = new File(dir, "stat").getPath();
                cmdlinePath = new File(dir, "cmdline").getPath();
                cpusetPath = new File(dir, "cpuset").getPath();
                taskPath = new File(dir, "task").getPath();
                tasks = new ArrayList<>();
                activeTasks = new ArrayList<>();

            } else {
                File dir = new File("/proc", Integer.toString(groupPid));
                dir = new File(dir, "task");
                dir = new File(dir, Integer.toString(pid));
                statPath = new File(dir, "stat").getPath();
                cmdlinePath = null;
                taskPath = null;
                cpusetPath = new File(new File("/proc", Integer.toString(groupPid)), "cpuset").getPath();
                tasks = null;
                activeTasks = null;
            }
        }
    }

    /**
     * Maps an entry to ProcessInfo; name comes from command, threadName from parentCommand, memory
     * from startTime, and the times are the last millisecond deltas.
     */
    public ProcessInfo toProcess(ProcessEntry e) {
        ProcessInfo p = new ProcessInfo(e.pid);
        p.name = e.command;
        p.threadName = e.parentCommand;
        p.memory = e.startTime;
        p.group = e.cpusetName;
        p.userTime = e.userDelta;
        p.systemTime = e.systemDelta;
        return p;
    }
}
