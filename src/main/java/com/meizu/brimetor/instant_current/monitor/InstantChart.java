/*
 * Drives a chart view that plots samples from the InstantDataCollector singleton. configureChart
 * sets title, colors, axis ranges and margins, and stores the configured ceiling. getView builds
 * the view once. flush asks the collector to gather a sample. refreshData replaces the plotted
 * series with the collector's next batch and widens the vertical bounds to fit it. showCurrentData
 * instead plots a single green point at the origin.
 */
package com.meizu.brimetor.instant_current.monitor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.meizu.brimetor.memory.monitor.monitorcontroler.ColorPool;

import e.a.h.d_2;
import e.a.h.e_2;

public class InstantChart
{
  private int maxValue = 0;
  /**
   * Vertical bounds are rounded outward to a multiple of this value.
   */
  private int step = 100;
  private int lineWidth = 4;
  private int symbolSize = 80;
  private e.a.g.c_2 chartData = new e.a.g.c_2();
  private View chartView;
  private d_2 renderer = new d_2();
  private Context context;

  public InstantChart(Context context) {
    this.context = context;
  }

  /**
   * Every series gets the same symbol size, line width and circle markers; only the color varies.
   */
  private void addSeries(int colorArgb, e.a.g.d_2 seriesData) {
    e_2 seriesStyle = new e_2();
    seriesStyle.s(this.symbolSize);
    seriesStyle.r(this.lineWidth);
    seriesStyle.t(e.a.f.d_2.CIRCLE);
    seriesStyle.q(true);
    seriesStyle.k(colorArgb);
    this.chartData.a(seriesData);
    this.renderer.a(seriesStyle);
  }

  private void updateUpperBound(int maxCurrent) {
    // The configured ceiling acts as a floor for the upper bound. With maxValue 100 and a peak of
    // 250, i is 200, which is below 250, so the bound becomes 300; a peak of exactly 300 stays
    // 300.
    int current = Math.max(maxCurrent, this.maxValue);
    int i = current / this.step * this.step;
    current = i >= current ? current : i + this.step;
    this.renderer.Z0(current);
  }

  private void updateLowerBound(int minCurrent) {
    // Integer division truncates toward zero. A minimum of -250 gives i = -200, which is above
    // -250, so the bound drops to -300; a minimum of 0 stays 0.
    int current = Math.min(minCurrent, this.maxValue);
    int i = current / this.step * this.step;
    current = i <= current ? current : i - this.step;
    this.renderer.b1(current);
  }

  public View getView() {
    // Created on the first call and reused on every later one.
    if (this.chartView == null) {
      this.chartView = e.a.a_2.b(this.context, this.chartData, this.renderer);
    }

    return this.chartView;
  }

  public void configureChart(String chartTitle, int maxX, int xLabels, int maxValue, int yLabels, Rect padding, float density)
  {
    this.maxValue = maxValue;
    this.renderer.L(chartTitle);

    float textSize = 10.0F * density;
    this.renderer.M(textSize);
    int lineColor = Color.argb(120, 176, 176, 176);
    this.renderer.K(lineColor);

    this.renderer.O(textSize);
    int labelsColor = Color.argb(196, 176, 176, 176);
    this.renderer.N(labelsColor);

    this.renderer.W0(0.0D);
    this.renderer.U0(maxX);
    this.renderer.Y0(xLabels);
    this.renderer.b1(0.0D);
    this.renderer.Z0(maxValue);
    this.renderer.e1(Paint.Align.RIGHT);
    this.renderer.d1(yLabels);

    this.renderer.R(true);
    this.renderer.Q0(lineColor);
    this.renderer.U(false);
    this.renderer.J(true);
    this.renderer.S0(1.0F);
    this.renderer.R0(Color.argb(0, 0, 0, 1));

    int[] margin = new int[4];

    // The Rect fills the margin array in the order top, left, bottom, right, each scaled by
    // density. The service's Rect(25, 10, 10, 10) at density 2 gives 20, 50, 20, 20.
    margin[0] = (int)(padding.top * density);
    margin[1] = (int)(padding.left * density);
    margin[2] = (int)(padding.bottom * density);
    margin[3] = (int)(padding.right * density);
    this.renderer.P(margin);
  }

  public void refreshData()
  {
    this.chartData.b();
    this.renderer.I();
    InstantDataCollector.SampleBatch batch = InstantDataCollector.getInstance().nextBatch();
    // Both extremes start at 0, so the upper bound is never computed from less than 0 and the
    // lower bound from more than 0. An empty batch adds no series.
    int min = 0;
    int max = 0;
    if (batch.values.size() > 0) {
      e.a.g.d_2 seriesData = new e.a.g.d_2("");
      for (int i = 0; i < batch.values.size(); i++) {
        int current = batch.values.get(i).intValue();
        seriesData.a(batch.positions.get(i).intValue(), current);
        if (current > max)
          max = current;
        if (current < min)
          min = current;
      }
      addSeries(batch.color, seriesData);
    }

    updateUpperBound(max);
    updateLowerBound(min);
  }

  public void showCurrentData() {
    this.chartData.b();
    this.renderer.I();
    e.a.g.d_2 seriesData = new e.a.g.d_2("");
    seriesData.a(0.0D, 0.0D);
    addSeries(ColorPool.getGreen(), seriesData);
  }

  public void flush()
  {
    InstantDataCollector.getInstance().collect();
  }
}
