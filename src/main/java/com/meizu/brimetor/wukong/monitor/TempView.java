/*
 * Draws TempTracker's fields as a single label line, temperatures first and then the three load
 * averages.
 */
package com.meizu.brimetor.wukong.monitor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;

import app.brimetor.CommonUtil;

import com.meizu.brimetor.wukong.MonitorSource;
import com.meizu.brimetor.wukong.MonitorView;

@SuppressLint({"DefaultLocale", "ViewConstructor"})
public class TempView extends MonitorView {
    private TempTracker tracker;

    public TempView(Context context, MonitorSource source) {
        super(context, source);
        // The cast throws ClassCastException unless the source is a TempTracker.
        this.tracker = (TempTracker) source;
    }

    @Override
    public void drawContent(Canvas canvas, int padding, int verticalOffset) {
        String loadString = String.format("LOAD: %.2f / %.2f / %.2f", tracker.load1, tracker.load5, tracker.load15);
        String tempString = String.format("TEMP: CPU %.1f PCB %.1f", CommonUtil.scaleToFloat(tracker.cpuTemp), CommonUtil.scaleToFloat(tracker.pcbTemp));
        // Two spaces separate the parts, giving for example "TEMP: CPU 41.5 PCB 38.0  LOAD: 1.20 /
        // 0.95 / 0.80".
        String line = tempString + "  " + loadString;
        drawLabel(canvas, line, padding, verticalOffset);
    }

    @Override
    public int getContentHeight() {
        // Reserves two lineHeight units for the one label that drawContent draws.
        return lineHeight * 2;
    }
}
