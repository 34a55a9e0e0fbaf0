/*
 * Lays out up to nine indicator buttons in a three-by-three grid, each a square a third of the
 * screen wide, and closes whichever of their popups are open. buildButtons reads the indicator
 * items from the monitor settings, binds each button to the two strings of one item and adds the
 * grid to this panel.
 */
package com.meizu.brimetor.memory.monitor.monitorview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.meizu.brimetor.memory.monitor.monitorcontroler.MonitorSettings;
import com.meizu.brimetor.memory.monitor.monitorcontroler.ScreenUtils;
import com.ruiwei.brimetor.R;

import java.util.ArrayList;

public class SettingPanel extends FrameLayout {

    private int buttonSize;
    private ArrayList<IndicatorButton> buttons = new ArrayList<IndicatorButton>();

    public SettingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fixed when the panel is constructed, so a row of three buttons spans the screen width.
        buttonSize = ScreenUtils.screenWidth / 3;
    }

    /**
     * Closes every open popup rather than stopping at the first, and returns whether any popup was
     * closed.
     */
    public boolean dismissSelected() {
        boolean isDismissView = false;
        for (IndicatorButton button : buttons) {
            if (button.isPopupShowing()) {
                button.dismissPopup();
                isDismissView = true;
            }
        }

        return isDismissView;
    }

    public void buildButtons() {
        ArrayList<Pair<String, String>> settingItems = MonitorSettings.getIndicatorItems();
        // Items after the ninth are ignored; with no items, no grid is added.
        int count = Math.min(settingItems.size(), 9);
        if (count == 0)
            return;
        final int gridSize = 3;
        GridChartLayout viewChart = new GridChartLayout(getContext(), gridSize, gridSize, buttonSize, buttonSize);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        buttons.clear();
        for (int i = 0; i < count; i++) {
            final Pair<String, String> setting = settingItems.get(i);
            final IndicatorButton button = (IndicatorButton) inflater.inflate(R.layout.indicator_button, viewChart,
                    false);
            viewChart.addView(button);
            button.bind(setting.first, setting.second, buttonSize, buttonSize);
            buttons.add(button);
        }
        addView(viewChart);
        // The item list returned by the settings is emptied once the buttons are bound.
        settingItems.clear();
    }
}
