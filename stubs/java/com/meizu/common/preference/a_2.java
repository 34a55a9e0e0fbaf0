// Stand-in for the maker's preference category (com.meizu.common.preference.a_2), which can't be had
// here: the framework preference category.
package com.meizu.common.preference;

import android.content.Context;
import android.preference.PreferenceCategory;

public class a_2 extends PreferenceCategory {
    public a_2(Context context) {
        super(context);
    }
}
