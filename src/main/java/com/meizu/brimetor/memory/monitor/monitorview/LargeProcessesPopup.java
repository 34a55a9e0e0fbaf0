/*
 * A single-choice threshold picker built on a multiple-choice list. Entries and their integer
 * values come from resources, and index 3 starts checked. Each item click unchecks every row and
 * checks just the clicked one. The confirm button reports the value at the selected index to the
 * listener.
 */
package com.meizu.brimetor.memory.monitor.monitorview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ruiwei.brimetor.R;

public class LargeProcessesPopup extends BasePopup {
	private int selectedIndex = 3;
	private String[] entries;
	private int[] entryValues;

	private Runnable populateTask = new Runnable() {
		public void run() {
			entries = getResources().getStringArray(
					R.array.large_processes_entries);
			entryValues = getResources().getIntArray(
					R.array.large_processes_entryvalues);
			ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
					getContext(), R.layout.multiple_check_list_item, entries);
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			listView.setAdapter(adapter);
			listView.setItemsCanFocus(false);

			// The starting index 3 requires the resource arrays to hold at least four items.
			listView.setItemChecked(selectedIndex, true);
		}
	};

	public LargeProcessesPopup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setupContent() {
		post(populateTask);
	}

	@Override
	public void setTitle() {
		actionBar.s(R.string.large_processes);
	}

	@Override
	public void onClick(View view) {
		if (listener == null)
			return;
		if (view == confirmButton) {
			// entryValues is set only once populateTask has run; the int is boxed to Integer,
			// which is the type IndicatorButton casts to.
			listener.onResult(LargeProcessesPopup.this,
					entryValues[selectedIndex]);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		for (int i = 0; i < listView.getCount(); i++) {
			listView.setItemChecked(i, false);
		}
		listView.setItemChecked(position, true);
		selectedIndex = position;
	}
}
