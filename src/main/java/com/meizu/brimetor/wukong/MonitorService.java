package com.meizu.brimetor.wukong;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.meizu.brimetor.wukong.monitor.FpsTracker;
import com.meizu.brimetor.wukong.monitor.FpsView;
import com.meizu.brimetor.wukong.monitor.MemFragTracker;
import com.meizu.brimetor.wukong.monitor.MemFragView;
import com.meizu.brimetor.wukong.monitor.FreqTracker;
import com.meizu.brimetor.wukong.monitor.GpuFreqView;
import com.meizu.brimetor.wukong.monitor.GpuBusyTracker;
import com.meizu.brimetor.wukong.monitor.GpuBusyView;
import com.meizu.brimetor.wukong.monitor.IoTracker;
import com.meizu.brimetor.wukong.monitor.IoView;
import com.meizu.brimetor.wukong.monitor.MemTracker;
import com.meizu.brimetor.wukong.monitor.MemView;
import com.meizu.brimetor.wukong.monitor.TempTracker;
import com.meizu.brimetor.wukong.monitor.TempView;
import com.meizu.brimetor.wukong.monitor.VmTracker;
import com.meizu.brimetor.wukong.monitor.VmView;
import com.ruiwei.brimetor.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.brimetor.CommonUtil;
import app.brimetor.Reflection;

/**
 * Overlay service that stacks one MonitorView per metric in a non-touchable system window. It
 * drives each view's refresh loop from the saved settings.
 */
public class MonitorService extends Service {
    private LinearLayout overlayLayout;
    private List<MonitorView> monitorViews;
    private FpsView memMonitorView;
    private TempView cpusetMonitorView;
    private GpuFreqView cpuMonitorView;
    private IoView pidMonitorView;
    private VmView threadMonitorView;
    private MemView tempMonitorView;
    private MemFragView ioMonitorView;
    private com.meizu.brimetor.wukong.monitor.CpuView summaryView;
    private GpuBusyView memInfoMonitorView;
    private com.meizu.brimetor.wukong.monitor.CpuTracker settingsWriter;
    /**
     * Refresh loops are paused while the screen is off. startAllMonitors also posts to hidden
     * views, but those drop the message without rescheduling, so only visible views resume.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                stopAllMonitors();
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                startAllMonitors();
            }
        }
    };

    /**
     * Requires createMonitors to have run first, because monitorViews is read here. Every view
     * starts GONE and becomes visible only through applyState. List order is the top-to-bottom
     * order in the overlay.
     */
    private void createOverlay() {
        overlayLayout = new LinearLayout(this);
        overlayLayout.setOrientation(LinearLayout.VERTICAL);
        overlayLayout.setPadding(4, 4, 4, 4);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        Iterator<MonitorView> iterator = monitorViews.iterator();
        while (iterator.hasNext()) {
            MonitorView elem = iterator.next();
            elem.setVisibility(View.GONE);
            overlayLayout.addView(elem, params);
        }
    }

