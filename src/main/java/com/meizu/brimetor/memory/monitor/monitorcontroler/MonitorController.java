/*
 * Process-wide holder of the memory monitor's chosen mode and its argument, used to start and stop
 * MonitorService. The mode key lives in the system setting key_memory_monitor_key: setKey writes
 * it and setExtra stores the argument. startServiceIfEnabled turns them into a start intent
 * carrying key_show_type plus the argument under the key's own name, which MonitorFactory reads
 * back. restartService stops the service before starting it again.
 */
package com.meizu.brimetor.memory.monitor.monitorcontroler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.meizu.brimetor.memory.strategy.MonitorStrategy;
import com.meizu.brimetor.settings.ApplicationImpl;

import java.util.ArrayList;

public class MonitorController
{
    @SuppressLint("StaticFieldLeak")
    private static MonitorController instance;
    private Context context = ApplicationImpl.getAppContext();
    private Object extra;
    private boolean enabled = false;
    private String memoryKey;

    public static MonitorController getInstance()
    {
        synchronized (MonitorController.class)
        {
            if (instance == null)
                instance = new MonitorController();
            return instance;
        }
    }

    /**
     * Rereads the stored key, replacing memoryKey, and maps it to a strategy type; an absent or
     * unknown key gives -1.
     */
    private int parseKeyType()
    {
        memoryKey = Settings.System.getString(context.getContentResolver(), "key_memory_monitor_key");
        if ("key_top_activity".equals(memoryKey))
            return MonitorStrategy.CUR_PROC;
        if ("key_rank_processes".equals(memoryKey))
            return MonitorStrategy.ORDER_LIST;
        if ("key_large_processes".equals(memoryKey))
            return MonitorStrategy.THRES_LIST;
        if ("key_list_packages".equals(memoryKey))
            return MonitorStrategy.PROC_LIST;
        if ("key_list_processes".equals(memoryKey))
            return MonitorStrategy.NAME_LIST;
        return -1;
    }

    /**
     * The argument must match the key: an Integer for the rank and large-process keys, a list of
     * strings for the two list keys, or the cast throws. The top-activity key adds nothing.
     */
    private void putTypedExtra(Intent intent, Object extra)
    {
        if ("key_top_activity".equals(memoryKey))
        {
            // no extra for this key
        }
        else if ("key_rank_processes".equals(memoryKey))
            intent.putExtra(memoryKey, ((Integer) extra).intValue());
        else if ("key_large_processes".equals(memoryKey))
            intent.putExtra(memoryKey, ((Integer) extra).intValue());
        else if ("key_list_packages".equals(memoryKey))
            intent.putStringArrayListExtra(memoryKey, (ArrayList<String>) extra);
        else if ("key_list_processes".equals(memoryKey))
            intent.putStringArrayListExtra(memoryKey, (ArrayList<String>) extra);
    }

    public void stopService()
    {
        ScreenUtils.initScreenMetrics(context);
        Intent intent = new Intent(context, MonitorService.class);
        context.stopService(intent);
    }

    public void init(Context context)
    {
        // Replaces the application context set when the instance was built.
        this.context = context;
        memoryKey = Settings.System.getString(context.getContentResolver(), "key_memory_monitor_key");
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void restartService()
    {
        ScreenUtils.initScreenMetrics(context);
        Intent intent = new Intent(context, MonitorService.class);
        context.stopService(intent);
        startServiceIfEnabled();
    }

    public void setKey(String key)
    {
        // Only setKey sets enabled; nothing here clears it.
        enabled = true;
        memoryKey = key;
        Settings.System.putString(ApplicationImpl.getAppContext().getContentResolver(),
                "key_memory_monitor_key", key);
    }

    public void setExtra(Object extra)
    {
        this.extra = extra;
    }

    public void startServiceIfEnabled()
    {
        if (Settings.System.getInt(context.getContentResolver(), "key_memory_monitor_switch",
                0) == 1)
        {
            int type = parseKeyType();
            // The service starts only when the switch setting is 1, the key is recognised and an
            // argument has been set. This holds for the top-activity key too, even though its
            // argument is never sent.
            if (type > -1 && extra != null)
            {
                Intent intent = new Intent(context, MonitorService.class);
                putTypedExtra(intent, extra);
                intent.putExtra("key_show_type", type);
                context.startService(intent);
            }
        }
    }
}
