/*
 * Opens the startup-optimization screen from its layout, passes its title string through the chain
 * started by w(), and finishes when the home item is selected.
 */
package com.meizu.brimetor.switches.startup;

import android.os.Bundle;
import android.view.MenuItem;

import com.ruiwei.brimetor.R;
import com.meizu.brimetor.settings.SystemUiActivity;

public class StartupOptimizationActivity extends SystemUiActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup_optimization);
        w().p(true).q(true).s(R.string.startup_optimization_title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Finishing does not consume the event; the superclass's result is still returned.
        return super.onOptionsItemSelected(item);
    }
}
