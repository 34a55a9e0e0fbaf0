/*
 * Holds a running process's name and pid; packageName stays null until a ProcessUtils lookup fills
 * it.
 */
package com.meizu.brimetor.memory.monitor.monitorcontroler;

public class ProcessInfo {
    public String packageName;
    public String processName;
    public int pid;

    public ProcessInfo(String processName, int pid) {
        this.processName = processName;
        this.pid = pid;
    }
}
