/*
 * Lets the user check up to 15 running process names, sorted alphabetically, with
 * com.android.systemui preselected when it is running. On confirm, it hands the checked names to
 * the listener as a new ArrayList. populateTask rebuilds the list and records the show-content
 * mode it was built under. show reruns that task inline when MonitorSettings reports a different
 * mode, so the list is refreshed before the popup appears.
 */
package com.meizu.brimetor.memory.monitor.monitorview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Toast;

import com.meizu.brimetor.memory.monitor.monitorcontroler.MonitorSettings;
import com.meizu.brimetor.memory.monitor.monitorcontroler.ProcessInfo;
import com.meizu.brimetor.memory.monitor.monitorcontroler.ProcessUtils;
import com.ruiwei.brimetor.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class ListProcessesPopup extends BasePopup {
	private int selectedIndex;
	private int previousSelected;
	private int populatedMode;
	private ArrayList<String> processNames;

	private final HashSet<String> selectedProcesses = new HashSet<String>();

	private Runnable populateTask = new Runnable() {
		public void run() {
			// Records the mode this list was built for, so show can detect a change.
			populatedMode = MonitorSettings.getShowContentMode();
			selectedIndex = -1;
			selectedProcesses.clear();
			// Old child views are cleared before the new adapter is set, because this task can
			// rerun on a list that is already filled.
			listView.removeAllViewsInLayout();

			loadProcesses();
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getContext(), R.layout.multiple_check_list_item,
					processNames);
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			listView.setAdapter(adapter);
			listView.setItemsCanFocus(false);

			// After loadProcesses, selectedIndex is the systemui row, or -1 when that process is
			// not running.
			listView.setItemChecked(selectedIndex, true);
		}
	};

	public ListProcessesPopup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void loadProcesses() {

		ArrayList<ProcessInfo> appProcessInfos = ProcessUtils
				.getRunningProcesses();

		processNames = new ArrayList<String>();

		for (ProcessInfo processInfo : appProcessInfos) {
			processNames.add(processInfo.processName);
		}

		Collections.sort(processNames);

		for (int i = 0; i < processNames.size(); i++) {
			// populateTask sets the -1 just before this call, so only the first match is
			// preselected and the loop then stops.
			if (selectedIndex == -1
					&& "com.android.systemui".equals(processNames.get(i))) {
				selectedIndex = i;
				previousSelected = -1;
				selectedProcesses.add("com.android.systemui");
				break;
			}
		}
	}

	@Override
	public void setupContent() {
		post(populateTask);
	}

	@Override
	public void show(Rect targetRect) {
		if (populatedMode != MonitorSettings.getShowContentMode()) {
			// The task runs inline rather than posted, so the reloaded list is already in place
			// when super.show displays the popup.
			populateTask.run();
		}
		super.show(targetRect);
	}

	@Override
	public void setTitle() {
		actionBar.s(R.string.list_processes);
	}

	@Override
	public void onClick(View view) {
		if (listener == null)
			return;
		if (view == confirmButton) {
			ArrayList<String> sel = new ArrayList<String>();
			for (String name : selectedProcesses)
				sel.add(name);
			listener.onResult(ListProcessesPopup.this, sel);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		CheckedTextView checkedTextView = (CheckedTextView) view;
		// The list has already toggled the row's state; a check beyond 15 selections is reverted
		// with a toast, so the set stays at 15 or fewer.
		if (checkedTextView.isChecked()) {
			if (selectedProcesses.size() >= 15) {
				Toast.makeText(
						getContext(),
						getResources().getString(R.string.max_selected_name),
						Toast.LENGTH_SHORT).show();
				listView.setItemChecked(position, false);
			} else {
				previousSelected = selectedIndex;
				selectedIndex = position;
				selectedProcesses.add(processNames.get(position));
			}
		} else {
			// Unchecking the most recent row restores the one checked before it; only one level is
			// remembered.
			if (selectedIndex == position)
				selectedIndex = previousSelected;
			selectedProcesses.remove(processNames.get(position));
		}
	}
}
