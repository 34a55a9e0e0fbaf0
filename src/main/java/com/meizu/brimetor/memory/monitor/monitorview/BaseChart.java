/*
 * Base for chart wrappers that keep one data object and one style object, create the chart view
 * from both on first request, and redraw from a sampling strategy. A caller sets axes, colours and
 * padding through configure, attaches a strategy with setController, then calls refresh, which
 * samples, reports and has the subclass rebuild its series in updateData. Subclasses add series
 * with addSeries and fit the y axis with setAxisMax, whose rounding uses stepSize and the floor
 * that configure stores in minValue.
 */
package com.meizu.brimetor.memory.monitor.monitorview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.meizu.brimetor.memory.strategy.MonitorStrategy;

public abstract class BaseChart {

    protected Context context;
    protected View view;
    protected e.a.g.c_2 chartData;
    protected e.a.h.d_2 chartStyle;
    protected MonitorStrategy monitorController;
    /**
     * Floor for setAxisMax; it stays 0 until configure runs.
     */
    protected int minValue = 0;
    /**
     * Rounding step for the y-axis maximum; a subclass may change it in its constructor.
     */
    protected int stepSize = 100;

    public BaseChart(Context context) {
        this.context = context;
        this.chartData = new e.a.g.c_2();
        this.chartStyle = new e.a.h.d_2();
    }

    public View getView() {
        // Created on the first call and cached, so later calls return the same view.
        if (view == null) {
            view = e.a.a_2.b(context, chartData, chartStyle);
        }
        return view;
    }

    public void configure(String title, int xMax, int xLabels, int yMax, int yLabels, Rect padding, float density) {
        // yMax is also used as the lowest axis maximum that setAxisMax will set.
        minValue = yMax;
        this.chartStyle.L(title);
        this.chartStyle.M(10 * density);
        int lineColor = Color.argb(120, 176, 176, 176);
        this.chartStyle.K(lineColor);
        this.chartStyle.O(10 * density);
        this.chartStyle.N(Color.argb(196, 176, 176, 176));
        this.chartStyle.W0(0.0);
        this.chartStyle.U0(xMax);
        this.chartStyle.Y0(xLabels);
        this.chartStyle.b1(0.0);
        this.chartStyle.Z0(yMax);
        this.chartStyle.e1(Paint.Align.RIGHT);
        this.chartStyle.d1(yLabels);
        this.chartStyle.R(true);
        this.chartStyle.Q0(lineColor);
        this.chartStyle.U(false);
        this.chartStyle.J(true);
        this.chartStyle.S0(1);
        this.chartStyle.R0(Color.argb(0, 0, 0, 1));
        this.chartStyle.P(new int[]{(int) (padding.top * density), (int) (padding.left * density),
                (int) (padding.bottom * density), (int) (padding.right * density)});
    }

    public void setController(MonitorStrategy monitor) {
        this.monitorController = monitor;
    }

    public void refresh() {
        // Does nothing before setController; otherwise sample, report and the data rebuild always
        // run in this order.
        if (monitorController != null) {
            this.monitorController.sample();
            this.monitorController.report();
            updateData();
        }
    }

    protected abstract void updateData();

    /**
     * Adds a series drawn in the given colour as a 4 px line with filled circles at its points.
     */
    protected void addSeries(e.a.g.d_2 series, int color) {
        e.a.h.e_2 style = new e.a.h.e_2();
        style.k(color);
        style.s(80f);
        style.r(4f);
        style.t(e.a.f.d_2.CIRCLE);
        style.q(true);
        chartData.a(series);
        chartStyle.a(style);
    }

    // Rounds the axis maximum up to a multiple of stepSize, never below minValue
    protected void setAxisMax(int maxValue) {
        // With minValue 500 and stepSize 100, an input of 730 drops to 700 by integer division, is
        // below 730 and so rises to 800; an input of 200 is first lifted to 500, which is already
        // a multiple and stays.
        maxValue = Math.max(maxValue, minValue);
        int i = maxValue / stepSize * stepSize;
        if (i < maxValue)
            i += stepSize;
        else
            i = maxValue;
        chartStyle.Z0(i);
    }
}
