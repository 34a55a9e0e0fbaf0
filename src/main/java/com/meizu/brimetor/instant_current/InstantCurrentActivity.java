/*
 * Opens the instant-current screen from its layout, passes its title string through the chain
 * started by w(), and finishes when the home item is selected.
 */
package com.meizu.brimetor.instant_current;

import android.os.Bundle;
import android.view.MenuItem;

import com.ruiwei.brimetor.R;
import com.meizu.brimetor.settings.SystemUiActivity;

public class InstantCurrentActivity extends SystemUiActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instant_current);
        w().p(true).q(true).s(R.string.instant_current_title);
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
