/*
 * Custom view that draws two lines of text: the latest and average current, then the minimum and
 * maximum, read from InstantDataCollector's static fields at each draw. Each line is outlined by
 * four shadow copies offset one pixel diagonally, with the green text drawn on top. The view
 * ignores the parent's measure specs. Its size comes from the screen dimensions, switched between
 * a portrait and a landscape shape by setLandscape.
 */
package com.meizu.brimetor.instant_current.monitor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.meizu.brimetor.memory.monitor.monitorcontroler.ColorPool;
import com.meizu.brimetor.memory.monitor.monitorcontroler.ScreenUtils;

public class InstantContentView extends View
{
  public static final int DEFAULT_HEIGHT = (int)(ScreenUtils.screenDensity * 50.0F);
  private static final int SMALL_TEXT_SIZE = (int)(ScreenUtils.screenDensity * 10.0F);
  private static final int LARGE_TEXT_SIZE = (int)(ScreenUtils.screenDensity * 12.0F);
  private final Paint textPaint;
  private final Paint shadowPaint;
  private final int lineHeight;
  private int width;
  private int height;
  private boolean landscape;
  private int textX;
  private int textY;
  private String currentFormat = "Current : %dmA        Current Avg : %.2fmA";
  private String rangeFormat = "Current Min : %dmA    Current Max : %dmA";

  public InstantContentView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    Typeface typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
    this.textPaint = new TextPaint();
    this.textPaint.setTextSize(SMALL_TEXT_SIZE);
    this.textPaint.setAntiAlias(true);
    this.textPaint.setTypeface(typeface);
    this.shadowPaint = new TextPaint();
    this.shadowPaint.setTextSize(LARGE_TEXT_SIZE);
    this.shadowPaint.setTypeface(typeface);
    this.shadowPaint.setAntiAlias(true);

    Paint.FontMetrics metrics = this.textPaint.getFontMetrics();
    // Measured at the small text size and reduced by one density unit. Drawing later switches to
    // the large size, but line spacing stays at this value.
    this.lineHeight = ((int)Math.ceil(metrics.descent - metrics.top - ScreenUtils.screenDensity));

    this.width = ScreenUtils.screenWidth;
    // Starts in the portrait shape. With density 3 and a 2340-pixel-tall screen, the height is 150
    // + 780 = 930 pixels.
    this.height = (DEFAULT_HEIGHT + ScreenUtils.screenHeight / 3);
  }

  private void drawTexts(Canvas canvas)
  {
    this.textPaint.setTextSize(LARGE_TEXT_SIZE);
    this.shadowPaint.setTextSize(LARGE_TEXT_SIZE);

    String currentText = String.format(this.currentFormat, InstantDataCollector.lastCurrent, InstantDataCollector.avgCurrent);
    String rangeText = String.format(this.rangeFormat, InstantDataCollector.minCurrent, InstantDataCollector.maxCurrent);

    drawOutlinedText(canvas, currentText, this.textX, this.textY, ColorPool.getGreen());
    // The second line sits two line heights below the first, which leaves one empty line between
    // them.
    drawOutlinedText(canvas, rangeText, this.textX, this.textY + 2 * this.lineHeight, ColorPool.getGreen());
  }

  private void drawOutlinedText(Canvas canvas, String text, float x, float y, int color)
  {
    // The shadow copies go first, so the colored text drawn last sits above them.
    canvas.drawText(text, x + 1.0F, y + 1.0F, this.shadowPaint);
    canvas.drawText(text, x + 1.0F, y - 1.0F, this.shadowPaint);
    canvas.drawText(text, x - 1.0F, y + 1.0F, this.shadowPaint);
    canvas.drawText(text, x - 1.0F, y - 1.0F, this.shadowPaint);

    this.textPaint.setColor(color);
    canvas.drawText(text, x, y, this.textPaint);
  }

  protected void onDraw(Canvas canvas)
  {
    canvas.save();
    this.textY = this.lineHeight;
    this.textX = 5;

    // The shadow color is set again on every draw, so a change in ColorPool.alpha shows at the
    // next invalidate.
    this.shadowPaint.setColor(Color.argb(ColorPool.alpha, 0, 0, 0));

    drawTexts(canvas);
    canvas.restore();
  }

  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // The size is whatever the constructor or setLandscape last set.
    setMeasuredDimension(this.width, this.height);
  }

  public void setLandscape(boolean landscape)
  {
    // Layout is requested only when the orientation actually changes. The field starts false, so a
    // portrait call on a new view does nothing.
    if (this.landscape != landscape) {
      this.landscape = landscape;
      if (landscape) {
        this.width = (ScreenUtils.screenWidth - DEFAULT_HEIGHT);
      } else {
        this.width = ScreenUtils.screenWidth;
      }

      // In landscape the view is screenWidth tall. With width 1080 and DEFAULT_HEIGHT 150, that
      // gives 930 wide by 1080 tall.
      this.height = (landscape ? ScreenUtils.screenWidth : DEFAULT_HEIGHT + ScreenUtils.screenHeight / 3);

      requestLayout();
    }
  }
}
