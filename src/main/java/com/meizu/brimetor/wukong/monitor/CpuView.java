/*
 * Draws the CPU panel of the monitor overlay from a CpuTracker: two summary rows of system-wide
 * CPU shares and raw counters, then a table of up to 30 processes in simple mode or threads in
 * detail mode. layoutColumns computes the column x positions from the tracker's MEM, PID and CS
 * toggles. These positions stay fixed until relayout is called, so changing a toggle on the
 * tracker needs a relayout before the next draw. The constructor sets a refresh interval of 2000
 * on the base view.
 */
package com.meizu.brimetor.wukong.monitor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.meizu.brimetor.wukong.MonitorSource;
import com.meizu.brimetor.wukong.MonitorView;

@SuppressLint({"DefaultLocale", "ViewConstructor"})
public class CpuView extends MonitorView {
    // Horizontal column starts in pixels, relative to the padding; a disabled column keeps 0 after
    // resetOffsets.
    private int cpuOffset = 0;
    private int memOffset = 0;
    private int pidOffset = 0;
    private int nameOffset = 0;
    private int csOffset = 0;
    // labelPaint is cyan and valuePaint is orange; the cells use one or the other depending on the
    // column.
    private Paint labelPaint;
    private Paint valuePaint;
    private CpuTracker tracker;

    public CpuView(Context context, MonitorSource source) {
        super(context, source);
        tracker = (CpuTracker) source;
        labelPaint = getPaint();
        labelPaint.setARGB(255, 0, 255, 255);
        valuePaint = getPaint();
        valuePaint.setARGB(255, 255, 140, 0);
        setRefreshInterval(2000);
        // Layout must come after tracker is assigned, because layoutColumns reads its toggles.
        layoutColumns();
    }

    private void drawProcesses(Canvas canvas, int padding, int verticalOffset, CpuTracker tracker) {
        drawLabel(canvas, "CPU%", cpuOffset + padding, verticalOffset);
        if (tracker.isMemEnabled()) {
            drawLabel(canvas, "MEM%", memOffset + padding, verticalOffset);
        }
        if (tracker.isPidEnabled()) {
            drawLabel(canvas, "PID", pidOffset + padding, verticalOffset);
        }
        if (tracker.isCsEnabled()) {
            drawLabel(canvas, "CS", csOffset + padding, verticalOffset);
        }
        drawLabel(canvas, "NAME", nameOffset + padding, verticalOffset);
        // Caps the table at 30 entries. A null entry is skipped without advancing the row, so
        // fewer lines may be drawn.
        int count = Math.min(30, tracker.getProcessCount());
        long totalTime = tracker.getTotalTime();
        for (int i = 0; i < count; i++) {
            CpuTracker.ProcessInfo info = tracker.getProcess(i);
            if (info != null) {
                verticalOffset += this.lineHeight;
                // userTime + systemTime is multiplied by 100 in int arithmetic and then divided as
                // a double; e.g. 30 + 20 ticks over a total of 1000 prints 5.00%. The value always
                // sits at padding because cpuOffset is 0.
                drawLabel(canvas, String.format("%.2f%%", (float) ((info.userTime + info.systemTime) * 100 / (double) totalTime)), padding, verticalOffset);
                if (tracker.isMemEnabled()) {
                    drawLabelWithPaint(canvas, formatMemory(info), memOffset + padding, verticalOffset, valuePaint);
                }
                if (tracker.isPidEnabled()) {
                    drawLabelWithPaint(canvas, String.valueOf(info.pid), pidOffset + padding, verticalOffset, labelPaint);
                }
                if (tracker.isCsEnabled()) {
                    drawLabelWithPaint(canvas, getGroupLabel(info), csOffset + padding, verticalOffset, valuePaint);
                }
                drawLabelWithPaint(canvas, info.name, nameOffset + padding, verticalOffset, labelPaint);
            }
        }
    }

    // Builds the same table as drawProcesses but over getThread rows, drawing the owning name in
    // valuePaint followed by the thread name.
    private void drawThreads(Canvas canvas, int padding, int verticalOffset, CpuTracker tracker) {
        drawLabel(canvas, "CPU%", cpuOffset + padding, verticalOffset);
        if (tracker.isMemEnabled()) {
            drawLabel(canvas, "MEM%", memOffset + padding, verticalOffset);
        }
        if (tracker.isPidEnabled()) {
            drawLabel(canvas, "PID", pidOffset + padding, verticalOffset);
        }
        if (tracker.isCsEnabled()) {
            drawLabel(canvas, "CS", csOffset + padding, verticalOffset);
        }
        drawLabel(canvas, "NAME", nameOffset + padding, verticalOffset);
        int count = Math.min(30, tracker.getThreadCount());
        long totalTime = tracker.getTotalTime();
        for (int i = 0; i < count; i++) {
            CpuTracker.ProcessInfo info = tracker.getThread(i);
            if (info != null) {
                verticalOffset += this.lineHeight;
                drawLabel(canvas, String.format("%.2f%%", (float) ((info.userTime + info.systemTime) * 100 / (double) totalTime)), padding, verticalOffset);
                if (tracker.isMemEnabled()) {
                    drawLabelWithPaint(canvas, formatMemory(info), memOffset + padding, verticalOffset, valuePaint);
                }
                if (tracker.isPidEnabled()) {
                    drawLabelWithPaint(canvas, String.valueOf(info.pid), pidOffset + padding, verticalOffset, labelPaint);
                }
                if (tracker.isCsEnabled()) {
                    drawLabelWithPaint(canvas, getGroupLabel(info), csOffset + padding, verticalOffset, valuePaint);
                }
                drawLabelWithPaint(canvas, info.name, nameOffset + padding, verticalOffset, valuePaint);
                // The thread name starts after the width of the process name plus a space,
                // measured with labelPaint, and it carries its own leading space, so the two names
                // are separated by a gap.
                drawLabelWithPaint(canvas, " " + info.threadName, nameOffset + padding + labelPaint.measureText(info.name + " "), verticalOffset, labelPaint);
            }
        }
    }

