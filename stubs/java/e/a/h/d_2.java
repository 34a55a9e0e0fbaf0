// Stand-in for the third-party line-chart library whose classes the app names e.a.*, which no registry
// serves here: a small working replacement, written from the app's calls. This is the chart's renderer: its ranges, labels, colours, margins and one e_2 per series.
package e.a.h;

import android.graphics.Paint;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class d_2 {
    public final List<e_2> renderers = new CopyOnWriteArrayList<>();
    public String title = "";
    public float titleSize = 15;
    public int axesColor = 0xffb0b0b0;
    public float labelsSize = 10;
    public int labelsColor = 0xffb0b0b0;
    public double xMin, xMax = 10, yMin, yMax = 10;
    public int xLabels = 5, yLabels = 5;
    public Paint.Align yLabelsAlign = Paint.Align.CENTER;
    public boolean showGrid;
    public int gridColor = 0xff808080;
    public boolean showLegend = true;
    public boolean antialiasing = true;
    public float gridLineWidth = 1;
    public int marginsColor;
    public int[] margins = {20, 30, 10, 20};

    /** Adds the renderer of the next series. */
    public void a(e_2 renderer) {
        renderers.add(renderer);
    }

    /** Removes every series renderer. */
    public void I() {
        renderers.clear();
    }

    public void L(String title) { this.title = title; }
    public void M(float size) { this.titleSize = size; }
    public void K(int color) { this.axesColor = color; }
    public void O(float size) { this.labelsSize = size; }
    public void N(int color) { this.labelsColor = color; }
    public void W0(double min) { this.xMin = min; }
    public void U0(double max) { this.xMax = max; }
    public void Y0(int count) { this.xLabels = count; }
    public void b1(double min) { this.yMin = min; }
    public void Z0(double max) { this.yMax = max; }
    public void e1(Paint.Align align) { this.yLabelsAlign = align; }
    public void d1(int count) { this.yLabels = count; }
    public void R(boolean show) { this.showGrid = show; }
    public void Q0(int color) { this.gridColor = color; }
    public void U(boolean show) { this.showLegend = show; }
    public void J(boolean on) { this.antialiasing = on; }
    public void S0(float width) { this.gridLineWidth = width; }
    public void R0(int color) { this.marginsColor = color; }
    /** Margins {top, left, bottom, right} in pixels. */
    public void P(int[] margins) { this.margins = margins; }
}
