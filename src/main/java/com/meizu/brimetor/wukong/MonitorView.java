/*
 * Base class for one overlay row. Each instance owns a HandlerThread whose handler redraws the
 * view on a timer while it is visible, and subclasses supply drawContent and getContentHeight. The
 * timer is a self-rescheduling message with what == 1: scheduleRefresh starts it, cancelRefresh or
 * a non-visible state stops it, and an inactive source keeps it polling once a second. Text size,
 * ascent and line height derive from display density and feed the baseline passed to drawContent.
 */
package com.meizu.brimetor.wukong;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;

public abstract class MonitorView extends View {
    /**
     * Milliseconds between redraws while the source is active; the service overwrites it from the
     * saved interval.
     */
    protected long refreshInterval = 1000;
    private RefreshHandler refreshHandler;
    private HandlerThread handlerThread;
    protected MonitorSource source;
    protected float density;
    protected int textSize;
    protected Paint paint;
    protected float ascent;
    protected int lineHeight;

    /**
     * Runs on the view's own HandlerThread, so it uses postInvalidate, which schedules the redraw
     * on the UI thread, rather than invalidate.
     */
    private final class RefreshHandler extends Handler {
        public RefreshHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // A hidden view drops the message without rescheduling, ending its loop until
            // scheduleRefresh is called again.
            if (MonitorView.this.getVisibility() != VISIBLE) {
                return;
            }
            if (msg.what == 1) {
                if (MonitorView.this.source.isActive()) {
                    MonitorView.this.postInvalidate();
                    // refreshHandler is set to null in onDetachedFromWindow; this check ends the
                    // loop once the view has left the window.
                    if (refreshHandler == null) {
                        return;
                    }
                    Message message = Message.obtain(this, 1);
                    this.sendMessageDelayed(message, refreshInterval);
                } else {
                    if (refreshHandler == null) {
                        return;
                    }
                    // Inactive sources are polled once a second
                    Message message = Message.obtain(this, 1);
                    this.sendMessageDelayed(message, 1000);
                }
            }
        }
    }

    public abstract void drawContent(Canvas canvas, int x, int y);
    public abstract int getContentHeight();

    public MonitorView(Context context, MonitorSource source) {
        super(context);
        initialize(source);
    }

    private void initialize(MonitorSource source) {
        this.source = source;
        // The thread must be started before getLooper, which blocks until the thread's looper is
        // ready.
        handlerThread = new HandlerThread("monitor-" + getClass().getSimpleName());
        handlerThread.start();
        refreshHandler = new RefreshHandler(handlerThread.getLooper());

        final Resources res = this.getContext().getResources();
        density = res.getDisplayMetrics().density;
        textSize = 10;
        // Example: density 0.75 gives 9; density 2.0 gives (int)(10 * 2.0) = 20; density 2.75
        // gives 27.
        if (density < 1) {
            textSize = 9;
        } else {
            textSize = (int)(textSize * density);
            if (textSize < 10) {
                textSize = 10;
            }
        }

        // getPaint reads textSize, so it must run after textSize is set. ascent is negative,
        // measured up from the baseline.
        paint = getPaint();
        ascent = paint.ascent();
        // Rounded to the nearest pixel: with ascent -20.3 and descent 5.2, (int)(25.5 + 0.5) = 26.
        lineHeight = (int)(paint.descent() - ascent + 0.5f);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the loop and quits the thread so no message reaches a detached view.
        cancelRefresh();
        refreshHandler = null;
        handlerThread.quit();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Subtracting the negative ascent moves the first baseline down, so the tops of the glyphs
        // sit at the top padding.
        drawContent(canvas, this.getPaddingLeft(), this.getPaddingTop() - (int)ascent);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Always takes the full screen width and the subclass's content height; the parent's
        // measure specs are not consulted.
        setMeasuredDimension(dm.widthPixels, getContentHeight());
    }

    protected void drawLabel(Canvas canvas, String text, float x, float y) {
        drawLabelWithPaint(canvas, text, x, y, this.paint);
    }

    protected void drawLabelWithPaint(Canvas canvas, String text, float x, float y, Paint paint) {
        canvas.drawText(text, x, y, paint);
    }

    public void setColor(int alpha, int red, int green, int blue) {
        this.paint.setARGB(alpha, red, green, blue);
    }

    public void setRefreshInterval(int interval) {
        this.refreshInterval = interval;
    }

    public void scheduleRefresh() {
        // Clears any pending refresh first, so screen-on and becoming visible together still leave
        // a single loop.
        refreshHandler.removeMessages(1, null);
        refreshHandler.sendEmptyMessage(1);
    }
    public void cancelRefresh() {
        refreshHandler.removeMessages(1);
    }

    /**
     * Defaults to bold monospace white text with a black shadow at the density-scaled size;
     * setColor later replaces only the color.
     */
    protected final Paint getPaint() {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);
        paint.setARGB(255, 255, 255, 255);
        paint.setShadowLayer(4, 0, 0, Color.BLACK);
        paint.setShadowLayer(2, 0, 0, Color.BLACK);
        return paint;
    }
}
