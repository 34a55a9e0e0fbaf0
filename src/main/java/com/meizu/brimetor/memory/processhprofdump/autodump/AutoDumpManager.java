/*
 * Singleton that holds the auto-dump settings and starts or stops MemoryAutoDumpService with them.
 * init stores the context, the intent extra keys and a default list of two process names.
 * startService sends that list and the threshold to the service, but only while the system setting
 * for the switch reads 1. The threshold is read once from system settings and cached, and
 * setThreshold writes to both the cache and the setting.
 */
package com.meizu.brimetor.memory.processhprofdump.autodump;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.meizu.brimetor.memory.monitor.monitorcontroler.ScreenUtils;
import com.meizu.brimetor.settings.ApplicationImpl;

import java.util.ArrayList;

public class AutoDumpManager {
    @SuppressLint("StaticFieldLeak")
    private static AutoDumpManager instance;
    /**
     * Starts as the application context; init replaces it with the caller's context.
     */
    private Context context = ApplicationImpl.getAppContext();
    /**
     * Held as Object, but startService casts it to ArrayList<String>, so callers must pass that
     * type.
     */
    private Object selectedProcesses;
    private boolean running = false;
    private String processListKey;
    private String thresholdKey;
    private int threshold = 0;

    public static AutoDumpManager getInstance() {
        // Locking on the class keeps two first callers from creating separate instances.
        synchronized (AutoDumpManager.class) {
            if(null==instance){
            	instance = new AutoDumpManager();
            }
        }
        return instance;
    }

    public void stopService() {
        ScreenUtils.initScreenMetrics(context);
        Intent intent = new Intent(context, MemoryAutoDumpService.class);
        context.stopService(intent);
    }

    public int getThreshold() {
        // 0 means not yet loaded, so a stored threshold of 0 is read again on every call.
        if (threshold == 0) { // just get at first
            threshold = Settings.System.getInt(context.getContentResolver(),
                    "key_memory_monitor_auto_dump_threshold", 200);
        }
        return threshold;
    }

    public void init(Context context) {
        this.context = context;
        // startService puts its extras under these keys, so init must run before startService.
        processListKey = "key_list_processes";
        thresholdKey = "key_memory_monitor_auto_dump_threshold";
        ArrayList<String> selectedList = new ArrayList<String>();
        selectedList.add("com.android.systemui");
        selectedList.add("com.meizu.flyme.launcher");
        selectedProcesses = selectedList;
    }

    public boolean isRunning() {
        return running;
    }

    public void restart() {
        stopService();
        startService();
    }

    public void setSelectedProcesses(Object obj) {
        selectedProcesses = obj;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
        Settings.System.putInt(context.getContentResolver(),
                "key_memory_monitor_auto_dump_threshold", threshold);
    }

    public void startService() {
        int statusSwitch = Settings.System.getInt(context.getContentResolver(),
                "key_memory_monitor_auto_dump_switch", 0);
        if (statusSwitch == 1 && selectedProcesses != null) {
            Intent intent = new Intent(context, MemoryAutoDumpService.class);
            intent.putStringArrayListExtra(processListKey, (ArrayList<String>) selectedProcesses);
            intent.putExtra(thresholdKey, getThreshold());
            context.startService(intent);
            // Nothing in this class sets running back to false, so isRunning reports whether a
            // start has been sent in this process.
            running = true;
        }
    }
}
