/*
 * Provides two geometry helpers. getRelativeRect measures a view's bounds relative to another
 * view. initScreenMetrics caches display size and density in static fields, which stay 0 until it
 * has run.
 */
package com.meizu.brimetor.memory.monitor.monitorcontroler;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

public class ScreenUtils {

    public static int screenWidth;
    public static int screenHeight;
    public static float screenDensity;

    /**
     * Subtracts the anchor's window position from the child's, so the rect is in the anchor's
     * coordinates. Example: an anchor at (10, 100) and a child at (30, 150) sized 40 by 20 give
     * Rect(20, 50, 60, 70).
     */
    public static Rect getRelativeRect(View child, View anchor) {
        int[] anchorLocation = {0, 0};
        int[] location = {0, 0};

        anchor.getLocationInWindow(anchorLocation);
        child.getLocationInWindow(location);

        int width = child.getWidth();
        int height = child.getHeight();
        int left = location[0] - anchorLocation[0];
        int top = location[1] - anchorLocation[1];

        return new Rect(left, top, left + width, top + height);
    }

    public static void initScreenMetrics(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        screenDensity = displayMetrics.density;
    }
}
