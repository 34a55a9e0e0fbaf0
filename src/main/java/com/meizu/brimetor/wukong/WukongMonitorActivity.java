/*
 * Settings screen that hosts the monitor's preference layout, titles the action bar and closes
 * with a custom transition. Pressing the Up button finishes the screen.
 */
package com.meizu.brimetor.wukong;

import android.os.Bundle;
import android.view.MenuItem;

import com.meizu.brimetor.settings.SystemUiActivity;
import com.ruiwei.brimetor.R;

public class WukongMonitorActivity extends SystemUiActivity {
    /**
     * Set up the action bar.
     */
    private void setupActionBar() {
        flyme.support.v7.app.a_2 actionBar = w();
        actionBar.p(true);
        actionBar.q(true);
        actionBar.s(R.string.wukong_monitor_title);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.mz_activity_to_next_close_enter, R.anim.mz_activity_to_next_close_exit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wukong_monitor);

        setupActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the screen; the item is still passed to super afterwards.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
