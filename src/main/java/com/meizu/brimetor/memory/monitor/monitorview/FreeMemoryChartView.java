/*
 * Plots free-memory samples from the shared recorder as one series and rounds the y axis up in
 * steps of 600.
 */
package com.meizu.brimetor.memory.monitor.monitorview;

import android.content.Context;
import android.view.View;

import com.meizu.brimetor.memory.monitor.monitorcontroler.MemoryRecorder;

public class FreeMemoryChartView extends BaseChart {
    public FreeMemoryChartView(Context context) {
        super(context);
        stepSize = 600;
    }

    @Override
    public View getView() {
        if (view == null) {
            view = e.a.a_2.b(context, chartData, chartStyle);
        }
        return view;
    }

    @Override
    protected void updateData() {
        MemoryRecorder.SampleSeries samples = MemoryRecorder.getInstance().getSamples();
        chartData.b();
        int maxValue = 0;
        chartStyle.I();
        // With no samples, or when current is not positive, nothing is plotted and setAxisMax(0)
        // drops the axis to the configured floor.
        if (samples.values.size() > 0 && samples.current > 0) {
            e.a.g.d_2 series = new e.a.g.d_2("");
            for (int j = 0; j < samples.values.size(); j++) {
                // Sample values are scaled down by 1000 and rounded
                final int value = (int) ((float) samples.values.get(j) / 1000.0f + 0.5f);
                // After scaling, a sample of 1499 becomes 1 and 1500 becomes 2; each value is
                // plotted at the entry of indexes with the same position.
                series.a(samples.indexes.get(j), value);
                if (value > maxValue)
                    maxValue = value;
            }
            addSeries(series, samples.color);
        }
        setAxisMax(maxValue);
    }
}
