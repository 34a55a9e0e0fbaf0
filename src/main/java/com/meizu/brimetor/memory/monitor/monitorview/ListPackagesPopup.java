/*
 * Lets the user check up to 15 installed packages from an alphabetically sorted list, with
 * com.android.systemui preselected when installed. On confirm, it hands the chosen names to the
 * listener as a new ArrayList. Each setupContent posts a task that resets the selection and
 * rebuilds the list. selectedPackages alone decides the result, while lastSelected and
 * previousSelected only track the latest checks.
 */
package com.meizu.brimetor.memory.monitor.monitorview;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Toast;

import com.ruiwei.brimetor.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class ListPackagesPopup extends BasePopup {
	private ArrayList<String> packageNames;

	private final HashSet<String> selectedPackages = new HashSet<String>();
	private int lastSelected;
	private int previousSelected;

	private Runnable populateTask = new Runnable() {
		public void run() {
			lastSelected = -1;
			selectedPackages.clear();

			loadPackages();
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getContext(), R.layout.multiple_check_list_item,
					packageNames);
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			listView.setAdapter(adapter);
			listView.setItemsCanFocus(false);

			// lastSelected holds the systemui row found by loadPackages, or -1 when that package
			// is absent.
			listView.setItemChecked(lastSelected, true);
		}
	};

	public ListPackagesPopup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void loadPackages() {
		PackageManager pm = getContext().getPackageManager();

		List<PackageInfo> packages = pm.getInstalledPackages(0);
		packageNames = new ArrayList<String>();
		if (packages != null) {
			for (int i = 0; i < packages.size(); i++) {
				String name = packages.get(i).packageName;
				packageNames.add(name);
			}
		}
		Collections.sort(packageNames);

		for (int i = 0; i < packageNames.size(); i++) {
			// The -1 test, reset by populateTask, allows a single preselection per populate, and
			// the loop stops at the first match.
			if (lastSelected == -1
					&& "com.android.systemui".equals(packageNames.get(i))) {
				lastSelected = i;
				previousSelected = -1;
				selectedPackages.add("com.android.systemui");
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
		super.show(targetRect);
	}

	@Override
	public void setTitle() {
		actionBar.s(R.string.list_packages);
	}

	@Override
	public void onClick(View view) {
		if (listener == null)
			return;
		if (view == confirmButton) {
			ArrayList<String> sel = new ArrayList<String>();
			for (String name : selectedPackages)
				sel.add(name);
			listener.onResult(ListPackagesPopup.this, sel);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		CheckedTextView checkedTextView = (CheckedTextView) view;
		// The list has already toggled the row when this runs, so isChecked gives the new state;
		// checked means a selection is being added.
		if (checkedTextView.isChecked()) {
			// At 15 selections the new check is reverted and a toast is shown, so the set never
			// exceeds 15 names.
			if (selectedPackages.size() >= 15) {
				Toast.makeText(
						getContext(),
						getResources().getString(R.string.max_selected_name),
						Toast.LENGTH_SHORT).show();
				listView.setItemChecked(position, false);
			} else {
				previousSelected = lastSelected;
				lastSelected = position;
				selectedPackages.add(packageNames.get(position));
			}
		} else {
			// Unchecking the latest row falls back one step only; older history is not kept.
			if (lastSelected == position)
				lastSelected = previousSelected;
			selectedPackages.remove(packageNames.get(position));
		}
	}
}
