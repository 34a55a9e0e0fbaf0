/*
 * Screen that hosts the memory monitor settings panel above an image area. It stops MonitorService
 * on creation and sizes the image area from the screen metrics. Both the back key and the action
 * bar home button close an open panel selection before leaving the screen.
 */
package com.meizu.brimetor.memory.monitor.monitorcontroler;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.meizu.brimetor.memory.monitor.monitorview.SettingPanel;
import com.meizu.brimetor.settings.SystemUiActivity;
import com.ruiwei.brimetor.R;

public class MonitorActivity extends SystemUiActivity
{
    private flyme.support.v7.app.a_2 actionBar;
    private ViewGroup imageLayout;
    private SettingPanel settingPanel;
    private ViewGroup rootLayout;

    /**
     * Returns true only when the panel had a selection to dismiss; the title is then restored, and
     * callers treat the key as handled.
     */
    private boolean closePanelIfOpen()
    {
        if (settingPanel != null && settingPanel.dismissSelected())
        {
            actionBar.s(R.string.memory_monitor_title);
            return true;
        }
        return false;
    }

    private void initLayout()
    {
        rootLayout = (ViewGroup) findViewById(R.id.root_layout);
        settingPanel = (SettingPanel) rootLayout.findViewById(R.id.panel_layout);
        imageLayout = (ViewGroup) rootLayout.findViewById(R.id.image_layout);
        ViewGroup.LayoutParams params = imageLayout.getLayoutParams();
        if (params != null)
        {
            // The image area takes the height left after a square the size of the screen width and
            // the action bar: a 1080x1920 screen with a 144 px bar gives 696.
            params.height = ScreenUtils.screenHeight - ScreenUtils.screenWidth
                    - getResources().getDimensionPixelSize(R.dimen.action_bar);
            params.width = ScreenUtils.screenWidth;
            imageLayout.setLayoutParams(params);
            imageLayout.requestLayout();
        }
        settingPanel.buildButtons();
    }

    public void initActionBar()
    {
        actionBar = w();
        actionBar.p(true);
        actionBar.q(true);
        actionBar.s(R.string.memory_monitor_title);
    }

    @Override
    public void onBackPressed()
    {
        if (closePanelIfOpen())
            return;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Metrics are read before anything else because initLayout sizes views from them.
        ScreenUtils.initScreenMetrics(this);
        stopService(new Intent(this, MonitorService.class));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.memory_monitor_main);
        initActionBar();
        initLayout();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            if (closePanelIfOpen())
                return true;
            // Home with nothing to close finishes the screen, and the item still goes on to the
            // superclass.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
}
