/*
 * Hands out distinct chart colors from a fixed table of twelve RGB entries, each combined with the
 * shared alpha, and falls back to a dim white once every entry is taken. The alpha lives in a
 * static field that refreshAlpha derives from MonitorSettings, so all pools and the static color
 * helpers use the same opacity.
 */
package com.meizu.brimetor.memory.monitor.monitorcontroler;

import android.graphics.Color;

public class ColorPool
{
    public static int alpha = 153;
    // Each entry holds an RGB color and an in-use flag.
    private int[][] slots = { { Color.argb(0, 170, 0, 0), 0 }, { Color.argb(0, 255, 187, 95), 0 },
            { Color.argb(0, 255, 0, 255), 0 }, { Color.argb(0, 255, 192, 187), 0 },
            { Color.argb(0, 255, 255, 0), 0 }, { Color.argb(0, 0, 255, 0), 0 },
            { Color.argb(0, 0, 255, 255), 0 }, { Color.argb(0, 204, 255, 204), 0 },
            { Color.argb(0, 0, 0, 204), 0 }, { Color.argb(0, 60, 136, 0), 0 },
            { Color.argb(0, 86, 119, 136), 0 }, { Color.argb(0, 128, 64, 64), 0 } };

    /**
     * Constructing a pool rereads the setting, which changes alpha for every caller.
     */
    public ColorPool()
    {
        refreshAlpha();
    }

    public static int getDimWhite()
    {
        // With alpha 153 this gives an alpha of 122.
        return Color.argb((int) (0.8F * alpha), 255, 255, 255);
    }

    public static int getGreen()
    {
        return Color.argb(alpha, 0, 255, 0);
    }

    public static void refreshAlpha()
    {
        alpha = (int) (255.0F * MonitorSettings.getAlpha());
    }

    public int acquireColor()
    {
        for (int i = 0; i < slots.length; i++)
        {
            if (slots[i][1] == 0)
            {
                slots[i][1] = 1;
                // Table colors have alpha 0, so OR-ing in the shifted alpha fills the top byte:
                // with alpha 153 the color 0xAA0000 becomes 0x99AA0000.
                return slots[i][0] | alpha << 24;
            }
        }
        return getDimWhite();
    }

    public void releaseAll()
    {
        for (int i = 0; i < slots.length; i++)
            slots[i][1] = 0;
    }
}
