/*
 * Runs a started service that draws a non-focusable, touch-through overlay across the top of the
 * screen, made of a vertical stack of nine monitor views, each paired with its own tracker.
 * onCreate builds every tracker and view, adds the views hidden to a LinearLayout, attaches that
 * layout to the window manager and registers a screen on/off receiver. Each onStartCommand reads
 * the saved settings through MonitorSettings and applies mode, refresh interval, per-view
 * visibility and the CPU options, then posts the foreground notification. Showing or hiding a
 * view, and screen on/off broadcasts, start and stop that view's refresh loop. onDestroy
 * unregisters the receiver and removes the overlay.
 */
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

import com.meizu.brimetor.wukong.monitor.CpuTracker;
import com.meizu.brimetor.wukong.monitor.CpuView;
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

public class MonitorService extends Service {
    private LinearLayout overlayLayout;
    /**
     * List order is the top-to-bottom order in the overlay, and the loops that start, stop and
     * retime all views walk this list.
     */
    private List<MonitorView> monitorViews;
    private FpsView fpsView;
    private TempView tempView;
    private GpuFreqView freqView;
    private IoView ioView;
    private VmView vmView;
    private MemView memView;
    private MemFragView memFragView;
    private CpuView cpuView;
    private GpuBusyView gpuBusyView;
    /**
     * Kept as a field, unlike the other trackers, because applyMode and the three CPU option
     * methods change its settings after creation.
     */
    private CpuTracker cpuTracker;
    /**
     * Pauses every refresh loop while the screen is off. On screen-on every view is scheduled, but
     * a hidden view drops its first message without rescheduling, so only visible views keep
     * refreshing.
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
     * Must run after createMonitors because it iterates monitorViews.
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
            // Views start GONE so that the first onStartCommand's setMonitorVisible sees a GONE to
            // VISIBLE change, which both shows the view and starts its refresh loop.
            elem.setVisibility(View.GONE);
            // One params object is shared: each row fills the layout width and wraps its own
            // height.
            overlayLayout.addView(elem, params);
        }
    }

    private void createMonitors() {
        // Each view is built around its own tracker. setColor takes alpha, red, green, blue and
        // replaces the default white paint, so (255, 0, 255, 0) is opaque green and (255, 0, 255,
        // 255) is opaque cyan.
        FpsTracker fpsTracker = new FpsTracker(this);
        fpsView = new FpsView(this, fpsTracker);
        fpsView.setColor(255, 0, 255, 0);
        TempTracker tempTracker = new TempTracker(this);
        tempView = new TempView(this, tempTracker);
        tempView.setColor(255, 0, 255, 255);
        FreqTracker freqTracker = new FreqTracker(this);
        freqView = new GpuFreqView(this, freqTracker);
        freqView.setColor(255, 0, 255, 0);
        IoTracker ioTracker = new IoTracker(this);
        ioView = new IoView(this, ioTracker);
        ioView.setColor(255, 0, 255, 255);
        VmTracker vmTracker = new VmTracker(this);
        vmView = new VmView(this, vmTracker);
        vmView.setColor(255, 0, 255, 0);
        MemTracker memTracker = new MemTracker(this);
        memView = new MemView(this, memTracker);
        memView.setColor(255, 255, 140, 0);
        MemFragTracker memFragTracker = new MemFragTracker(this);
        memFragView = new MemFragView(this, memFragTracker);
        memFragView.setColor(255, 0, 255, 255);
        cpuTracker = new CpuTracker(this);
        cpuView = new CpuView(this, cpuTracker);
        cpuView.setColor(255, 0, 255, 0);
        GpuBusyTracker gpuBusyTracker = new GpuBusyTracker(this);
        gpuBusyView = new GpuBusyView(this, gpuBusyTracker);
        gpuBusyView.setColor(255, 0, 255, 0);

        // Insertion order sets display order, which differs from creation order: gpuBusyView is
        // created last but sits third.
        monitorViews = new ArrayList<MonitorView>();
        monitorViews.add(fpsView);
        monitorViews.add(tempView);
        monitorViews.add(gpuBusyView);
        monitorViews.add(freqView);
        monitorViews.add(ioView);
        monitorViews.add(vmView);
        monitorViews.add(memView);
        monitorViews.add(memFragView);
        monitorViews.add(cpuView);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started and stopped, never bound, so binding returns no interface.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("Wukong Monitor Service", "Monitor service start");
        
        // createOverlay depends on the list that createMonitors fills.
        createMonitors();
        createOverlay();

        // Full width, wrapping the rows' height; the two flags keep the overlay from taking focus
        // or touches, so input goes to the windows beneath it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                2015, // hidden secure system overlay window type
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.START | Gravity.TOP;
        params.setTitle("MonitorService");
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Attaching the layout attaches every MonitorView as well; from here on their detach
        // callbacks shut down their handler threads.
        windowManager.addView(overlayLayout, params);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registered only after monitorViews exists, since both receiver branches iterate it.
        registerReceiver(screenReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("Wukong Monitor Service", "Monitor service stop");

        // Passing true also removes the foreground notification.
        stopForeground(true);
        unregisterReceiver(screenReceiver);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Detaching the overlay calls each MonitorView's onDetachedFromWindow, which cancels its
        // refresh and quits its handler thread.
        windowManager.removeView(overlayLayout);
        overlayLayout = null;
    }

    @SuppressLint("NewApi")
    private void startForegroundNotification() {
        Notification.Builder builder = null;
        // When supported, create a notification channel through reflection
        if (CommonUtil.isOreoOrLater()) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Class<NotificationManager> managerClass = NotificationManager.class;
            Class<?> channelClass = Reflection.forName("android.app.NotificationChannel");
            Method createNotificationChannel = Reflection.getMethod(managerClass, "createNotificationChannel", channelClass);
            try {
                // The same id must be passed both to the channel and to the Builder constructor so
                // the notification is posted on this channel.
                String channelId = "1";
                Object channel = channelClass.getConstructor(String.class, CharSequence.class, int.class)
                        .newInstance(channelId, "MonitorServiceChannel",
                        NotificationManager.IMPORTANCE_LOW);
                createNotificationChannel.invoke(notificationManager, channel);
                Class<Notification.Builder> builderClass = Notification.Builder.class;
                builder = builderClass.getConstructor(Context.class, String.class).newInstance(this, channelId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            builder = new Notification.Builder(this);
        }

        // builder stays null only when the reflective Oreo path threw; then no foreground
        // notification is posted and only a debug line is logged.
        if (builder != null) {
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            Intent notificationIntent = new Intent(this, WukongMonitorActivity.class);
            // Tapping the notification opens WukongMonitorActivity.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            builder.setTicker(getString(R.string.wukong_monitor_title)).setSmallIcon(R.drawable.ic_wukong_monitor)
                    .setLargeIcon(icon).setContentText(getString(R.string.keep_running_background))
                    .setContentTitle(getString(R.string.wukong_monitor_title)).setContentIntent(pendingIntent);
            // Called on every onStartCommand; reusing the same id replaces the existing
            // notification instead of adding another.
            startForeground(214, builder.build());
        } else {
            Log.d("Wukong Monitor Service", "Build.VERSION.SDK_INT < 11");
        }
    }

    /**
     * scheduleRefresh clears a pending message before sending a new one, so calling this while
     * loops are already running does not double them.
     */
    private void startAllMonitors() {
        Iterator<MonitorView> iterator = monitorViews.iterator();
        while (iterator.hasNext()) {
            MonitorView elem = iterator.next();
            elem.scheduleRefresh();
        }
    }

