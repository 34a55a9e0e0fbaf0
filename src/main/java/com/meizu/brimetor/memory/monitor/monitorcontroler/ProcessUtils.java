/*
 * Asks the system ActivityManager for running processes and their memory, and narrows that list by
 * name, by package or to the foreground app. Every selection method fetches a fresh
 * running-process list and returns new ProcessInfo objects. Only the package and foreground
 * lookups fill packageName. fillMemoryInfo turns samples that carry only pids into samples with
 * PSS values.
 */
package com.meizu.brimetor.memory.monitor.monitorcontroler;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.meizu.brimetor.settings.ApplicationImpl;

import app.brimetor.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ProcessUtils {
    public static void fillMemoryInfo(ArrayList<ProcessMemoryInfo> samples) {
        int[] pids = new int[samples.size()];
        for (int i = 0; i < samples.size(); i++) {
            pids[i] = samples.get(i).pid;
        }

        ActivityManager activityManager = getActivityManager();
        // getProcessMemoryInfo returns one entry per requested pid in the same order, so index i
        // pairs each sample with its own memory info. The values are PSS figures in kilobytes.
        Debug.MemoryInfo[] memoryInfos = activityManager.getProcessMemoryInfo(pids);
        for (int i = 0; i < samples.size(); i++) {
            samples.get(i).update(pids[i], memoryInfos[i].dalvikPss, memoryInfos[i].nativePss, memoryInfos[i].otherPss);
        }
    }

    public static ActivityManager getActivityManager() {
        return (ActivityManager) ApplicationImpl.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
    }

    public static ArrayList<ProcessInfo> getRunningProcesses() {
        ArrayList<ProcessInfo> processList = new ArrayList<ProcessInfo>();
        ActivityManager activityManager = getActivityManager();
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            processList.add(new ProcessInfo(process.processName, process.pid));
        }
        return processList;
    }

    /**
     * Keeps each running process whose name matches any sample; a name that appears in two samples
     * adds the same process twice.
     */
    public static ArrayList<ProcessInfo> getProcessesForSamples(ArrayList<ProcessMemoryInfo> samples) {
        List<ProcessInfo> runningProcesses = getRunningProcesses();
        ArrayList<ProcessInfo> selectedProcesses = new ArrayList<ProcessInfo>();
        for (ProcessInfo process : runningProcesses) {
            for (ProcessMemoryInfo sample : samples) {
                if (sample.processName.equals(process.processName)) {
                    selectedProcesses.add(process);
                }
            }
        }
        runningProcesses.clear();
        return selectedProcesses;
    }

    public static ArrayList<ProcessInfo> getProcessesByName(Set<String> names) {
        List<ProcessInfo> runningProcesses = getRunningProcesses();
        ArrayList<ProcessInfo> selectedProcesses = new ArrayList<ProcessInfo>();

        for (ProcessInfo processInfo : runningProcesses) {
            if (names.contains(processInfo.processName)) {
                selectedProcesses.add(processInfo);
            }
        }
        runningProcesses.clear();
        return selectedProcesses;
    }

    public static ArrayList<ProcessInfo> getProcessesByPackage(Set<String> packages) {
        List<ProcessInfo> runningProcesses = getRunningProcesses();
        ArrayList<ProcessInfo> intersection = new ArrayList<ProcessInfo>();

        for (ProcessInfo processInfo : runningProcesses) {
            String processName = processInfo.processName;
            // Matches on the part of the name before the first colon, so both "com.example:remote"
            // and "com.example" count for package "com.example".
            int index = processName.indexOf(":");
            if (index >= 0) {
                processName = processName.substring(0, index);
            }
            if (packages.contains(processName)) {
                processInfo.packageName = processName;
                intersection.add(processInfo);
            }
        }
        runningProcesses.clear();
        return intersection;
    }

    /**
     * Takes the first process from getRunningAppProcesses as the top app, or on Oreo and later the
     * top task's package name. It then returns every running process whose name, cut at the first
     * colon, equals that top name.
     */
    public static ArrayList<ProcessInfo> getForegroundProcesses() {
        ArrayList<ProcessInfo> intersection = new ArrayList<ProcessInfo>();
        List<ProcessInfo> processInfos = getRunningProcesses();

        String topActivity = processInfos.get(0).processName;
        if (CommonUtil.isOreoOrLater()) {
            topActivity = getTopPackageName();
        }
        int index = topActivity.indexOf(":");
        if (index >= 0) {
            topActivity = topActivity.substring(0, index);
        }
        for (ProcessInfo processInfo : processInfos) {
            String processName = processInfo.processName;
            index = processName.indexOf(":");
            if (index >= 0) {
                processName = processName.substring(0, index);
            }
            if (processName.equals(topActivity)) {
                processInfo.packageName = processName;
                intersection.add(processInfo);
            }
        }
        return intersection;
    }

    public static String getTopPackageName() {
        // Asks for at most one task; a null or empty list yields "".
        List<ActivityManager.RunningTaskInfo> procInfos = getActivityManager().getRunningTasks(1);
        if (null != procInfos && !procInfos.isEmpty()) {
            return procInfos.get(0).topActivity.getPackageName();
        }
        return "";
    }
}