    // Shortens known group paths to two-letter tags for the narrow CS column. Matching is
    // case-insensitive after trimming. A null group gives an empty cell, and an unknown path is
    // shown trimmed but unabbreviated.
    private String getGroupLabel(CpuTracker.ProcessInfo info) {
        String group = info.group;
        if (group == null) {
            return "";
        }
        group = group.trim();
        if (group.equalsIgnoreCase("/")) {
            return "df";
        }
        if (group.equalsIgnoreCase("/system-background")) {
            return "bs";
        }
        if (group.equalsIgnoreCase("/background")) {
            return "bg";
        }
        if (group.equalsIgnoreCase("/foreground")) {
            return "fg";
        }
        if (group.equalsIgnoreCase("/foreground/boost")) {
            return "fb";
        }
        if (group.equalsIgnoreCase("/foreground/ui")) {
            return "fu";
        }
        if (group.equalsIgnoreCase("/performance")) {
            return "pf";
        }
        return group;
    }

    // Converts bytes to MiB with two decimals, e.g. 52428800 becomes 50.00. Zero, negative values,
    // and values of 0.01 MiB or less print as ----.
    private String formatMemory(CpuTracker.ProcessInfo info) {
        if (info.memory > 0) {
            float memoryM = (float) (info.memory / 1048576.0d);
            if (memoryM > 0.01) {
                return String.format("%.2f", memoryM);
            }
        }
        return "----";
    }

    // Lays the columns out left to right. CPU is 40 * density pixels wide, MEM and PID take 40
    // each, CS takes 20, and each enabled column and NAME start 4 after the previous edge. With
    // density 2 and all columns on: mem 88, pid 168, cs 248, name 288.
    private void layoutColumns() {
        resetOffsets();
        int offset = this.cpuOffset + ((int) (40.0f * this.density));
        if (this.tracker.isMemEnabled()) {
            this.memOffset = ((int) (4.0f * this.density)) + offset;
            offset += (int) (40.0f * this.density);
        }
        if (this.tracker.isPidEnabled()) {
            this.pidOffset = ((int) (4.0f * this.density)) + offset;
            offset += (int) (40.0f * this.density);
        }
        if (this.tracker.isCsEnabled()) {
            this.csOffset = ((int) (4.0f * this.density)) + offset;
            offset += (int) (20.0f * this.density);
        }
        this.nameOffset = offset + ((int) (4.0f * this.density));
    }

    private void resetOffsets() {
        this.memOffset = 0;
        this.pidOffset = 0;
        this.nameOffset = 0;
        this.cpuOffset = 0;
        this.csOffset = 0;
    }

    @Override
    public void drawContent(Canvas canvas, int padding, int verticalOffset) {
        // Nothing is drawn until the tracker reports a positive total time, which also keeps the
        // divisions below from dividing by zero.
        long totalTime = this.tracker.getTotalTime();
        if (totalTime > 0) {
            CpuTracker.CpuStat stat = this.tracker.getCpuStat();
            // The integer percentages truncate, so the shares in row1 can add up to less than the
            // exact busy time; e.g. user 255 of 1000 shows 25%.
            long user = (stat.user * 100) / totalTime;
            long system = (stat.system * 100) / totalTime;
            long iowait = (stat.iowait * 100) / totalTime;
            // Hardware and soft interrupt time are reported together as IRQ.
            long irq = ((stat.irq + stat.softirq) * 100) / totalTime;
            String row1 = String.format("CPU (%d%%)= USER %d%% + SYS %d%% + IOW %d%% + IRQ %d%%", user + system + iowait + irq, user, system, iowait, irq);
            String row2 = String.format("US %d SY %d ID %d WA %d HI %d SI %d = %d ms", stat.user, stat.system, stat.idle, stat.iowait, stat.irq, stat.softirq, totalTime);
            verticalOffset += this.lineHeight;
            drawLabel(canvas, row1, padding, verticalOffset);
            drawLabel(canvas, row2, padding, verticalOffset + this.lineHeight);
            // After row1 and row2, one line is left blank before the table header.
            verticalOffset = verticalOffset + 3 * this.lineHeight;
            // Detail mode draws threads and simple mode draws processes; any other mode shows only
            // the two summary rows.
            if (this.tracker.isDetailMode()) {
                drawThreads(canvas, padding, verticalOffset, this.tracker);
            } else if (this.tracker.isSimpleMode()) {
                drawProcesses(canvas, padding, verticalOffset, this.tracker);
            }
        }
    }

    // Call this after changing the tracker's MEM, PID or CS toggles, so the column positions match
    // what drawProcesses and drawThreads will draw.
    public void relayout() {
        layoutColumns();
    }

    @Override
    public int getContentHeight() {
        // Reserves a fixed 33 lines, whatever the mode or row count.
        return this.lineHeight * 33;
    }
}
