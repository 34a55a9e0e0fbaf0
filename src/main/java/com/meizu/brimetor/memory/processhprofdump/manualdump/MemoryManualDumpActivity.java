/*
 * Lists the running processes, lets the user tick up to nine of them, and on the confirm menu item
 * dumps the heap of each ticked process to an .hprof file. At creation the names are loaded,
 * filtered and sorted, and they back a multiple-choice ListView. onItemClick keeps the
 * selectedProcesses set in step with the ticks. Confirm restarts loader 10, whose DefaultLoader
 * shows a progress dialog that cannot be cancelled and runs dumpProcesses over that shared set on
 * a worker thread. onLoadFinished then dismisses the dialog, toasts the result and finishes the
 * activity.
 */
package com.meizu.brimetor.memory.processhprofdump.manualdump;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Toast;

import com.meizu.brimetor.memory.dump.HeapDumpUtil;
import com.meizu.brimetor.memory.monitor.monitorcontroler.ProcessInfo;
import com.meizu.brimetor.memory.monitor.monitorcontroler.ProcessUtils;
import com.meizu.brimetor.settings.SystemUiActivity;
import com.ruiwei.brimetor.R;

import flyme.support.v7.app.a_2;
import flyme.support.v7.view.menu.k;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class MemoryManualDumpActivity extends SystemUiActivity implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<String> {
    /**
     * Written on the loader's worker thread by dumpProcesses and reset to true at the start of
     * every run.
     */
    private boolean dumpSucceeded;//内存快照是否dump成功
    private ArrayAdapter<String> adapter;
    protected ListView listView;
    /**
     * Starts at -1 for no selection, and previousPosition gives only a single step of undo when
     * the latest pick is unticked.
     */
    private int selectedPosition;//当前选择进程的索引
    private int previousPosition;//之前选择进程的索引
    private ArrayList<String> processNames;//进程名称的List
    private ProgressDialog progressDialog;//保存时显示的进度框
    /**
     * Holds names rather than list positions, so ticking the same name twice keeps one entry; it
     * is read by the loader thread during a dump.
     */
    private final HashSet<String> selectedProcesses = new HashSet<>();//选择进程集合

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        B(1);
        setContentView(R.layout.activity_memory_monitor_selected);
        setupActionBar();
        initProcessList();
        setupListView();
    }

    /**
     * 快照dump失败后提醒用户位置dump失败的进程名称
     */
    private String dumpProcesses(HashSet<String> names) {
        // Reset before each run so that a failure in an earlier dump does not carry over into this
        // result.
        dumpSucceeded = true;
        List<String> failedProcess = new ArrayList<>();
        String savePath = null;
        try {
            // Each selected name is matched against a fresh list of running processes, so a name
            // that has exited since the list was built is skipped without being counted as failed.
            for (String name : names) {
                // Reassigned for every name, so the system-process override below applies only to
                // that one dump.
                savePath = HeapDumpUtil.dumpDir;
                ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                    if (TextUtils.equals(name, info.processName)) {
                        String timeStamp = HeapDumpUtil.timestamp();
                        File file = new File(HeapDumpUtil.dumpDir);
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        if ("system".equals(name)) {
                            savePath = "/data/anr/";
                        }
                        // For a process named com.a the file is dumpDir + "com.a_" + timestamp +
                        // ".hprof".
                        boolean dumped = HeapDumpUtil.dumpHeap(savePath + name + "_" + timeStamp + ".hprof", name);
                        if (!dumped) {
                            failedProcess.add(name);
                            dumpSucceeded = false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String str = null;
        // On success the path assigned last is returned; with an empty selection savePath stays
        // null.
        if (dumpSucceeded) {
            str = savePath;
        } else {
            // For example, if only com.a fails, the text ends with "[com.a]".
            str = "dump failed please try again:" + failedProcess.toString();
        }
        return str;
    }

    private void setupActionBar() {
        a_2 actionBar = w();
        actionBar.p(true);
        actionBar.q(true);
        actionBar.s(R.string.dump_memory_info);
    }

    /**
     * 读取手机中进程信息存入内容
     */
    private void initProcessList() {
        loadProcessNames();
    }
    /**
     * ListView中显示加载进程列表
     */
    private void setupListView() {
        listView = (ListView) findViewById(R.id.list_view);
        listView.setOnItemClickListener(this);
        selectedPosition = -1;
        // Clears the set so that the set and the freshly built list both start with nothing
        // ticked.
        selectedProcesses.clear();
        adapter = new ArrayAdapter<String>(this,
                R.layout.multiple_check_list_item, processNames);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(adapter);
        listView.setItemsCanFocus(false);
        listView.setItemChecked(selectedPosition, true);
    }
    /**
     * 解析进程信息，存入本地进程名字List列表
     */
    private void loadProcessNames() {
        // Keeps only names that are not null, do not start with "." and contain no ":", so entries
        // such as com.x:remote are dropped.
        ArrayList<ProcessInfo> processList = ProcessUtils.getRunningProcesses();
        processNames = new ArrayList<String>();
        for (ProcessInfo info : processList) {
            String name = info.processName;
            if (name != null && !name.startsWith(".") && !info.processName.contains(":")) {
                processNames.add(info.processName);
            }
        }
        // Sorted in place, so list positions index straight into processNames in onItemClick.
        Collections.sort(processNames);
    }
    /**
     * Runs dumpProcesses on a worker thread over the current selectedProcesses set. Static, as
     * LoaderManager requires, so it reaches the activity through its own field.
     */
    private static class DefaultLoader extends AsyncTaskLoader<String> {
        /**
         * Once a result has been delivered it is kept here, and onStartLoading hands it back
         * instead of dumping again.
         */
        String cachedResult;
        private final MemoryManualDumpActivity activity;
        DefaultLoader(MemoryManualDumpActivity context) {
            super(context);
            activity = context;
        }

        @Override
        public String loadInBackground() {
            // Reads the activity's set directly on the worker thread, and ticks cannot change
            // while the dialog is up.
            return activity.dumpProcesses(activity.selectedProcesses);
        }

        @Override
        public void deliverResult(String data) {
            cachedResult = data;
            super.deliverResult(data);
        }

        @Override
        protected void onStartLoading() {
            // The dialog cannot be cancelled, so the selection cannot change while the dump runs.
            // A dump still running when the screen comes back keeps its dialog and is not started
            // again.
            if (null != cachedResult) {
                deliverResult(cachedResult);
            } else if (activity.progressDialog == null || !activity.progressDialog.isShowing()) {
                // Stored on the activity so that onLoadFinished can dismiss this same dialog.
                ProgressDialog progressDialog = activity.progressDialog = new ProgressDialog(activity);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Saving...");
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                forceLoad();
            }
        }
    }
    @Override
    public void onLoadFinished(Loader<String> loader, String data) {
        // The dialog is dismissed; a non-null result is toasted and the activity finishes.
        progressDialog.dismiss();
        // The result is null only when the selection was empty, so in that case the screen stays
        // open for another choice.
        if (null != data) {
            Toast.makeText(MemoryManualDumpActivity.this, data, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {
        Log.i("TAG", "onLoaderReset: " + loader.toString());
    }

    @Override
    @SuppressLint("StaticFieldLeak")
    public Loader<String> onCreateLoader(int id, Bundle args) {
        // Every restart builds a new loader that holds the activity, so no cached result from an
        // earlier run is reused.
        return new DefaultLoader(this);
    }

    @SuppressLint("ResourceType")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.xml.menu_one_text_button_split_action_bar,menu);
        MenuItem confirm = menu.findItem(R.id.action_confirm);
        if (confirm instanceof k) {
            ((k)confirm).B(getResources().getColorStateList(R.color.mz_theme_color_blue));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_confirm) {
            // Fixed id 10. Each confirm starts a new load, so a confirm after an empty one dumps.
            getLoaderManager().restartLoader(10, null, this);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        // The closing animation is applied on every finish, including the one that follows a dump.
        overridePendingTransition(R.anim.mz_activity_to_next_close_enter, R.anim.mz_activity_to_next_close_exit);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The view's checked state already reflects this click when the handler runs.
        if (((CheckedTextView)view).isChecked()) {
            // With nine names already held, a tenth tick is undone and the set stays at nine.
            if (selectedProcesses.size() >= 9) {
                Toast.makeText(MemoryManualDumpActivity.this, getResources().getString(R.string.max_selected_name), Toast.LENGTH_SHORT).show();
                listView.setItemChecked(position, false);
            } else {
                previousPosition = selectedPosition;
                selectedPosition = position;
                selectedProcesses.add(processNames.get(position));
            }
        } else {
            // Unticking the most recent pick falls back to the previous pick, but only one level
            // deep.
            if (selectedPosition == position) {
                selectedPosition = previousPosition;
            }
            selectedProcesses.remove(processNames.get(position));
        }
    }
}
