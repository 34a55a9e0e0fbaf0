/*
 * Draws a two-row table from FreqTracker. The header names the GPU and each core C0 to Cn-1. The
 * value row gives the GPU frequency as a whole number, followed by each core's frequency with two
 * decimals. Both kinds of value go through CommonUtil conversion helpers before printing.
 */
package com.meizu.brimetor.wukong.monitor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.brimetor.CommonUtil;

import com.meizu.brimetor.wukong.MonitorSource;
import com.meizu.brimetor.wukong.MonitorView;

@SuppressLint({"DefaultLocale", "ViewConstructor"})
public class GpuFreqView extends MonitorView {
    private FreqTracker tracker;
    private Paint headerPaint;

    public GpuFreqView(Context context, MonitorSource source) {
        super(context, source);
        tracker = (FreqTracker) source;
        headerPaint = getPaint();
        headerPaint.setARGB(255, 152, 0, 0);
    }

    @Override
    public void drawContent(Canvas canvas, int padding, int verticalOffset) {
        StringBuilder cpuBuf = new StringBuilder("GPU ");
        for (int i = 0; i < tracker.cpuCount; i++) {
            cpuBuf.append("| C");
            cpuBuf.append(i);
            cpuBuf.append(" ");
        }
        drawLabelWithPaint(canvas, cpuBuf.toString(), padding, verticalOffset, headerPaint);
        verticalOffset += this.lineHeight;
        // The same builder is cleared and reused for the value row.
        cpuBuf.setLength(0);
        cpuBuf.append(String.format("%d", CommonUtil.bytesToMegaLong(tracker.gpuFreq)));
        for (int i = 0; i < tracker.cpuCount; i++) {
            if (tracker.cpuFreqs.containsKey(i)) {
                cpuBuf.append(String.format("|%.2f", CommonUtil.bytesToMegaFloat(tracker.cpuFreqs.get(i))));
            } else {
                // Cores absent from cpuFreqs, such as offline ones, print as ----.
                cpuBuf.append("|----");
            }
        }
        drawLabel(canvas, cpuBuf.toString(), padding, verticalOffset);
    }

    @Override
    public int getContentHeight() {
        // Reserves three lines for the two rows drawn.
        return this.lineHeight * 3;
    }
}
