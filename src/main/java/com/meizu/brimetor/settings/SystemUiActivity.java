/*
 * An activity base class that, when created, sets or clears the light navigation bar flag on a
 * window's decor view.
 */
package com.meizu.brimetor.settings;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import flyme.support.v7.app.d_2;

public class SystemUiActivity extends d_2 {
    /**
     * A true argument adds SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR and false removes it, leaving other
     * flags intact. Below API 26 the visibility is written back unchanged.
     */
    public void setLightNavigationBar(Activity activity, boolean dark) {
        int sdk = Build.VERSION.SDK_INT;
        int visibility = activity.getWindow().getDecorView().getSystemUiVisibility();

        if (dark) {
            if (sdk >= Build.VERSION_CODES.O) {
                visibility |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
        } else {
            if (sdk >= Build.VERSION_CODES.O) {
                visibility &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(visibility);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes true, so on API 26 or later this activity requests the light navigation bar
        // style.
        setLightNavigationBar(SystemUiActivity.this, true);
    }
}
