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

/**
 * Two-line overlay text for the current monitor, drawn with a dark outline. Its size comes from
 * the fields, not from the parent's measure spec.
 */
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

  public InstantContentView(Context paramContext, AttributeSet paramAttributeSet)
  {
    super(paramContext, paramAttributeSet);
    Typeface localTypeface = Typeface.create(Typeface.MONOSPACE, 1);
    this.textPaint = new TextPaint();
    this.textPaint.setTextSize(SMALL_TEXT_SIZE);
    this.textPaint.setAntiAlias(true);
    this.textPaint.setTypeface(localTypeface);
    this.shadowPaint = new TextPaint();
    this.shadowPaint.setTextSize(LARGE_TEXT_SIZE);
    this.shadowPaint.setTypeface(localTypeface);
    this.shadowPaint.setAntiAlias(true);

    Paint.FontMetrics localFontMetrics = this.textPaint.getFontMetrics();
    // Line height is measured at SMALL_TEXT_SIZE minus one dp, while drawTexts draws at
    // LARGE_TEXT_SIZE. Both textY and the second line's offset use this value.
    this.lineHeight = ((int)Math.ceil(localFontMetrics.descent - localFontMetrics.top - ScreenUtils.screenDensity));
    localFontMetrics = this.shadowPaint.getFontMetrics();
    Math.ceil(localFontMetrics.descent - localFontMetrics.top - ScreenUtils.screenDensity);

    this.width = ScreenUtils.screenWidth;
    // Portrait default height is 50 dp plus a third of the screen height.
    this.height = (DEFAULT_HEIGHT + ScreenUtils.screenHeight / 3);
  }

  private void drawTexts(Canvas paramCanvas)
  {
    // Both paints are set to the large size on every draw, overriding the small size from the
    // constructor.
    this.textPaint.setTextSize(LARGE_TEXT_SIZE);
    this.shadowPaint.setTextSize(LARGE_TEXT_SIZE);

    String str1 = String.format(this.currentFormat, new Object[] { Integer.valueOf(InstantDataCollector.lastCurrent), Float.valueOf(InstantDataCollector.avgCurrent) });
    String str2 = String.format(this.rangeFormat, new Object[] { Integer.valueOf(InstantDataCollector.minCurrent), Integer.valueOf(InstantDataCollector.maxCurrent) });

    drawOutlinedText(paramCanvas, str1, this.textX, this.textY, ColorPool.getGreen());
    // The second line sits two line heights below the first, leaving one empty line between them.
    drawOutlinedText(paramCanvas, str2, this.textX, this.textY + 2 * this.lineHeight, ColorPool.getGreen());
  }

  private void drawOutlinedText(Canvas paramCanvas, String paramString, float paramFloat1, float paramFloat2, int paramInt)
  {
    // Four black copies offset one pixel diagonally form the outline. The colored text must be
    // drawn last so it stays on top.
    paramCanvas.drawText(paramString, paramFloat1 + 1.0F, paramFloat2 + 1.0F, this.shadowPaint);
    paramCanvas.drawText(paramString, paramFloat1 + 1.0F, paramFloat2 - 1.0F, this.shadowPaint);
    paramCanvas.drawText(paramString, paramFloat1 - 1.0F, paramFloat2 + 1.0F, this.shadowPaint);
    paramCanvas.drawText(paramString, paramFloat1 - 1.0F, paramFloat2 - 1.0F, this.shadowPaint);

    this.textPaint.setColor(paramInt);
    paramCanvas.drawText(paramString, paramFloat1, paramFloat2, this.textPaint);
  }

  protected void onDraw(Canvas paramCanvas)
  {
    paramCanvas.save();
    // drawText takes the baseline, so starting at one line height keeps the first line inside the
    // view.
    this.textY = this.lineHeight;
    this.textX = 5;

    // The outline alpha comes from ColorPool.alpha and is reapplied on each draw.
    this.shadowPaint.setColor(Color.argb(ColorPool.alpha, 0, 0, 0));

    drawTexts(paramCanvas);
    paramCanvas.restore();
  }

  protected void onMeasure(int paramInt1, int paramInt2)
  {
    // Ignores the measure spec and always reports the size set by the constructor or by
    // setLandscape.
    setMeasuredDimension(this.width, this.height);
  }

  public void setLandscape(boolean paramBoolean)
  {
    // Only a change of orientation resizes the view and requests layout. In landscape the width
    // loses DEFAULT_HEIGHT and the height becomes the screen width.
    if (this.landscape != paramBoolean) {
      this.landscape = paramBoolean;
      if (paramBoolean) {
        this.width = (ScreenUtils.screenWidth - DEFAULT_HEIGHT);
      } else {
        this.width = ScreenUtils.screenWidth;
      };

      this.height = (paramBoolean ? ScreenUtils.screenWidth : DEFAULT_HEIGHT + ScreenUtils.screenHeight / 3);

      requestLayout();
    }
  }
}
