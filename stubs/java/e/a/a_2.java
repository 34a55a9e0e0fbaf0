// Stand-in for the third-party line-chart library whose classes the app names e.a.*, which no registry
// serves here: a small working replacement, written from the app's calls. This makes the view that draws a line chart.
package e.a;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.List;

public class a_2 {
    /** A view drawing the series of data with the renderer; each draw shows the data as it is then. */
    public static View b(Context context, e.a.g.c_2 data, e.a.h.d_2 renderer) {
        return new LineChartView(context, data, renderer);
    }

    public static class LineChartView extends View {
        private final e.a.g.c_2 data;
        private final e.a.h.d_2 renderer;
        private final Paint paint = new Paint();

        LineChartView(Context context, e.a.g.c_2 data, e.a.h.d_2 renderer) {
            super(context);
            this.data = data;
            this.renderer = renderer;
        }

        public e.a.g.c_2 getData() {
            return data;
        }

        public e.a.h.d_2 getRenderer() {
            return renderer;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            e.a.h.d_2 r = renderer;
            canvas.drawColor(r.marginsColor);
            paint.setAntiAlias(r.antialiasing);
            int left = r.margins[1], top = r.margins[0];
            int right = getWidth() - r.margins[3], bottom = getHeight() - r.margins[2];
            double xSpan = r.xMax - r.xMin, ySpan = r.yMax - r.yMin;
            if (right <= left || bottom <= top || xSpan <= 0 || ySpan <= 0) {
                return;
            }
            float w = right - left, h = bottom - top;

            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(r.titleSize);
            paint.setColor(r.labelsColor);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(r.title, (left + right) / 2f, Math.max(r.titleSize, top - 4), paint);

            paint.setTextSize(r.labelsSize);
            for (int i = 0; i <= r.yLabels; i++) {
                double value = r.yMin + ySpan * i / Math.max(1, r.yLabels);
                float y = bottom - (float) ((value - r.yMin) / ySpan * h);
                if (r.showGrid) {
                    paint.setColor(r.gridColor);
                    paint.setStrokeWidth(r.gridLineWidth);
                    canvas.drawLine(left, y, right, y, paint);
                }
                paint.setColor(r.labelsColor);
                paint.setTextAlign(r.yLabelsAlign);
                canvas.drawText(String.valueOf(Math.round(value)), left - 2, y, paint);
            }
            paint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i <= r.xLabels; i++) {
                double value = r.xMin + xSpan * i / Math.max(1, r.xLabels);
                float x = left + (float) ((value - r.xMin) / xSpan * w);
                canvas.drawText(String.valueOf(Math.round(value)), x, bottom + r.labelsSize, paint);
            }
            paint.setColor(r.axesColor);
            paint.setStrokeWidth(1);
            canvas.drawLine(left, bottom, right, bottom, paint);
            canvas.drawLine(left, top, left, bottom, paint);

            List<e.a.g.d_2> series = data.series();
            for (int s = 0; s < series.size() && s < r.renderers.size(); s++) {
                e.a.h.e_2 style = r.renderers.get(s);
                paint.setColor(style.color);
                paint.setStrokeWidth(style.lineWidth);
                float lastX = 0, lastY = 0;
                boolean first = true;
                for (double[] p : series.get(s).points()) {
                    float x = left + (float) ((p[0] - r.xMin) / xSpan * w);
                    float y = bottom - (float) ((p[1] - r.yMin) / ySpan * h);
                    if (!first) {
                        canvas.drawLine(lastX, lastY, x, y, paint);
                    }
                    if (style.pointStyle == e.a.f.d_2.CIRCLE) {
                        paint.setStyle(style.fillPoints ? Paint.Style.FILL : Paint.Style.STROKE);
                        paint.setStrokeWidth(style.fillPoints ? style.lineWidth : style.pointStrokeWidth);
                        canvas.drawCircle(x, y, style.lineWidth, paint);
                        paint.setStyle(Paint.Style.FILL);
                        paint.setStrokeWidth(style.lineWidth);
                    }
                    lastX = x;
                    lastY = y;
                    first = false;
                }
            }
        }
    }
}
