/*
 * List preference whose summary is updated to the label of the current value whenever a value is
 * set.
 */
package com.meizu.brimetor.memory.monitor.monitorview;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class SettingListPreference extends ListPreference {

    public SettingListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    public void setValue(String value) {
        super.setValue(value);
        // Runs after super.setValue, so getEntry sees the new value.
        setSummary(getEntry());
    }
}
