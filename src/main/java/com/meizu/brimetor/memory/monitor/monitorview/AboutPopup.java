/*
 * A BasePopup subclass with no selectable content. It hides the inherited list view, passes the
 * R.string.setting resource to actionBar.s for its title, and leaves item clicks with an empty
 * handler, so the popup shows only its title.
 */
package com.meizu.brimetor.memory.monitor.monitorview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import com.ruiwei.brimetor.R;

public class AboutPopup extends BasePopup {
	public AboutPopup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setupContent() {

		if (listView != null) {
			listView.setVisibility(View.GONE);
		}
	}

	@Override
	public void setTitle() {
		actionBar.s(R.string.setting);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}
}
