/*
 * Draws a text overlay of memory statistics. Process rows come from ProcessMemoryRecorder's sorted
 * samples and sit under a column header, and a total/free RAM line from MemoryRecorder goes near
 * the bottom. Each onDraw resets the shared cursor fields currentY and offsetX, then draws the
 * process rows before the RAM line. Every string goes through drawOutlinedText, which paints a
 * translucent dark halo with largePaint before the coloured text with smallPaint. The measured
 * size is fixed from ScreenUtils, and setLandscape switches it between portrait and landscape
 * values.
 */
package com.meizu.brimetor.memory.monitor.monitorview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.meizu.brimetor.memory.monitor.monitorcontroler.ColorPool;
import com.meizu.brimetor.memory.monitor.monitorcontroler.MemoryRecorder;
import com.meizu.brimetor.memory.monitor.monitorcontroler.ProcessMemoryRecorder;
import com.meizu.brimetor.memory.monitor.monitorcontroler.ScreenUtils;

import java.util.ArrayList;

public class ContentView extends View {
	private int offsetX;
	private int currentY;
	private int smallLineHeight;
	private int largeLineHeight;
	private Paint smallPaint;
	private Paint largePaint;

	private static final int SMALL_TEXT_SIZE = (int) (10 * ScreenUtils.screenDensity);
	private static final int LARGE_TEXT_SIZE = (int) (12 * ScreenUtils.screenDensity);

	public static final int HEADER_HEIGHT = (int) (50 * ScreenUtils.screenDensity); // pixels

	private String header = "  cur |  max | aver |  pid | name";
	private String rowFormat = " %4d | %4d | %4d |%5d | %s";

	private int width;
	private int height;
	private boolean landscape;

	public ContentView(Context context, AttributeSet attrs) {
		super(context, attrs);

		Typeface typeface = Typeface.create(Typeface.MONOSPACE,
				Typeface.BOLD);

		smallPaint = new TextPaint();
		smallPaint.setTextSize(SMALL_TEXT_SIZE);
		smallPaint.setAntiAlias(true);
		smallPaint.setTypeface(typeface);

		largePaint = new TextPaint();
		largePaint.setTextSize(LARGE_TEXT_SIZE);
		largePaint.setTypeface(typeface);
		largePaint.setAntiAlias(true);

		Paint.FontMetrics metrics;
		metrics = smallPaint.getFontMetrics();
		// Line height is the font's top-to-descent span minus one density unit, rounded up. For
		// example, with density 2 and a span of 27.3 px it is ceil(25.3) = 26.
		smallLineHeight = (int) Math.ceil(metrics.descent - metrics.top
				- ScreenUtils.screenDensity);
		metrics = largePaint.getFontMetrics();
		largeLineHeight = (int) Math.ceil(metrics.descent - metrics.top
				- ScreenUtils.screenDensity);

		width = ScreenUtils.screenWidth;
		// Portrait size is the full screen width by a third of the screen height plus
		// HEADER_HEIGHT; setLandscape recomputes the same values when returning to portrait.
		height = ScreenUtils.screenHeight / 3 + HEADER_HEIGHT;
	}

	private void drawMemoryInfo(Canvas canvas) {
		// Both paints are switched to the large size, so the RAM line and its halo are drawn at 12
		// dp; drawProcessRows sets them back to the small size on the next frame.
		smallPaint.setTextSize(LARGE_TEXT_SIZE);
		largePaint.setTextSize(LARGE_TEXT_SIZE);

		String str = String.format("Total RAM : %dM     Free RAM : %dM",
				MemoryRecorder.getInstance().getTotalMemory() / 1000,
				MemoryRecorder.getInstance().getSamples().current / 1000);
		// The line sits three large lines above the bottom edge, however many process rows were
		// drawn above it.
		currentY = height - 3 * largeLineHeight;
		drawOutlinedText(canvas, str, offsetX, currentY,
				MemoryRecorder.getInstance().getSamples().color);
	}

	private void drawProcessRows(Canvas canvas) {
		ArrayList<ProcessMemoryRecorder.ProcessStats> list = ProcessMemoryRecorder.getInstance()
				.getSortedSamples();

		// With no samples, nothing is drawn in this block, not even the header.
		if (list.size() == 0)
			return;
		smallPaint.setTextSize(SMALL_TEXT_SIZE);
		largePaint.setTextSize(SMALL_TEXT_SIZE);

		drawOutlinedText(canvas, header, offsetX, currentY,
				ColorPool.getDimWhite());

		// Locks on the list object itself, so a writer synchronizing on the same list cannot
		// change it during the loop.
		synchronized (list) {

			for (ProcessMemoryRecorder.ProcessStats stats : list) {
				String str = String.format(rowFormat,
						stats.totalValue / 1000, stats.peakValue / 1000,
						stats.averageValue / 1000, stats.pid,
						stats.processName);
				// currentY advances before each row, so the first row lands one small line below
				// the header.
				currentY = currentY + smallLineHeight;
				drawOutlinedText(canvas, str, offsetX, currentY,
						stats.color);
			}
		}
	}

	private static final float TEXT_OUTLINE = 1.0F;

	private void drawOutlinedText(Canvas canvas, String str, float x, float y,
			int color) {

		// Four one-pixel diagonal copies in largePaint form the halo, whose translucent black is
		// set in onDraw; the coloured copy in smallPaint then covers the centre.
		canvas.drawText(str, x + TEXT_OUTLINE, y + TEXT_OUTLINE, largePaint);
		canvas.drawText(str, x + TEXT_OUTLINE, y - TEXT_OUTLINE, largePaint);
		canvas.drawText(str, x - TEXT_OUTLINE, y + TEXT_OUTLINE, largePaint);
		canvas.drawText(str, x - TEXT_OUTLINE, y - TEXT_OUTLINE, largePaint);

		smallPaint.setColor(color);
		canvas.drawText(str, x, y, smallPaint);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();

		currentY = smallLineHeight; // top row is not used for data
		offsetX = 5; // indent of 5 pixels
		largePaint.setColor(Color.argb(ColorPool.alpha, 0, 0, 0));

		drawProcessRows(canvas);
		drawMemoryInfo(canvas);

		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(width, height);
	}

	public void setLandscape(boolean landscape) {
		// Size is recomputed and layout requested only on a real orientation change; requestLayout
		// makes onMeasure report the new width and height.
		if (this.landscape != landscape) {
			this.landscape = landscape;
			if (landscape) {
				width = ScreenUtils.screenWidth - HEADER_HEIGHT;
				height = ScreenUtils.screenWidth;
			} else {
				width = ScreenUtils.screenWidth;
				height = ScreenUtils.screenHeight / 3 + HEADER_HEIGHT;
			}
			requestLayout();
		}
	}
}
