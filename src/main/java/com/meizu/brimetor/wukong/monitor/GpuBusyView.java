/*
 * Draws one line with the GPU busy percentage from the tracker's public busyPercent field,
 * formatted to two decimals with a percent sign, and reserves exactly one line of height.
 */
package com.meizu.brimetor.wukong.monitor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;

import com.meizu.brimetor.wukong.MonitorSource;
import com.meizu.brimetor.wukong.MonitorView;

@SuppressLint("ViewConstructor")
public class GpuBusyView extends MonitorView {
    private final GpuBusyTracker tracker;

    public GpuBusyView(Context context, MonitorSource source) {
        super(context, source);
        tracker = (GpuBusyTracker) source;
    }

    @Override
    public void drawContent(Canvas canvas, int padding, int verticalOffset) {
        drawLabel(canvas, String.format("GpuBusy: %.2f%%", this.tracker.busyPercent), padding, verticalOffset);
    }

    @Override
    public int getContentHeight() {
        return this.lineHeight;
    }
}