    private void createMonitors() {
        FpsTracker fpsTracker = new FpsTracker(this);
        memMonitorView = new FpsView(this, fpsTracker);
        memMonitorView.setColor(255, 0, 255, 0);
        TempTracker tempTracker = new TempTracker(this);
        cpusetMonitorView = new TempView(this, tempTracker);
        cpusetMonitorView.setColor(255, 0, 255, 255);
        FreqTracker freqTracker = new FreqTracker(this);
        cpuMonitorView = new GpuFreqView(this, freqTracker);
        cpuMonitorView.setColor(255, 0, 255, 0);
        IoTracker ioTracker = new IoTracker(this);
        pidMonitorView = new IoView(this, ioTracker);
        pidMonitorView.setColor(255, 0, 255, 255);
        VmTracker vmTracker = new VmTracker(this);
        threadMonitorView = new VmView(this, vmTracker);
        threadMonitorView.setColor(255, 0, 255, 0);
        MemTracker memTracker = new MemTracker(this);
        tempMonitorView = new MemView(this, memTracker);
        tempMonitorView.setColor(255, 255, 140, 0);
        MemFragTracker memFragTracker = new MemFragTracker(this);
        ioMonitorView = new MemFragView(this, memFragTracker);
        ioMonitorView.setColor(255, 0, 255, 255);
        settingsWriter = new com.meizu.brimetor.wukong.monitor.CpuTracker(this);
        summaryView = new com.meizu.brimetor.wukong.monitor.CpuView(this, settingsWriter);
        summaryView.setColor(255, 0, 255, 0);
        GpuBusyTracker gpuBusyTracker = new GpuBusyTracker(this);
        memInfoMonitorView = new GpuBusyView(this, gpuBusyTracker);
        memInfoMonitorView.setColor(255, 0, 255, 0);

        // This list order, not the creation order above, sets the on-screen stacking.
        monitorViews = new ArrayList<MonitorView>();
        monitorViews.add(memMonitorView);
        monitorViews.add(cpusetMonitorView);
        monitorViews.add(memInfoMonitorView);
        monitorViews.add(cpuMonitorView);
        monitorViews.add(pidMonitorView);
        monitorViews.add(threadMonitorView);
        monitorViews.add(tempMonitorView);
        monitorViews.add(ioMonitorView);
        monitorViews.add(summaryView);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("Wukong Monitor Service", "Monitor service start");
        
        createMonitors();
        createOverlay();

        // The window is neither focusable nor touchable, so input passes through to the apps
        // underneath. Its MATCH_PARENT width matches each view measuring itself to the full
        // display width.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                2015, // hidden secure system overlay window type
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.START | Gravity.TOP;
        params.setTitle("MonitorService");
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(overlayLayout, params);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("Wukong Monitor Service", "Monitor service stop");

        stopForeground(true);
        unregisterReceiver(screenReceiver);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Removing the overlay detaches every MonitorView, which cancels its refresh and quits its
        // handler thread.
        windowManager.removeView(overlayLayout);
        overlayLayout = null;
    }