    /**
     * Visibility is left untouched, so a later startAllMonitors resumes exactly the views that
     * were showing.
     */
    private void stopAllMonitors() {
        Iterator<MonitorView> iterator = monitorViews.iterator();
        while (iterator.hasNext()) {
            MonitorView elem = iterator.next();
            elem.cancelRefresh();
        }
    }

    private void applyMode(String mode) {
        // The null checks guard calls made before createMonitors has run; onStartCommand follows
        // onCreate, so normally the tracker exists.
        if (cpuTracker != null) {
            cpuTracker.setMode(mode);
        }
    }

    private void applyCpuset(boolean set) {
        if (cpuTracker != null) {
            // Each CPU option change is followed by cpuView.relayout() so the view picks up the
            // tracker's new setting.
            cpuTracker.setCsEnabled(set);
            if (cpuView != null) {
                cpuView.relayout();
            }
        }
    }

    private void applyPss(boolean set) {
        if (cpuTracker != null) {
            cpuTracker.setMemEnabled(set);
            if (cpuView != null) {
                cpuView.relayout();
            }
        }
    }

    private void applyPid(boolean set) {
        if (cpuTracker != null) {
            cpuTracker.setPidEnabled(set);
            if (cpuView != null) {
                cpuView.relayout();
            }
        }
    }

    private void applyInterval(String intervalStr) {
        // The setting is whole seconds as a decimal string; parseInt throws NumberFormatException
        // on anything else.
        int interval = Integer.parseInt(intervalStr);

        Iterator<MonitorView> iterator = monitorViews.iterator();
        while (iterator.hasNext()) {
            MonitorView elem = iterator.next();
            // Example: "1" gives 1000 ms for every view, after which the check below raises
            // cpuView alone to 2000 ms. "3" gives 3000 ms for all, cpuView included.
            elem.setRefreshInterval(interval * 1000);
        }

        if (cpuView != null && interval < 2) {
            cpuView.setRefreshInterval(2 * 1000);
        }
    }

    private void applyState(int state) {
        // Each flag is decoded from the packed state int by MonitorSettings; setMonitorVisible
        // turns the flag into show or hide and start or stop.
        this.setMonitorVisible(cpuView, MonitorSettings.isCpuFlag(state));
        this.setMonitorVisible(freqView, MonitorSettings.isFreqFlag(state));
        this.setMonitorVisible(memFragView, MonitorSettings.isFragFlag(state));
        this.setMonitorVisible(ioView, MonitorSettings.isIoFlag(state));
        this.setMonitorVisible(vmView, MonitorSettings.isVmFlag(state));
        this.setMonitorVisible(memView, MonitorSettings.isMemFlag(state));
        this.setMonitorVisible(tempView, MonitorSettings.isTempFlag(state));
        this.setMonitorVisible(fpsView, MonitorSettings.isFpsFlag(state));
        this.setMonitorVisible(gpuBusyView, MonitorSettings.isGpuFlag(state));
    }

    private void setMonitorVisible(MonitorView monitor, boolean isVisible) {
        // Only actual transitions act, so a repeated onStartCommand neither restarts the loops of
        // views that are already visible nor cancels hidden ones twice.
        if (isVisible && monitor.getVisibility() == View.GONE) {
            monitor.setVisibility(View.VISIBLE);
            monitor.scheduleRefresh();
        } else if (!isVisible && monitor.getVisibility() == View.VISIBLE) {
            monitor.setVisibility(View.GONE);
            monitor.cancelRefresh();
        }
        // Runs on every call so the vertical layout recomputes its height after rows appear or
        // disappear.
        overlayLayout.requestLayout();
    }

    @SuppressLint("WrongConstant")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Mode is applied before the interval and visibility, and the CPU options after
        // visibility; each setting is re-read on every start request, so the fragment can change
        // one value and restart the service to apply it.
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
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }
}
