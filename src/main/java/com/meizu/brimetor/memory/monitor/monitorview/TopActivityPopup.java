/*
 * Popup for the top-activity setting: it hides its list, keeps the base confirm handling and sets
 * its own title.
 */
package com.meizu.brimetor.memory.monitor.monitorview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import com.ruiwei.brimetor.R;

public class TopActivityPopup extends BasePopup {
    public TopActivityPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setupContent() {
        if (listView != null)
            listView.setVisibility(View.GONE);
    }

    @Override
    public void setTitle() {
        actionBar.s(R.string.top_activity);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
}
