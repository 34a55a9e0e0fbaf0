/*
 * Shows the activity_shift_freq layout under an action bar titled with the shift_frequnce string,
 * and finishes when the home item is selected.
 */
package com.meizu.brimetor.frequency;

import android.os.Bundle;
import android.view.MenuItem;

import com.ruiwei.brimetor.R;
import com.meizu.brimetor.settings.SystemUiActivity;

public class CpuGpuShiftFreqActivity extends SystemUiActivity{
    private void setupActionBar() {
        flyme.support.v7.app.a_2 actionBar = w();
        actionBar.p(true);
        actionBar.q(true);
        actionBar.s(R.string.shift_frequnce);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shift_freq);
        setupActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home only finishes the activity; the item still goes on to the superclass, whose return
        // value is passed back.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
