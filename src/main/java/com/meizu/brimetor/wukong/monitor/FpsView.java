/*
 * Shows FpsTracker's latest rate on a single line with two decimals, reading only the fps field
 * that FpsTracker.isActive updates.
 */
package com.meizu.brimetor.wukong.monitor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;

import com.meizu.brimetor.wukong.MonitorSource;
import com.meizu.brimetor.wukong.MonitorView;

@SuppressLint("ViewConstructor")
public class FpsView extends MonitorView {
    private FpsTracker tracker;

    public FpsView(Context context, MonitorSource source) {
        super(context, source);
        tracker = (FpsTracker) source;
    }

    @Override
    public void drawContent(Canvas canvas, int padding, int verticalOffset) {
        drawLabel(canvas, String.format("FPS: %.2f", tracker.fps), padding, verticalOffset);
    }

    @Override
    public int getContentHeight() {
        return this.lineHeight;
    }
}
