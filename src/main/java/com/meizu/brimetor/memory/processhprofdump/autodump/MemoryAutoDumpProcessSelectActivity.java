/*
 * Lets the user pick up to 15 running processes for auto-dump and hands them to AutoDumpManager.
 * Running process names are loaded and sorted during initActionBar, before initList gives that
 * list to the adapter. The system UI process, if it is running, starts checked. Each tap adds a
 * name to selectedNames or removes one. The confirm item sends the names to the manager, restarts
 * the service and closes the screen.
 */
package com.meizu.brimetor.memory.processhprofdump.autodump;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Toast;

import com.meizu.brimetor.memory.monitor.monitorcontroler.ProcessInfo;
import com.meizu.brimetor.memory.monitor.monitorcontroler.ProcessUtils;
import com.meizu.brimetor.settings.SystemUiActivity;
import com.ruiwei.brimetor.R;

import flyme.support.v7.view.menu.k;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/**
 *
 * 此WukongAuto_Dump为某些情况下自动保存HPROF文件，而不是默认的需要显示dump成功， 即采取在后台不断检测的方式，
 * 当进程内存值超过某一阈值时自动触发dump。<br/>
 * 最多可设置15个进程。
 */
public class MemoryAutoDumpProcessSelectActivity extends SystemUiActivity implements AdapterView.OnItemClickListener {

    protected ListView listView;
    private ArrayAdapter<String> adapter;
    /**
     * Filled by loadProcessNames inside initActionBar, which must run before initList builds the
     * adapter from this list.
     */
    private ArrayList<String> processNames;
    private final HashSet<String> selectedNames = new HashSet<String>();

    /**
     * Index of the last row checked, or -1 when there is none. previousPosition keeps the index
     * before it, so unchecking the latest row can step back once.
     */
    private int checkedPosition = -1;
    private int previousPosition;

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.mz_activity_to_next_close_enter, R.anim.mz_activity_to_next_close_exit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        B(1);
        setContentView(R.layout.activity_memory_monitor_selected);
        initActionBar();
        initList();
    }

    private void initActionBar(){
        final flyme.support.v7.app.a_2 actionBar = w();
        actionBar.p(true);
        actionBar.q(true);
        loadProcessNames();
    }

    private void initList() {
        listView = (ListView) findViewById(R.id.list_view);
        listView.setOnItemClickListener(this);
        adapter = new ArrayAdapter<String>(this, R.layout.multiple_check_list_item, processNames);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(adapter);
        listView.setItemsCanFocus(false);
        if (checkedPosition >= 0) {
            listView.setItemChecked(checkedPosition, true);
        }

    }

    private void loadProcessNames() {
        ArrayList<ProcessInfo> infos = ProcessUtils.getRunningProcesses();
        processNames = new ArrayList<String>();
        for (ProcessInfo info : infos) {
            processNames.add(info.processName);
        }
        // Sorting comes before the search, so checkedPosition is an index into the same sorted
        // list the adapter shows.
        Collections.sort(processNames);
        for (int i = 0; i < processNames.size(); i++) {
            // The default is applied only while nothing is checked. If the system UI process is
            // not running, no row starts checked.
            if (checkedPosition == -1 && "com.android.systemui".equals(processNames.get(i))) {
                checkedPosition = i;
                previousPosition = -1;
                selectedNames.add("com.android.systemui");
                break;
            }
        }
    }

    @SuppressLint("ResourceType")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.xml.menu_one_text_button_split_action_bar, menu);
        MenuItem item = menu.findItem(R.id.action_confirm);
        if (item instanceof k) {
            k menuImpl = (k) item;
            menuImpl.B(getResources().getColorStateList(R.color.mz_theme_color_blue));
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In multiple-choice mode, ListView toggles the row before calling this listener, so
        // isChecked reports the new state.
        CheckedTextView ctv = (CheckedTextView) view;
        if (ctv.isChecked()) {
            // With 15 names already chosen, the new check is undone and a message is shown, so the
            // set never goes above 15.
            if (selectedNames.size() < 15) {
                previousPosition = checkedPosition;
                checkedPosition = position;
                selectedNames.add(processNames.get(position));
                return;
            }
            String message = getResources().getString(R.string.max_selected_name);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            listView.setItemChecked(position, false);
            return;
        }
        // Only one step of history is kept. Unchecking the latest row restores the previous index,
        // and unchecking any other row leaves checkedPosition as it is.
        if (checkedPosition == position) {
            checkedPosition = previousPosition;
        }
        selectedNames.remove(processNames.get(position));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_confirm) {
            // With no names and no checked index, the screen just closes and the manager keeps its
            // earlier list.
            if (selectedNames.size() == 0 && checkedPosition == -1) {
                finish();
                return super.onOptionsItemSelected(item);
            }
            // A copy of the set is sent, so later taps here do not change the manager's list. The
            // order follows HashSet iteration.
            AutoDumpManager.getInstance().setSelectedProcesses(new ArrayList<String>(selectedNames));
            AutoDumpManager.getInstance().restart();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
