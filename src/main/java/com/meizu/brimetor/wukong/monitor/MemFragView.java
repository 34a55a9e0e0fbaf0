/*
 * Renders MemFragTracker's fragmentation figures on one line: the overall average first, then each
 * key with its percentage.
 */
package com.meizu.brimetor.wukong.monitor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;

import com.meizu.brimetor.wukong.MonitorSource;
import com.meizu.brimetor.wukong.MonitorView;

import java.util.Map;

@SuppressLint({"DefaultLocale", "ViewConstructor"})
public class MemFragView extends MonitorView {
    private MemFragTracker tracker;

    public MemFragView(Context context, MonitorSource source) {
        super(context, source);
        tracker = (MemFragTracker) source;
    }

    @Override
    public void drawContent(Canvas canvas, int padding, int verticalOffset) {
        StringBuilder buf = new StringBuilder(String.format("MemFrag (%.2f%%) ", tracker.fragAverage));
        // HashMap iteration order is unspecified, so the keys may not appear in sorted order.
        for (Map.Entry<String, Float> entry : tracker.fragIndexes.entrySet()) {
            buf.append(entry.getKey());
            buf.append(":");
            buf.append(String.format("%.2f%%", entry.getValue()));
            buf.append(" ");
        }
        drawLabel(canvas, buf.toString(), padding, verticalOffset);
    }

    @Override
    public int getContentHeight() {
        return this.lineHeight;
    }
}
