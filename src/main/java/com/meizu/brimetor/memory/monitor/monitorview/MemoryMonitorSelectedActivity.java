/*
 * Lets the user pick what the memory monitor watches, according to the monitor type passed in the
 * intent: installed packages or running processes as a multi-select list of up to 15 names, or a
 * single value from a resource list in the ranking and large-process modes. onCreate loads the
 * entries, preselecting com.android.systemui in the two name modes, then builds the list. The
 * confirm menu item hands the type and the selection to the shared monitor controller, restarts
 * its service, sends each name checked in this session with the two OOM issue types, and closes
 * the screen.
 */
package com.meizu.brimetor.memory.monitor.monitorview;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Toast;

import app.issue.IssueType;
import app.brimetor.CommonUtil;
import com.meizu.brimetor.memory.monitor.monitorcontroler.MonitorController;
import com.meizu.brimetor.memory.monitor.monitorcontroler.ProcessInfo;
import com.meizu.brimetor.memory.monitor.monitorcontroler.ProcessUtils;
import com.meizu.brimetor.settings.SystemUiActivity;
import com.ruiwei.brimetor.R;

import flyme.support.v7.app.a_2;
import flyme.support.v7.view.menu.k;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class MemoryMonitorSelectedActivity extends SystemUiActivity implements AdapterView.OnItemClickListener{

    protected ListView listView;
    private int[] entryValues;
    private String[] entryNames;
    private ArrayAdapter<String> listAdapter;
    /**
     * Intent extra that picks the mode; the four recognised keys decide the loader, the title, the
     * list contents and how confirm stores the choice.
     */
    private String monitorType;
    // -1 means nothing is selected; the loaders may preselect an entry before setupList.
    private int checkedIndex = -1;
    /**
     * The index that checkedIndex falls back to when its own row is unchecked; it is -1 right
     * after a preselect.
     */
    private int previousIndex;
    /**
     * Names sent to the controller in the package and process modes; being a set, it holds each
     * name once, including the preselected systemui entry.
     */
    private final HashSet<String> selectedItems = new HashSet<String>();
    /**
     * Each name in it is passed to CommonUtil.sendProcessList on confirm.
     */
    private final ArrayList<String> selectedNames = new ArrayList<String>() ;
    /**
     * Issue types sent with each name on confirm; they are added at the end of onCreate.
     */
    private final ArrayList<IssueType> oomTypes = new ArrayList<IssueType>();
    private ArrayList<String> itemNames;

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        monitorType = getIntent().getStringExtra("activity_monitor_type");
        B(1);
        setContentView(R.layout.activity_memory_monitor_selected);
        setupActionBar();
        loadSelectedData();
        setupList();
        oomTypes.add(IssueType.JAVA_OOM);
        oomTypes.add(IssueType.GRAPHICS_OOM);
    }

    @Override
    @SuppressLint("ResourceType")
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.xml.menu_one_text_button_split_action_bar, menu);
        MenuItem item = menu.findItem(R.id.action_confirm);
        // The blue theme colour state list is passed only when the item is of type k; any other
        // item is left as inflated.
        if(item instanceof k) {
            k menuItem = (k) item;
            menuItem.B(getResources().getColorStateList(R.color.mz_theme_color_blue));
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // isChecked reads the state that the multiple-choice list has just toggled for this row.
        final CheckedTextView checkedTextView = (CheckedTextView) view;
        if( (TextUtils.equals("key_list_packages", monitorType) ) || TextUtils.equals("key_list_processes" , monitorType)) {
            if(checkedTextView.isChecked() ) {
                // The limit of 15 counts the preselected systemui entry; a 16th check is refused
                // with a toast and its row is unchecked again.
                if(selectedItems.size() < 15 ) {
                    // In the name modes checkedIndex only serves the empty-selection test on
                    // confirm, and previousIndex keeps a single step of history.
                    previousIndex = checkedIndex;
                    checkedIndex = position;
                    selectedItems.add(itemNames.get(position));
                    selectedNames.add(itemNames.get(position));
                }
                else{
                    Toast.makeText(this, getResources().getString(R.string.max_selected_name), Toast.LENGTH_SHORT).show();
                    listView.setItemChecked(position,false);
                }
            }
            else{
                if (checkedIndex == position) {
                    checkedIndex = previousIndex;
                }
                // Unchecking the preselected systemui row removes it from the set even though it
                // was never added to selectedNames.
                selectedItems.remove(itemNames.get(position));
                selectedNames.remove(itemNames.get(position));
            }
        }
        else {
            // Single choice: only the clicked entry stays checked
            for (int i = 0; i < listView.getCount(); i++) {
                listView.setItemChecked(i, false);
            }
            listView.setItemChecked(position, true);
            checkedIndex = position;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        else if(item.getItemId() == R.id.action_confirm) {
            // Nothing chosen in either form: the screen closes without touching the controller.
            if( selectedItems.size() == 0 && checkedIndex == -1 ) {
                finish();
                return super.onOptionsItemSelected(item);
            }
            MonitorController.getInstance().setKey(monitorType);
            if((TextUtils.equals("key_list_packages", monitorType)) || TextUtils.equals("key_list_processes" , monitorType)) {
                // A new list is built from the set, so its order follows the set's iteration
                // rather than the order of clicks.
                MonitorController.getInstance().setExtra(new ArrayList<>(selectedItems));
            }
            else {
                // Reached only with checkedIndex >= 0, because selectedItems stays empty in these
                // modes and the earlier test exits on -1; for example, position 2 passes the third
                // value of the resource array.
                MonitorController.getInstance().setExtra(entryValues[checkedIndex]);
            }

            MonitorController.getInstance().restartService();
            // Only names checked in this session are sent; the preselected systemui entry is not
            // in selectedNames.
            for(String selectedName: selectedNames) {
                CommonUtil.sendProcessList(selectedName, oomTypes);
            }
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupActionBar() {

        final a_2 actionBar = w();
        actionBar.p(true);
        actionBar.q(true);
        // Loads the mode's entries as well as setting its title; onCreate then loads them a second
        // time through loadSelectedData.
        if (TextUtils.equals("key_list_packages", monitorType)) {
            loadPackages();
            actionBar.s(R.string.list_packages);
        }
        else if (TextUtils.equals("key_list_processes", monitorType)) {
            loadProcesses();
            actionBar.s(R.string.list_processes);
        }
        else if (TextUtils.equals("key_rank_processes", monitorType)) {
            loadRankProcesses();
            actionBar.s(R.string.rank_processes);
        }
        else  if (TextUtils.equals("key_large_processes", monitorType)) {
            loadLargeProcesses();
            actionBar.s(R.string.large_processes);
        }
    }
    /**
     * The second load rebuilds itemNames, but checkedIndex is already set, so the systemui
     * preselection is not repeated.
     */
    private void loadSelectedData() {
        if( TextUtils.equals("key_list_packages", monitorType) ) {
            loadPackages();
        }
        else if(TextUtils.equals("key_list_processes", monitorType)) {
            loadProcesses();
        }
        else if(TextUtils.equals("key_rank_processes", monitorType)) {
            loadRankProcesses();
        }
        else if(TextUtils.equals("key_large_processes", monitorType )) {
            loadLargeProcesses();
        }
    }

    private void setupList() {
        listView = (ListView) findViewById(R.id.list_view);
        listView.setOnItemClickListener(this);
        // The name modes list itemNames and the other modes list the resource entry names; every
        // mode uses multiple choice, and onItemClick enforces single choice itself in the resource
        // modes.
        if( TextUtils.equals("key_list_packages", monitorType) || TextUtils.equals("key_list_processes", monitorType)) {
            listAdapter = new ArrayAdapter<String>(this, R.layout.multiple_check_list_item, itemNames);
        }
        else {
            listAdapter = new ArrayAdapter<String>(this, R.layout.multiple_check_list_item, entryNames);
        }
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(listAdapter);
        listView.setItemsCanFocus(false);
        // Shows the systemui preselection made by the loaders.
        if (checkedIndex >= 0) {
            listView.setItemChecked(checkedIndex, true);
        }
    }

    private void loadPackages() {
        PackageManager packageManager = getPackageManager();
        List<PackageInfo> packInfos = packageManager.getInstalledPackages(0);
        itemNames = new ArrayList<String>();
        if (packInfos != null) {
            for (int i = 0; i < packInfos.size(); i++) {
                String packName = packInfos.get(i).packageName;
                itemNames.add(packName);
            }
        }
        // Sorting makes the preselected index and every click position refer to this alphabetical
        // order.
        Collections.sort(itemNames);
        for(int i = 0; i < itemNames.size(); i++) {
            // systemui is preselected only if it is installed and nothing is selected yet; the
            // loop stops at its first match.
            if( checkedIndex == -1 && "com.android.systemui".equals (itemNames.get(i))) {
                checkedIndex = i;
                previousIndex = -1;
                selectedItems.add("com.android.systemui");
                break;
            }
        }

    }

    private void loadProcesses() {
        ArrayList <ProcessInfo> processInfos = ProcessUtils.getRunningProcesses();
        itemNames = new ArrayList<>();
        for (ProcessInfo processInfo : processInfos) {
            itemNames.add(processInfo.processName);
        }
        // Sorted as for packages, so the positions match the order the list shows.
        Collections.sort(itemNames);
        for(int i = 0; i < itemNames.size(); i++) {
            if( checkedIndex == -1 && "com.android.systemui".equals (itemNames.get(i))) {
                checkedIndex = i;
                previousIndex = -1;
                selectedItems.add("com.android.systemui");
                break;
            }
        }
    }

    private void loadRankProcesses() {
        // Names and values are read together by position, so both arrays must be the same length.
        entryNames = getResources().getStringArray(R.array.rank_processes_entries);
        entryValues = getResources().getIntArray(R.array.rank_processes_entryvalues);

    }

    private void loadLargeProcesses() {
        entryNames = getResources().getStringArray(R.array.large_processes_entries);
        entryValues = getResources().getIntArray(R.array.large_processes_entryvalues);
    }
}
