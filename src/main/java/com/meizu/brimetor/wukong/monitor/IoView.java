/*
 * Draws the I/O tracker's latest per-disk samples as a dark red header line followed by one
 * formatted line per disk, and takes its height from the tracker's disk count.
 */
package com.meizu.brimetor.wukong.monitor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.meizu.brimetor.wukong.MonitorSource;
import com.meizu.brimetor.wukong.MonitorView;

@SuppressLint({"DefaultLocale", "ViewConstructor"})
public class IoView extends MonitorView {
  private IoTracker ioTracker;
  private Paint headerPaint;
  public IoView(Context context, MonitorSource source) {
    super(context, source);

    ioTracker = (IoTracker) source;

    headerPaint = getPaint();
    headerPaint.setARGB(255,152, 0 , 0);
  }

  @Override
  public void drawContent(Canvas canvas, int padding, int verticalOffset) {
    // With no tracked disks, samples was never created, so nothing is drawn.
    if (ioTracker.deviceCount <= 0) {
      return;
    }

    drawLabelWithPaint(canvas, "IO: device  op_r  op_w  mg_r  mg_w  kb_r/s   kb_w/s", padding, verticalOffset, headerPaint);
    verticalOffset += lineHeight;
    // One line per delta from the last sample; the list is empty before the first timed tick.
    int len = ioTracker.samples.size();

    for (int i = 0; i < len ; i++) {
      IoTracker.IoDelta delta = ioTracker.samples.get(i);
      // The device is right-aligned in 11 columns, counts are left-aligned in 5, and rates have no
      // decimals. Rates come in 512-byte sectors, two to a kB.
      String text = String.format("%11s %-5d %-5d %-5d %-5d %-8.0f %-8.0f", delta.device + " ",
        delta.readOps,
        delta.writeOps,
        delta.readMerges,
        delta.writeMerges,
        delta.readRate / 2,
        delta.writeRate / 2);

      drawLabel(canvas, text, padding, verticalOffset);
      verticalOffset += lineHeight;
    }
  }

  @Override
  public int getContentHeight() {
    if (ioTracker.deviceCount <= 0) {
      return 0;
    }
    // Reserves the header, one line per tracked disk and one spare line; for example, 2 disks take
    // 4 line heights.
    return lineHeight * (ioTracker.deviceCount + 2);
  }
}
