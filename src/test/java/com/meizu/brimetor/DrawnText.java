/*
 * Collects the strings a view passes to drawText, one per line, by drawing it onto a throwaway
 * bitmap canvas.
 */
package com.meizu.brimetor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** The strings that a view draws, one a line, as they are shown. */
public class DrawnText {
    public static String of(View view) {
        StringBuilder text = new StringBuilder();
        // createBitmap rejects a zero size, so a view not yet laid out still gets a 1 x 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap) {
            @Override
            public void drawText(String string, float x, float y, Paint paint) {
                text.append(string).append('\n');
            }
        });
        return text.toString();
    }
}
