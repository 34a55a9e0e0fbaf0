/*
 * Hosts the memory monitor screen by inflating its layout and setting up the action bar title.
 * Tapping home closes the activity, and closing plays a custom transition.
 */
package com.meizu.brimetor.memory;

import android.os.Bundle;
import android.view.MenuItem;

import com.meizu.brimetor.settings.SystemUiActivity;
import com.ruiwei.brimetor.R;

import flyme.support.v7.app.a_2;

public class MemoryMonitorMainActivity extends SystemUiActivity {

    private void setupActionBar() {
        a_2 actionBar = this.w();
        actionBar.p(true);
        actionBar.q(true);
        actionBar.s(R.string.memory_monitor_title);
    }

    // -- Life cycle

    @Override
    public void finish() {
        super.finish();
        // Set right after finish so the closing transition replaces the default one.
        this.overridePendingTransition(R.anim.mz_activity_to_next_close_enter, R.anim.mz_activity_to_next_close_exit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_memory_monitor);
        this.setupActionBar();
    }

    // -- Action bar

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The item is still passed to super after finishing.
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
