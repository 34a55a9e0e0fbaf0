/*
 * Help screen that titles the action bar and shows the help page bundled in the app's assets in a
 * WebView. Pressing the Up button finishes it.
 */
package com.meizu.brimetor.wukong;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.meizu.brimetor.settings.SystemUiActivity;
import com.ruiwei.brimetor.R;

public class WukongMonitorHelpActivity extends SystemUiActivity {
    private WebView helpView;

    /**
     * Set up the action bar.
     */
    private void setupActionBar() {
        flyme.support.v7.app.a_2 actionBar = w();
        actionBar.p(true);
        actionBar.q(true);
        actionBar.s(R.string.wukong_monitor_help);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wukong_monitor_help);
        setupActionBar();
        helpView = findViewById(R.id.webview);
        // Loads the page from the app's own asset folder, so no network is involved.
        helpView.loadUrl("file:///android_asset/help.html");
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
