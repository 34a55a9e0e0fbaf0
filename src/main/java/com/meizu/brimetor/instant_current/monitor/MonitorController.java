/*
 * Starts or stops InstantMonitorService according to a system setting and keeps a flag recording
 * which of the two was requested last. One shared instance holds the application context, and
 * setContext can replace it; start() and stop() refresh the screen metrics before calling the
 * service.
 */
package com.meizu.brimetor.instant_current.monitor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.meizu.brimetor.memory.monitor.monitorcontroler.ScreenUtils;
import com.meizu.brimetor.settings.ApplicationImpl;

public class MonitorController {
    /**
     * Used by readShowInterval when the setting is absent.
     */
    public static final String DEFAULT_INTERVAL = String.valueOf(1);
    @SuppressLint({"StaticFieldLeak"})
    private static MonitorController instance = null;
    private Context context;
    private boolean enabled;

    public MonitorController() {
        this.context = ApplicationImpl.getAppContext();
        this.enabled = false;
    }

    /**
     * Creation is synchronized, so concurrent first callers get the same instance.
     */
    public static MonitorController getInstance() {
        synchronized (MonitorController.class) {
            if (instance == null) {
                instance = new MonitorController();
            }
        }

        return instance;
    }


    /**
     * Returns the stored string as it is, or "1" when the setting is missing.
     */
    public static String readShowInterval(Context c) {
        String time = Settings.System.getString(c.getContentResolver(), "key_show_cale_time");
        return time == null ? DEFAULT_INTERVAL : time;
    }

    public void stop() {
        ScreenUtils.initScreenMetrics(context);
        this.enabled = false;
        Intent intent = new Intent(this.context, InstantMonitorService.class);
        this.context.stopService(intent);
    }

    public void applySwitch() {
        // Only the value 1 starts the service; any other value, including a missing setting
        // (default 0), stops it.
        int switchState = Settings.System.getInt(context.getContentResolver(), "key_instant_current_switch", 0);

        if(switchState == 1) {
            start();
        } else {
            stop();
        }
    }

    /**
     * Later start and stop calls use this context to build the intent and to reach the service.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void start() {
        ScreenUtils.initScreenMetrics(this.context);
        this.enabled = true;
        Intent intent = new Intent(this.context, InstantMonitorService.class);
        this.context.startService(intent);
    }

}
