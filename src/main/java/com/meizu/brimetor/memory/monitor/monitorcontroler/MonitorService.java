/*
 * Runs the memory monitor as an overlay window that shows a process-memory chart, a free-memory
 * chart and a text view, redrawn about every 200 ms. Work runs on a HandlerThread through
 * MonitorHandler: message 1 builds a new data source from a start intent, and message 0 refreshes
 * both charts, reschedules itself and asks uiHandler on the main thread to invalidate the views.
 * onStartCommand turns a start intent into a source switch when the source changes, and the screen
 * receiver pauses and resumes ticks. The service lock keeps configuration changes and teardown
 * from swapping views while a message runs.
 */
package com.meizu.brimetor.memory.monitor.monitorcontroler;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;

import app.brimetor.CommonUtil;
import app.brimetor.Reflection;

import com.meizu.brimetor.memory.MemoryMonitorMainActivity;
import com.meizu.brimetor.memory.strategy.MonitorStrategy;
import com.meizu.brimetor.memory.strategy.NativeMemoryStrategy;
import com.meizu.brimetor.memory.monitor.monitorview.BaseChart;
import com.meizu.brimetor.memory.monitor.monitorview.ContentView;
import com.meizu.brimetor.memory.monitor.monitorview.FreeMemoryChartView;
import com.meizu.brimetor.memory.monitor.monitorview.ProcessMemoryChartView;
import com.ruiwei.brimetor.R;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class MonitorService extends Service
{
    private ContentView contentView;
    /**
     * Set first in onDestroy and checked by both handlers, including between chart refreshes, so
     * work stops once teardown begins.
     */
    private boolean destroyed;
    private ViewGroup floatRootView;
    private ViewGroup floatView;

    private BaseChart freeMemoryChart;
    private MonitorStrategy freeMemorySource;
    private Handler handler;
    /**
     * Records whether the last start named a package; a package start after a start without one
     * always switches source, even for the same name.
     */
    private boolean hasPackageFilter;
    private boolean landscape;
    private Looper looper;
    private String packageName;
    private PowerManager powerManager;
    private IntentFilter screenFilter;
    /**
     * Screen off drops the pending tick, which pauses the tick loop; a pending source switch still
     * runs. Screen on clears any tick before sending one, so two tick chains never run at once.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
            {
                MonitorService.this.screenOff = true;
                MonitorService.this.handler.removeMessages(0);
                return;
            }
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
            {
                MonitorService.this.screenOff = false;
                MonitorService.this.handler.removeMessages(0);
                MonitorService.this.handler.sendEmptyMessage(0);
            }
        }
    };
    private boolean screenOff;
    /**
     * Type of the current process source, -1 until the first switch; a start without a package
     * that carries the same type keeps the running source.
     */
    private int showType = -1;
    private WindowManager windowManager;
    private boolean foreground = false;
    private BaseChart processChart;
    private MonitorStrategy processSource;

    @SuppressLint("HandlerLeak")
    private final Handler uiHandler = new Handler()
    {
        @Override
        public void dispatchMessage(Message msg)
        {
            if ((MonitorService.this.destroyed) || (MonitorService.this.screenOff))
                return;

            switch (msg.what)
            {
            case 0:
                MonitorService.this.processChart.getView().invalidate();
                MonitorService.this.freeMemoryChart.getView().invalidate();
                MonitorService.this.contentView.invalidate();
                break;
            }
        }
    };

    /**
     * Removing the old child and nulling the view fields leaves the new charts without sources, so
     * callers must attach them again, as onConfigurationChanged does.
     */
    private void inflateFloatView(boolean isLand)
    {
        if (floatRootView != null)
        {
            floatRootView.removeAllViews();
            floatView = null;
            processChart = null;
            freeMemoryChart = null;
            contentView = null;
        }
        floatView = (ViewGroup) LayoutInflater.from(this).inflate(
                isLand ? R.layout.float_view_layout_land : R.layout.float_view_layout_portrait,
                floatRootView, false);
        floatRootView.addView(floatView);
        ViewGroup chartLayout = (ViewGroup) floatView.findViewById(R.id.chart_layout);
        contentView = (ContentView) floatView.findViewById(R.id.text_content);
        contentView.setLandscape(isLand);
        processChart = new ProcessMemoryChartView(this);
        freeMemoryChart = new FreeMemoryChartView(this);
        ViewGroup.LayoutParams params = chartLayout.getLayoutParams();
        int chartsWidth;
        if (isLand)
        {
            // Landscape example: height 1920 and width 1080 give chartsWidth 840. The process
            // chart gets 560 + HEADER_HEIGHT/2 and the free chart 280 + HEADER_HEIGHT/2. Together
            // they fill the layout width of chartsWidth + HEADER_HEIGHT.
            chartsWidth = ScreenUtils.screenHeight - ScreenUtils.screenWidth;
            params.width = chartsWidth + ContentView.HEADER_HEIGHT;
            params.height = ScreenUtils.screenWidth;
            // Both charts get the recorder's window size minus one, so their span follows the
            // recorder.
            processChart.configure("  进程内存",
                    ProcessMemoryRecorder.getInstance().getWindowSize() - 1, 10, 60, 20, new Rect(25,
                            10, 10, 10), ScreenUtils.screenDensity);
            freeMemoryChart.configure(
                    "  剩余内存",
                    ProcessMemoryRecorder.getInstance().getWindowSize() - 1,
                    5,
                    600,
                    10,
                    new Rect(25, 10, 10,
                            10), ScreenUtils.screenDensity);
            chartLayout.addView(processChart.getView(), new ViewGroup.LayoutParams(chartsWidth * 2 / 3
                    + ContentView.HEADER_HEIGHT / 2, ScreenUtils.screenWidth));
            chartLayout.addView(freeMemoryChart.getView(), new ViewGroup.LayoutParams(chartsWidth / 3
                    + ContentView.HEADER_HEIGHT / 2, ScreenUtils.screenWidth));
        }
        else
        {
            params.width = ScreenUtils.screenWidth;
            // Portrait example: 1080 by 1920 gives a layout 1280 - HEADER_HEIGHT tall, a process
            // chart 720 wide and a free chart 360 wide.
            params.height = ScreenUtils.screenHeight * 2 / 3 - ContentView.HEADER_HEIGHT;
            processChart.configure(
                    getString(R.string.processes_memory_status),
                    ProcessMemoryRecorder.getInstance().getWindowSize() - 1,
                    20,
                    60,
                    20,
                    new Rect(25, 10, 10,
                            10), ScreenUtils.screenDensity);
            freeMemoryChart.configure(
                    getString(R.string.free_memory_status),
                    ProcessMemoryRecorder.getInstance().getWindowSize() - 1,
                    10,
                    600,
                    10,
                    new Rect(25, 10, 10,
                            10), ScreenUtils.screenDensity);
            chartLayout
                    .addView(processChart.getView(),
                            new ViewGroup.LayoutParams(ScreenUtils.screenWidth * 2 / 3,
                                    ScreenUtils.screenHeight * 2 / 3 - ContentView.HEADER_HEIGHT));
            chartLayout.addView(freeMemoryChart.getView(), new ViewGroup.LayoutParams(
                    ScreenUtils.screenWidth / 3, ScreenUtils.screenHeight * 2 / 3
                            - ContentView.HEADER_HEIGHT));
        }
    }

    @SuppressLint("NewApi")
    private void showForegroundNotice()
    {
        // The foreground flag makes repeated starts post the notification only once.
        if (!foreground)
        {
            foreground = true;
            // Stays null if the reflective channel setup fails, and then the service does not
            // enter the foreground.
            Notification.Builder builder = null;
            if (CommonUtil.isOreoOrLater()) {

                NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
                Class<NotificationManager> clazzManager = NotificationManager.class;
                // On Oreo and later a notification needs a channel; the channel class and
                // createNotificationChannel are reached by reflection, and the channel is created
                // with low importance.
                Class clazzChannel = Reflection.forName("android.app.NotificationChannel");
                Method notifyManagerMethod = Reflection.getMethod(clazzManager, "createNotificationChannel", clazzChannel);

                String id = "2";
                try {
                    Object channel = clazzChannel.getConstructor(String.class, CharSequence.class, int.class).newInstance(id, "MemoryMonitorServiceChannel",
                            NotificationManager.IMPORTANCE_LOW);
                    notifyManagerMethod.invoke(notificationManager, channel);
                    builder = (Notification.Builder)Notification.Builder.class.getConstructor(Context.class,String.class).newInstance(this, id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else {

                builder = new Notification.Builder(this);
            }

            if (builder != null) {

                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                // Tapping the notification opens MemoryMonitorMainActivity; FLAG_IMMUTABLE means
                // holders of the PendingIntent cannot fill in or change its intent.
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MemoryMonitorMainActivity.class), PendingIntent.FLAG_IMMUTABLE);
                builder.setTicker(getString(R.string.memory_monitor_title))
                        .setSmallIcon(R.drawable.ic_wukong_monitor).setLargeIcon(icon)
                        .setContentText(getString(R.string.keep_running_background))
                        .setContentTitle(getString(R.string.memory_monitor_title))
                        .setContentIntent(contentIntent);
                this.startForeground(273, builder.build());
            }
        }
        else {
            Log.d("MonitorService", "Build.VERSION.SDK_INT < 11");
        }
    }

    private void hideForegroundNotice()
    {
        if (foreground)
        {
            foreground = false;
            // Passing true also removes the notification.
            stopForeground(true);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        boolean isLandscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        // Only a real orientation flip rebuilds the views. Ticks stop first so the background
        // thread does not refresh charts that are being replaced. The existing sources are then
        // reattached, and the loop resumes after 200 ms.
        // The rebuild holds the service's lock, which MonitorHandler holds while it runs.
        if (landscape != isLandscape)
        {
            synchronized (this)
            {
                this.handler.removeMessages(0);
                this.landscape = isLandscape;
                inflateFloatView(isLandscape);
                this.processChart.setController(this.processSource);
                this.freeMemoryChart.setController(this.freeMemorySource);
                this.handler.sendEmptyMessageDelayed(0, 200L);
            }
        }
    }

    @Override
    @SuppressLint("InflateParams")
    public void onCreate()
    {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        floatRootView = (ViewGroup) LayoutInflater.from(this)
                .inflate(R.layout.float_root, null);
        // Full-screen overlay that neither takes focus nor receives touches, so input passes to
        // the apps beneath it; the translucent format lets it blend over them.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                2015, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        windowManager.addView(floatRootView, params);
        // The first layout follows the orientation that the service starts in.
        landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        inflateFloatView(landscape);
        screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // MonitorHandler runs on this thread, so chart refreshes stay off the main thread.
        HandlerThread thread = new HandlerThread("MonitorService");
        thread.start();
        looper = thread.getLooper();
        handler = new MonitorHandler(looper);
        // Registered after the handler exists, because the receiver posts to it.
        registerReceiver(screenReceiver, screenFilter);
    }

    @Override
    public void onDestroy()
    {
        // Set before anything else so both handlers drop messages that arrive during teardown.
        destroyed = true;
        super.onDestroy();
        hideForegroundNotice();
        unregisterReceiver(screenReceiver);
        handler.removeMessages(0);
        handler.removeMessages(1);
        // quitSafely lets messages already due finish before the thread stops.
        looper.quitSafely();
        windowManager.removeView(floatRootView);
        // Waits for a message that MonitorHandler is running, which holds the same lock.
        synchronized (this)
        {
            floatRootView = null;
            floatView = null;
            processChart = null;
            freeMemoryChart = null;
            freeMemorySource = null;
            processSource = null;
            contentView = null;
            showType = -1;
        }
        screenFilter = null;
        // Resets the shared ProcessMemoryRecorder instance so the next service instance starts
        // without old history.
        ProcessMemoryRecorder.getInstance().reset();
        Log.d("MonitorService", "service onDestroy" + this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            // The receiver only sees later changes, so each start reads the current screen state.
            screenOff = (!powerManager.isInteractive());
            String pkg = intent.getStringExtra("package_name");
            if (pkg != null)
            {
                // A package start switches source when the package differs from the last one or
                // the previous start had no package.
                if (!pkg.equals(packageName) || !hasPackageFilter)
                {
                    packageName = pkg;
                    // Pending ticks are dropped so none runs between now and the tick that the
                    // switch schedules.
                    handler.removeMessages(0);
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    msg.arg1 = MonitorStrategy.PROC_LIST;
                    ArrayList<String> list = new ArrayList<String>();
                    list.add(pkg);
                    // The one-item list goes under the key that MonitorFactory reads for
                    // PROC_LIST.
                    intent.putStringArrayListExtra("key_list_packages", list);
                    msg.obj = intent;
                    msg.sendToTarget();
                }
                hasPackageFilter = true;
            }
            else
            {
                hasPackageFilter = false;
                packageName = null;
                // A missing key_show_type reads as 0.
                int type = intent.getIntExtra("key_show_type", 0);
                if (type != this.showType)
                {
                    Message msg = handler.obtainMessage();
                    handler.removeMessages(0);
                    msg.what = 1;
                    msg.arg1 = type;
                    msg.obj = intent;
                    msg.sendToTarget();
                }
            }
            // Only a non-null intent posts the notification; a null intent leaves the service
            // unchanged.
            showForegroundNotice();
        }
        // If the process is killed, the system restarts the service with the last intent, which
        // rebuilds the same source.
        return START_REDELIVER_INTENT;
    }

    private class MonitorHandler extends Handler
    {
        public MonitorHandler(Looper l)
        {
            super(l);
        }

        @Override
        public void dispatchMessage(Message msg)
        {
            // The lock keeps the charts from being replaced or cleared while a message runs.
            synchronized (MonitorService.this)
            {
                // Screen off pauses ticks only; a source switch still builds its source.
                if ((destroyed) || (screenOff && msg.what == 0))
                    return;

                switch (msg.what)
                {
                case 0:
                    // A refresh can take time and onDestroy sets destroyed without the lock, so
                    // the flag is checked again after each refresh.
                    processChart.refresh();
                    if (destroyed)
                        return;
                    freeMemoryChart.refresh();
                    if (destroyed)
                        return;
                    // Clearing pending ticks before scheduling keeps a single chain even when the
                    // screen receiver has also sent a tick.
                    removeMessages(0);
                    sendEmptyMessageDelayed(0, 200L);
                    uiHandler.sendEmptyMessage(0);
                    break;
                case 1:
                    // History is reset so the new source does not draw on samples from the old
                    // one.
                    ProcessMemoryRecorder.getInstance().reset();
                    processSource = MonitorFactory.createSource(msg.arg1, getApplicationContext(),
                            (Intent) msg.obj);
                    // Taken from the source rather than from arg1, since unknown types build the
                    // current-process source.
                    showType = processSource.getType();
                    // The free-memory source is built once and kept across switches.
                    if (freeMemorySource == null)
                    {
                        freeMemorySource = new NativeMemoryStrategy();
                        freeMemoryChart.setController(freeMemorySource);
                    }
                    processChart.setController(processSource);
                    if (destroyed)
                        return;
                    removeMessages(0);
                    // Starts the tick loop 200 ms after the switch.
                    sendEmptyMessageDelayed(0, 200L);
                }
            }
        }
    }
}
