/*
 * Lays out children in a grid of equal cells, filled row by row, and draws faint separator lines
 * between cells beneath them. onMeasure sizes the view to columns times cellWidth by rows times
 * cellHeight plus one line width, unless the parent fixes or caps that size, and measures every
 * child exactly to one cell. onLayout then places child i in row i / columns and column i %
 * columns. Children beyond rows times columns are still placed, in rows below the measured height.
 */
package com.meizu.brimetor.memory.monitor.monitorview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import com.meizu.brimetor.memory.monitor.monitorcontroler.ScreenUtils;

public class GridChartLayout extends ViewGroup {

    private int rows;
    private int columns;
    private int cellWidth;
    private int cellHeight;
    private Paint paint;
    /**
     * Separator thickness in pixels is one density unit rounded half up: a density of 2.75 gives
     * 3.25, which truncates to 3. The value is fixed when the class loads.
     */
    private static final int lineWidth = (int) (1 * ScreenUtils.screenDensity + 0.5f);

    public GridChartLayout(Context context, int rows, int columns, int cellWidth, int cellHeight) {
        super(context);
        // Counts and cell sizes are clamped to at least 1, so the division and modulo in
        // layoutChild never see zero columns.
        this.rows = Math.max(1, rows);
        this.columns = Math.max(1, columns);
        this.cellHeight = Math.max(1, cellHeight);
        this.cellWidth = Math.max(1, cellWidth);

        paint = new Paint();
        paint.setColor(0x3c0c0c0c);
        paint.setStrokeWidth(lineWidth);

        setDrawingCacheEnabled(true);
        // ViewGroup skips onDraw by default; clearing that flag lets the grid lines be painted.
        setWillNotDraw(false);
    }

    /*
     * Measure the view and its content to determine the measured width and the measured
     * height.
     */
    private int measureDimension(int measureSpec, int defaultSize) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        int result = 0;
        switch (specMode) {
        // AT_MOST caps the wanted size: wanting 600 px under a 480 px limit gives 480, and wanting
        // 300 px gives 300.
        case MeasureSpec.AT_MOST:
            // Respect AT_MOST value if that was what is called for by
            // measureSpec
            result = Math.min(defaultSize, specSize);
            break;
        case MeasureSpec.EXACTLY:
            result = specSize;
            break;
        case MeasureSpec.UNSPECIFIED:
            result = defaultSize;
            break;
        }
        return result;
    }

    // place every child into its grid cell
    protected void layoutChildren(int l, int t, int r, int b) {
        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            layoutChild(i);
        }
    }

    @Override
    public void addView(View child, int index, LayoutParams params) {
        super.addView(child, index, params);
    }

    protected void layoutChild(int i) {
        final int row = i / columns;
        final int col = i % columns;

        final View child = getChildAt(i);

        // Each child is inset one pixel on every side of its cell. With 4 columns and 100 by 50
        // cells, child 5 is row 1, column 1, laid out from (101, 51) to (199, 99).
        child.layout(cellWidth * col + 1, cellHeight * row + 1, cellWidth * (col + 1) - 1, cellHeight
                * (row + 1) - 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int width = getWidth();
        final int height = getHeight();

        // Vertical lines sit at each column's left edge, from x = 0 to (columns - 1) * cellWidth,
        // and run down to one line width above the bottom.
        for (int i = 0; i < columns; i++) {
            canvas.drawLine(i * cellWidth, lineWidth / 2, i * cellWidth, height - lineWidth, paint);
        }

        // With rows = 3 and cellHeight 50, horizontal lines fall at y = 50 and y = 100.
        for (int i = 0; i <= rows; i++) {
            // ignore head border and tail border
            if (i == 0 || i == rows) {
                continue;
            }

            canvas.drawLine(0, i * cellHeight, width - lineWidth, i * cellHeight, paint);
        }

        // Children are drawn after onDraw, in dispatchDraw, so the lines stay beneath them.
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren(l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get width and height specifications from parent
        final int width = measureDimension(widthMeasureSpec, cellWidth * columns);
        // The height reserves one extra line width: 4 rows of 50 px at lineWidth 3 ask for 203 px.
        final int height = measureDimension(heightMeasureSpec, cellHeight * rows+lineWidth);
        setMeasuredDimension(width, height);
        // ensure child cube size is correct
        measureChildren(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
    }
}
