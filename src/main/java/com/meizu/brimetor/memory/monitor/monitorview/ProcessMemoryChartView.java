package com.meizu.brimetor.memory.monitor.monitorview;

import android.content.Context;

import com.meizu.brimetor.memory.monitor.monitorcontroler.ProcessMemoryRecorder;

/**
 * Chart of per-process memory history from ProcessMemoryRecorder, with one series per process
 * that has samples, taken in the order getSortedSamples returns them.
 */
public class ProcessMemoryChartView extends BaseChart {
    private int maxCount = 16;

    public ProcessMemoryChartView(Context context) {
        super(context);
        stepSize=30;
    }

    @Override
    protected void updateData() {
        // reset chart data before refilling it
        chartData.b();
        chartStyle.I();

        int max = 0;
    	for (ProcessMemoryRecorder.ProcessStats stats : ProcessMemoryRecorder.getInstance().getSortedSamples()) {
    	    // Processes without samples are skipped, so they add no empty series.
    	    if (stats.history.size() <= 0) {
                continue;
            }

            e.a.g.d_2 series = new e.a.g.d_2("");
            for (int i = 0; i < stats.history.size(); i++) {
                // scale down by 1000, rounded to the nearest integer
                int value = (int) (stats.history.get(i).longValue() / 1000f + 0.5f);
                series.a(stats.tickIndices.get(i).intValue(), value);
                if (value > max) {
                    max = value;
                }
            }
            addSeries(series, stats.color);
            if (chartData.e() >= maxCount) {
                break;
            }
        }
        // Axis maximum is the largest rounded value across the added series. It stays 0 when
        // nothing was added.
        setAxisMax(max);
    }

}
