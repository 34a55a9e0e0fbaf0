package com.meizu.brimetor.wukong.monitor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;

import com.meizu.brimetor.wukong.MonitorSource;
import com.meizu.brimetor.wukong.MonitorView;

@SuppressLint("ViewConstructor")
public class VmView extends MonitorView {
    private VmTracker tracker;

    public VmView(Context context, MonitorSource source) {
        super(context, source);
        // The source must be a VmTracker. Any other type throws ClassCastException here.
        this.tracker = (VmTracker) source;
    }

    @Override
    public void drawContent(Canvas canvas, int padding, int verticalOffset) {
        // The order differs from getText: here the page and swap rates come before the CPU
        // counters, and CS comes before IN.
        String line = String.format("VM: R=%d B=%d Si=%d So=%d Bi=%d Bo=%d CS=%d IN=%d",
                tracker.procsRunning, tracker.procsBlocked, tracker.swapIn, tracker.swapOut,
                tracker.pageIn, tracker.pageOut, tracker.contextSwitches, tracker.interrupts);
        drawLabel(canvas, line, padding, verticalOffset);
    }

    @Override
    public int getContentHeight() {
        return lineHeight;
    }
}