    @SuppressLint("NewApi")
    private void startForegroundNotification() {
        // Stays null if the reflective channel setup throws, and then no foreground notification
        // is posted.
        Notification.Builder builder = null;
        // When supported, create a notification channel through reflection
        if (CommonUtil.isOreoOrLater()) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Class<NotificationManager> nmCls = NotificationManager.class;
            Class<?> ncCls = Reflection.forName("android.app.NotificationChannel");
            Method nmCreateNotificationChannel = Reflection.getMethod(nmCls, "createNotificationChannel", ncCls);
            try {
                // The builder below must use the same id the channel is created with.
                String channeId = "1";
                Object nc = ncCls.getConstructor(String.class, CharSequence.class, int.class)
                        .newInstance(channeId, "MonitorServiceChannel",
                        NotificationManager.IMPORTANCE_LOW);
                nmCreateNotificationChannel.invoke(notificationManager, nc);
                Class<Notification.Builder> nbCls = Notification.Builder.class;
                builder = nbCls.getConstructor(Context.class, String.class).newInstance(this, channeId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            builder = new Notification.Builder(this);
        }

        if (builder != null) {
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            Intent notificationIntent = new Intent(this, WukongMonitorActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            builder.setTicker(getString(R.string.wukong_monitor_title)).setSmallIcon(R.drawable.ic_wukong_monitor)
                    .setLargeIcon(icon).setContentText(getString(R.string.keep_running_background))
                    .setContentTitle(getString(R.string.wukong_monitor_title)).setContentIntent(pendingIntent);
            // Called on every onStartCommand. Reusing id 214 replaces the same notification
            // instead of adding another.
            startForeground(214, builder.build());
        } else {
            Log.d("Wukong Monitor Service", "Build.VERSION.SDK_INT < 11");
        }
    }

    private void startAllMonitors() {
        Iterator<MonitorView> iterator = monitorViews.iterator();
        while (iterator.hasNext()) {
            MonitorView elem = iterator.next();
            elem.scheduleRefresh();
        }
    }

    private void stopAllMonitors() {
        Iterator<MonitorView> iterator = monitorViews.iterator();
        while (iterator.hasNext()) {
            MonitorView elem = iterator.next();
            elem.cancelRefresh();
        }
    }

    private void applyMode(String mode) {
        if (settingsWriter != null) {
            settingsWriter.setMode(mode);
        }
    }

    private void applyCpuset(boolean set) {
        if (settingsWriter != null) {
            settingsWriter.setCsEnabled(set);
            if (summaryView != null) {
                summaryView.relayout();
            }
        }
    }

    private void applyPss(boolean set) {
        if (settingsWriter != null) {
            settingsWriter.setMemEnabled(set);
            if (summaryView != null) {
                summaryView.relayout();
            }
        }
    }

    private void applyPid(boolean set) {
        if (settingsWriter != null) {
            settingsWriter.setPidEnabled(set);
            if (summaryView != null) {
                summaryView.relayout();
            }
        }
    }

    /**
     * The interval is a decimal string in seconds, and parseInt throws NumberFormatException for
     * null or non-numeric text. For example, "1" gives every view 1000 ms, and the summary view is
     * then raised to 2000 ms. "0" leaves the other views at a zero delay.
     */
    private void applyInterval(String intervalStr) {
        int interval = Integer.parseInt(intervalStr);

        Iterator<MonitorView> iterator = monitorViews.iterator();
        while (iterator.hasNext()) {
            MonitorView elem = iterator.next();
            elem.setRefreshInterval(interval * 1000);
        }

        if (summaryView != null && interval < 2) {
            summaryView.setRefreshInterval(2 * 1000);
        }
    }

    /**
     * Each flag in state controls exactly one view. This pairing must stay in step with the switch
     * pairing in WukongMonitorFragment.applyState.
     */
    private void applyState(int state) {
        this.setMonitorVisible(summaryView, MonitorSettings.isCpuFlag(state));
        this.setMonitorVisible(cpuMonitorView, MonitorSettings.isPidFlag(state));
        this.setMonitorVisible(ioMonitorView, MonitorSettings.isCsFlag(state));
        this.setMonitorVisible(pidMonitorView, MonitorSettings.isTimeFlag(state));
        this.setMonitorVisible(threadMonitorView, MonitorSettings.isFreqFlag(state));
        this.setMonitorVisible(tempMonitorView, MonitorSettings.isBusyFlag(state));
        this.setMonitorVisible(cpusetMonitorView, MonitorSettings.isFragFlag(state));
        this.setMonitorVisible(memMonitorView, MonitorSettings.isGpuFlag(state));
        this.setMonitorVisible(memInfoMonitorView, MonitorSettings.isMemFlag(state));
    }

    /**
     * Acts only when visibility actually changes, so repeated calls don't restart a running loop.
     * VISIBLE must be set before scheduleRefresh, because the refresh handler discards messages
     * for views that are not visible.
     */
    private void setMonitorVisible(MonitorView monitor, boolean isVisible) {
        if (isVisible && monitor.getVisibility() == View.GONE) {
            monitor.setVisibility(View.VISIBLE);
            monitor.scheduleRefresh();
        } else if (!isVisible && monitor.getVisibility() == View.VISIBLE) {
            monitor.setVisibility(View.GONE);
            monitor.cancelRefresh();
        }
        overlayLayout.requestLayout();
    }

    @SuppressLint("WrongConstant")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start request re-reads all settings. The fragment sends one after each change, and
        // this is how edits reach a running service.
        String mode = MonitorSettings.getMonitorMode(this);
        applyMode(mode);
        String interval = MonitorSettings.getMonitorInterval(this);
        applyInterval(interval);
        int state = MonitorSettings.getMonitorState(this);
        applyState(state);
        boolean pssEnabled = MonitorSettings.isMemOn(this);
        applyPss(pssEnabled);
        boolean pidEnabled = MonitorSettings.isPidOn(this);
        applyPid(pidEnabled);
        boolean csEnabled = MonitorSettings.isCpusetOn(this);
        applyCpuset(csEnabled);
        Log.i("Wukong Monitor Service", "Monitor Service onStartCommand: mode=" + mode + " interval=" + interval + " state=" + state + " pss=" + pssEnabled + " pid=" + pidEnabled);
        startForegroundNotification();
        // If the process is killed, the system recreates the service. The intent is ignored, so
        // the settings come back from MonitorSettings.
        return START_STICKY;
    }
}
