/*
 * Draws the memory tracker's figures as a totals line, followed by swap and thrashing lines when
 * swap exists. The reported height always covers three lines.
 */
package com.meizu.brimetor.wukong.monitor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;

import app.brimetor.CommonUtil;
import com.meizu.brimetor.wukong.MonitorSource;
import com.meizu.brimetor.wukong.MonitorView;

@SuppressLint({"DefaultLocale", "ViewConstructor"})
public class MemView extends MonitorView {
  private MemTracker memTracker;

  public MemView(Context context, MonitorSource source) {
    super(context, source);
    memTracker = (MemTracker) source;
  }

  @Override
  public void drawContent(Canvas canvas, int padding, int verticalOffset) {
    // Each figure passes through CommonUtil.bytesToKb before printing.
    String label = String.format("MEM  TOTAL %d, FREE %d, AVAILABLE %d, CACHED %d",
      CommonUtil.bytesToKb(memTracker.total),
      CommonUtil.bytesToKb(memTracker.free),
      CommonUtil.bytesToKb(memTracker.available),
      CommonUtil.bytesToKb(memTracker.cached));
    drawLabel(canvas, label, padding, verticalOffset);

    long total = memTracker.swapTotal;
    long free = memTracker.swapFree;

    // Without swap, only the first line is drawn.
    if (total == 0) {
      return;
    }

    float percent = 0.0f;
    if (total != 0) {
      // Share of swap that is free; for example, 512 free of 2048 gives 25.00.
      percent = (float)(100.0 * free / total);
    }
    verticalOffset += lineHeight;
    label = String.format("SWAP TOTAL %d, FREE(%.2f%%) %d", CommonUtil.bytesToKb(total), percent, CommonUtil.bytesToKb(free));
    drawLabel(canvas, label, padding, verticalOffset);

    verticalOffset += lineHeight;
    // %% prints a literal percent sign after the integer thrashing value.
    label = String.format("THRASHING %d%%", memTracker.thrashing);
    drawLabel(canvas, label, padding, verticalOffset);
  }

  @Override
  public int getContentHeight() {
    return lineHeight * 3;
  }
}
