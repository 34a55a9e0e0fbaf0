/*
 * Opens the strategy-switches screen from its layout, passes its title string through the chain
 * started by w(), and finishes when the home item is selected.
 */
package com.meizu.brimetor.switches;

import android.os.Bundle;
import android.view.MenuItem;

import com.ruiwei.brimetor.R;
import com.meizu.brimetor.settings.SystemUiActivity;

public class StrategySwitchesActivity extends SystemUiActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_strategy_switches);
        w().p(true).q(true).s(R.string.strategy_switches_title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Finishing does not consume the event; the result still comes from the superclass.
        return super.onOptionsItemSelected(item);
    }
}
