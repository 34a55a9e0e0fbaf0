/*
 * Checks that free-memory samples recorded through the shared MemoryRecorder reach the chart's
 * line series and get painted. The test clears the recorder singleton, configures the chart,
 * records two ticks with their samples and calls updateData. It then reads the series points and
 * the y-axis maximum, lays the view out and samples one drawn pixel.
 */
package com.meizu.brimetor.memory.monitor.monitorview;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import com.meizu.brimetor.memory.monitor.monitorcontroler.MemoryRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import e.a.a_2;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FreeMemoryChartViewTest {
    @Test
    public void theFreeMemorySamplesReachTheChartViewAndAreDrawn() throws Exception {
        // Nulling the static instance makes getInstance build an empty recorder, so samples from
        // earlier tests cannot add to the two points counted below.
        java.lang.reflect.Field fresh = MemoryRecorder.class.getDeclaredField("instance");
        fresh.setAccessible(true);
        fresh.set(null, null);
        FreeMemoryChartView chart = new FreeMemoryChartView(RuntimeEnvironment.getApplication());
        chart.configure("free", 60, 6, 600, 4, new Rect(0, 0, 0, 0), 1);
        View view = chart.getView();
        MemoryRecorder recorder = MemoryRecorder.getInstance();
        // The samples are in KB and the chart is expected to show them divided by 1000: 500_000
        // becomes 500 and 1_200_000 becomes 1200.
        long[] freeKb = {500_000, 1_200_000};
        for (long free : freeKb) {
            // Each sample is preceded by its own tick, so the two samples become two separate
            // points.
            recorder.recordTick();
            recorder.recordFreeMemory(free);
        }
        chart.updateData();

        a_2.LineChartView lines = (a_2.LineChartView) view;
        List<double[]> points = lines.getData().series().get(0).points();
        assertEquals(2, points.size());
        assertEquals(500, points.get(0)[1], 0);
        assertEquals(1200, points.get(1)[1], 0);
        // The axis is rounded up to the next step of 600 over the largest value.
        assertEquals(1200, lines.getRenderer().yMax, 0);

        // On a 61 x 121 view with no margins, x 0..60 and y 0..1200 map one to one onto pixels:
        // the line from (0, 500) to (1, 1200) passes pixel (0, 70).
        view.layout(0, 0, 61, 121);
        // The bitmap matches the laid-out size, so bitmap pixel coordinates equal view
        // coordinates.
        Bitmap bitmap = Bitmap.createBitmap(61, 121, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int pixel = bitmap.getPixel(0, 70);
        // The tolerance of 40 per channel allows for anti-aliasing blending the line colour with
        // the background at the sampled pixel.
        assertEquals(Color.green(lines.getRenderer().renderers.get(0).color), Color.green(pixel), 40);
        assertEquals(Color.red(lines.getRenderer().renderers.get(0).color), Color.red(pixel), 40);
    }
}
