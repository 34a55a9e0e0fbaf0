/*
 * A labelled button that, on click, lazily creates the popup for its monitor key and shows it
 * anchored at the button's position inside the root layout. bind must run before any click,
 * because it stores the key and installs the click listener; onFinishInflate supplies the label it
 * writes to. When the popup reports a result, the button starts MonitorService with a show type
 * and a key-specific extra. It then stops the MonitorService class from the wukong package and
 * finishes the hosting Activity.
 */
package com.meizu.brimetor.memory.monitor.monitorview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meizu.brimetor.memory.monitor.monitorcontroler.MonitorService;
import com.meizu.brimetor.memory.monitor.monitorcontroler.ScreenUtils;
import com.meizu.brimetor.memory.strategy.MonitorStrategy;
import com.ruiwei.brimetor.R;

import java.util.ArrayList;

public class IndicatorButton extends RelativeLayout implements
		BasePopup.PopupClickListener, View.OnClickListener {
	protected TextView label;

	private String monitorKey;
	private Rect anchorRect;
	private BasePopup popup;
	private ViewGroup rootLayout;

	public IndicatorButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The popup is built on the first toggle only; if PopupFactory returns null for the key, popup
	 * stays null and each later toggle repeats the lookup.
	 */
	private void ensurePopup() {
		if (popup == null) {
			rootLayout = (ViewGroup) getRootView().findViewById(
					R.id.root_layout);
			popup = PopupFactory.createPopup(monitorKey, rootLayout);

			if (popup == null)
				return;
			popup.attach(rootLayout);
			popup.setListener(this);
			rootLayout.addView(popup);
		}
	}

	private void putPopupData(Intent intent, Object data) {
		if ("key_top_activity".equals(monitorKey)) {
			return;
		} else if ("key_rank_processes".equals(monitorKey)) {
			// The result object is cast to match its key: Integer for the two ranking keys, as
			// LargeProcessesPopup supplies, and ArrayList of strings for the two list keys. A
			// different type throws ClassCastException.
			intent.putExtra(monitorKey, ((Integer) data).intValue());
		} else if ("key_large_processes".equals(monitorKey)) {
			intent.putExtra(monitorKey, ((Integer) data).intValue());
		} else if ("key_list_packages".equals(monitorKey)) {
			intent.putStringArrayListExtra(monitorKey, (ArrayList) data);
		} else if ("key_list_processes".equals(monitorKey)) {
			intent.putStringArrayListExtra(monitorKey, (ArrayList) data);
		}
	}

	private int getMonitorType() {
		if ("key_top_activity".equals(monitorKey)) {
			return MonitorStrategy.CUR_PROC;
		} else if ("key_rank_processes".equals(monitorKey)) {
			return MonitorStrategy.ORDER_LIST;
		} else if ("key_large_processes".equals(monitorKey)) {
			return MonitorStrategy.THRES_LIST;
		} else if ("key_list_packages".equals(monitorKey)) {
			return MonitorStrategy.PROC_LIST;
		} else if ("key_list_processes".equals(monitorKey)) {
			return MonitorStrategy.NAME_LIST;
		} else {
			return -1;
		}
	}

	private void startMonitor(Object data) {
		int type = getMonitorType();
		// An unknown key yields -1, so no start intent is sent, yet the other service is still
		// stopped below.
		if (type > -1) {
			Intent startIntent = new Intent(getContext(), MonitorService.class);
			putPopupData(startIntent, data);
			startIntent.putExtra("key_show_type", type);
			getContext().startService(startIntent);
		}
		stopWukongService();
	}

	private void stopWukongService() {
		Intent stopIntent = new Intent();
		stopIntent.setClass(getContext(), com.meizu.brimetor.wukong.MonitorService.class);
		getContext().stopService(stopIntent);
	}

	@Override
	public void onResult(View source, Object data) {
		startMonitor(data);
		((Activity) getContext()).finish();
	}

	public void dismissPopup() {
		if (popup != null && popup.isShowing())
			popup.hide(anchorRect);
	}

	public boolean isPopupShowing() {
		return (popup != null && popup.isShowing());
	}

	public void bind(String key, String text, int width, int height) {
		label.setText(text);
		this.monitorKey = key;

		ViewGroup.LayoutParams params = getLayoutParams();
		// getLayoutParams must already be non-null, meaning the button was inflated into or added
		// to a parent before bind.
		params.width = width;
		params.height = height;
		setLayoutParams(params);
		
		setOnClickListener(this);
		requestLayout();
	}

	public void togglePopup() {
		ensurePopup();
		// A key without a popup leaves it null, and the click does nothing.
		if (popup != null && !popup.isShowing()) {
			// The anchor is computed once and reused by dismissPopup, so a later move of the
			// button does not change where the popup appears.
			if (anchorRect == null)
				anchorRect = ScreenUtils.getRelativeRect(this, rootLayout);
			popup.show(anchorRect);
		}
	}

	@Override
	public void onClick(View v) {
		togglePopup();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		label = (TextView) findViewById(R.id.text);
	}
}
