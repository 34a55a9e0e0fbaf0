// Stand-in for the maker's switch preference (com.meizu.common.preference.SwitchPreference), which
// can't be had here: the framework switch preference.
package com.meizu.common.preference;

import android.content.Context;
import android.util.AttributeSet;

public class SwitchPreference extends android.preference.SwitchPreference {
    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the checked state; the library animates the switch when asked, the framework does not. */
    public void d(boolean checked, boolean animate) {
        setChecked(checked);
    }
}
