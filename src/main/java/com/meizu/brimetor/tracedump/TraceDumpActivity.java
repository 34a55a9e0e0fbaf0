/*
 * Shows the trace dump settings screen. onCreate sets the tracedump_contents layout and then sets
 * up the action bar with the auto_check_perf title. The home item closes the activity.
 */
package com.meizu.brimetor.tracedump;

import android.os.Bundle;
import android.view.MenuItem;

import com.meizu.brimetor.settings.SystemUiActivity;
import com.ruiwei.brimetor.R;

import flyme.support.v7.app.a_2;

public class TraceDumpActivity extends SystemUiActivity {
    public void initActionBar() {
        final a_2 actionBar = w();
        actionBar.p(true);
        actionBar.q(true);
        actionBar.s(R.string.auto_check_perf);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tracedump_contents);

        initActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // finish() does not end the method; the item is still passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
