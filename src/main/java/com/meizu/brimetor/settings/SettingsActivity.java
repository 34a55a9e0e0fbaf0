/*
 * Shows the settings screen by inflating its layout once the superclass has created the activity.
 */
package com.meizu.brimetor.settings;

import android.os.Bundle;

import com.ruiwei.brimetor.R;

public class SettingsActivity extends SystemUiActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
    }
}
