/*
 * Popup that lists the ranking choices from resource arrays with exactly one entry checked and
 * passes the int value of the checked entry to the listener on confirm.
 */
package com.meizu.brimetor.memory.monitor.monitorview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ruiwei.brimetor.R;

public class RankProcessesPopup extends BasePopup {
    private String[] entryNames;
    private int[] entryValues;
    /**
     * Position 3 stays checked until the user picks another; confirm reads entryValues at this
     * index.
     */
    private int selectedIndex = 3;
    private Runnable initTask = new Runnable() {
        @Override
        public void run() {
            entryNames = getResources().getStringArray(R.array.rank_processes_entries);
            entryValues = getResources().getIntArray(R.array.rank_processes_entryvalues);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.multiple_check_list_item, entryNames);
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            listView.setAdapter(adapter);
            listView.setItemsCanFocus(false);
            listView.setItemChecked(selectedIndex, true);
        }

    };
    public RankProcessesPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setupContent() {
        // View.post queues the list setup on the UI thread's message queue, so it runs after
        // attach has returned rather than inside it.
        post(initTask);
    }

    @Override
    public void setTitle() {
        actionBar.s(R.string.rank_processes);
    }

    @Override
    public void onClick(View view) {
        if(listener == null) {
            return;
        }
        if (view == confirmButton) {
            // The result is the resource value at the checked position, not the position itself.
            listener.onResult(this, entryValues[selectedIndex] );
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Every row is unchecked before the clicked one is checked, making the multiple-choice
            // list behave as single choice.
            for (int i = 0; i < listView.getCount(); i++) {
                listView.setItemChecked(i, false);
            }
            listView.setItemChecked(position, true);
            selectedIndex = position;
    }
}
