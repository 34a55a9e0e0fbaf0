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
  private int step = 100;
  private int lineWidth = 4;
  private int symbolSize = 80;
  private e.a.g.c_2 series = new e.a.g.c_2();
  private View chartView;
  private d_2 dataSet = new d_2();
  private Context context;

  public InstantChart(Context context) {
    this.context = context;
  }

  private void addSeries(int colorArgb, e.a.g.d_2 pieData) {
    e_2 pieStyle = new e_2();
    pieStyle.s(this.symbolSize);
    pieStyle.r(this.lineWidth);
    pieStyle.t(e.a.f.d_2.CIRCLE);
    pieStyle.q(true);
    pieStyle.k(colorArgb);
    this.series.a(pieData);
    this.dataSet.a(pieStyle);
  }

  /**
   * Rounds the larger of maxCurrent and maxValue up to the next multiple of step, keeping exact
   * multiples. With step 100 and maxValue 100, a peak of 237 gives 300 and a peak of 300 stays
   * 300.
   */
  private void updateUpperBound(int maxCurrent) {
    int current = Math.max(maxCurrent, this.maxValue);
    int i = current / this.step * this.step;
    current = i >= current ? current : i + this.step;
    this.dataSet.Z0(current);
  }

  /**
   * Takes the smaller of minCurrent and maxValue. A negative value that is not a multiple of step
   * moves down to the next multiple, while zero or positive values pass unchanged. With step 100,
   * -150 gives -200 and 50 stays 50.
   */
  private void updateLowerBound(int minCurrent) {
    int current = Math.min(minCurrent, this.maxValue);
    int i = current / this.step * this.step;
    current = i <= current ? current : i - this.step;
    this.dataSet.b1(current);
  }

  public View getView() {
    // Built once and cached. rebuildFloatView gets a fresh view by creating a new InstantChart.
    if (this.chartView == null) {
      this.chartView = e.a.a_2.b(this.context, this.series, this.dataSet);
    }

    return this.chartView;
  }

  public void configureChart(String chartTitle, int maxX, int minX, int maxValue, int step, Rect padding, float density)
  {
    this.maxValue = maxValue;
    this.dataSet.L(chartTitle);

    float textSize = 10.0F * density;
    this.dataSet.M(textSize);
    int chartTitleColor = Color.argb(120, 176, 176, 176);
    this.dataSet.K(chartTitleColor);

    this.dataSet.O(textSize);
    int axisTitleColor = Color.argb(196, 176, 176, 176);
    this.dataSet.N(axisTitleColor);

    this.dataSet.W0(0.0D);
    this.dataSet.U0(maxX);
    this.dataSet.Y0(minX);
    this.dataSet.b1(0.0D);
    this.dataSet.Z0(maxValue);
    this.dataSet.e1(Paint.Align.RIGHT);
    this.dataSet.d1(step);

    this.dataSet.R(true);
    this.dataSet.Q0(chartTitleColor);
    this.dataSet.U(false);
    this.dataSet.J(true);
    this.dataSet.S0(1.0F);
    this.dataSet.R0(Color.argb(0, 0, 0, 1));

    int[] margin = new int[4];

    // The margin array is ordered top, left, bottom, right, which differs from the field order of
    // Rect. Each value is scaled by density.
    margin[0] = (int)(padding.top * density);
    margin[1] = (int)(padding.left * density);
    margin[2] = (int)(padding.bottom * density);
    margin[3] = (int)(padding.right * density);
    this.dataSet.P(margin);
  }

  /**
   * Copies the collector's latest batch into a new series, pairing xValues and yValues by index,
   * so xValues must be at least as long as yValues.
   */
  public void refreshData()
  {
    this.series.b();
    this.dataSet.I();
    InstantDataCollector.SampleBatch batch = InstantDataCollector.getInstance().nextBatch();
    // Both extremes start at zero, so the range always includes zero, even for an empty batch or
    // all-positive samples.
    int min = 0;
    int j = 0;
    if (batch.values.size() > 0) {
      e.a.g.d_2 pie = new e.a.g.d_2("");
      for (int i = 0; i < batch.values.size(); i++) {
        int current = batch.values.get(i).intValue();
        pie.a(batch.positions.get(i).intValue(), current);
        if (current > j)
          j = current;
        if (current < min)
          min = current;
      }
      addSeries(batch.count, pie);
    }

    updateUpperBound(j);
    updateLowerBound(min);
  }

  /**
   * Plots a single green point at (0, 0), so the chart has one series before any refresh.
   */
  public void showCurrentData() {
    this.series.b();
    this.dataSet.I();
    e.a.g.d_2 pie = new e.a.g.d_2("");
    pie.a(0.0D, 0.0D);
    addSeries(ColorPool.getGreen(), pie);
  }

  /**
   * Only collects a sample. Nothing changes on screen until refreshData runs.
   */
  public void flush()
  {
    InstantDataCollector.getInstance().collect();
  }
}
