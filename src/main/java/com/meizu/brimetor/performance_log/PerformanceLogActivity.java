/*
 * Hosts the performance log screen: it sets the content layout, sets up the action bar with the
 * capture title and closes when the home button is pressed.
 */
package com.meizu.brimetor.performance_log;

import android.os.Bundle;
import android.view.MenuItem;

import com.meizu.brimetor.settings.SystemUiActivity;
import com.ruiwei.brimetor.R;

import flyme.support.v7.app.a_2;

public class PerformanceLogActivity extends SystemUiActivity
{

    public void setupActionBar() {
        a_2 actionBar = w();
        actionBar.p(true);
        actionBar.q(true);
        actionBar.s(R.string.capture_performance_log);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.performace_log_contents);
        setupActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
