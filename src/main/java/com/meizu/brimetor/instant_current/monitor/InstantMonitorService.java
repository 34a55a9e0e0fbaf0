/*
 * Foreground service that places a chart and a text panel in an overlay window over other apps and
 * samples current while the screen is on. A worker HandlerThread runs the loop: message 0 fires
 * every 200 ms and collects a sample through InstantChart.flush. Every N-th tick, with N derived
 * from the saved interval, it queues message 1, which rebuilds the chart data and asks uiHandler
 * to invalidate both views on the main thread. Screen-off drops pending ticks, screen-on restarts
 * them, and an orientation change rebuilds the overlay. The destroyed and screenOff flags and the
 * service's monitor coordinate the worker with the main thread.
 */
package com.meizu.brimetor.instant_current.monitor;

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

import com.meizu.brimetor.instant_current.InstantCurrentActivity;
import com.meizu.brimetor.memory.monitor.monitorcontroler.ScreenUtils;
import com.meizu.brimetor.memory.monitor.monitorview.ContentView;
import com.meizu.brimetor.settings.ApplicationImpl;
import com.ruiwei.brimetor.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class InstantMonitorService extends Service
{
  private PowerManager powerManager;
  private WindowManager windowManager;
  private ViewGroup rootView;
  private ViewGroup chartContainer;
  private InstantChart chartView;
  private Handler updateHandler;
  private Looper workerLooper;
  /**
   * The orientation the overlay was last built for, compared on each configuration change.
   */
  private boolean landscape;

  private IntentFilter screenFilter;
  private boolean screenOff;
  private boolean destroyed;
  /**
   * Ticks counted until onDestroy resets it, tested modulo the show interval to decide when the
   * chart refreshes.
   */
  private int updateCount = 0;
  private InstantContentView contentView;

  private BroadcastReceiver screenReceiver = new BroadcastReceiver()
  {
    public void onReceive(Context context, Intent intent)
    {
      // Screen off removes both kinds of pending message, so the worker loop stays idle until
      // screen on.
      if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
        InstantMonitorService.this.screenOff = true;
        InstantMonitorService.this.updateHandler.removeMessages(0);
        InstantMonitorService.this.updateHandler.removeMessages(1);
      } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
        InstantMonitorService.this.screenOff = false;
        // Removing first leaves exactly one tick queued, so repeated screen-on broadcasts never
        // start a second loop.
        InstantMonitorService.this.updateHandler.removeMessages(0);
        InstantMonitorService.this.updateHandler.sendEmptyMessage(0);
      }
    }
  };

  @SuppressLint({"HandlerLeak"})
  private final Handler uiHandler = new Handler()
  {
    // Runs on the main thread, where the views were created. Invalidation is skipped after destroy
    // or while the screen is off.
    public void dispatchMessage(Message message) {
      if ((InstantMonitorService.this.destroyed) || (InstantMonitorService.this.screenOff)) {
        return;
      }
      switch (message.what) {
      case 0:
        InstantMonitorService.this.chartView.getView().invalidate();
        InstantMonitorService.this.contentView.invalidate();
      }
    }
  };
  /**
   * Keeps startForeground from running twice, and makes stopForegroundNotification do nothing if
   * it never ran.
   */
  private boolean foreground;

  private void rebuildFloatView(boolean isLandscape)
  {
    // Old children are removed and their references cleared before the layout for the new
    // orientation is inflated.
    if (this.rootView != null) {
      this.rootView.removeAllViews();
      this.chartContainer = null;
      this.chartView = null;
      this.contentView = null;
    }
    if (isLandscape) {
      // Inflated with rootView for its layout params but not attached; the addView below attaches
      // it.
      this.chartContainer = ((ViewGroup)LayoutInflater.from(this).inflate(R.layout.instant_float_view_layout_land, this.rootView, false));
    }
    else {
      this.chartContainer = ((ViewGroup)LayoutInflater.from(this).inflate(R.layout.instant_float_view_layout_portrait, this.rootView, false));
    }
    this.rootView.addView(this.chartContainer);

    ViewGroup chartLayout = (ViewGroup)this.chartContainer.findViewById(R.id.instant_chart_layout);
    this.contentView = ((InstantContentView)this.chartContainer.findViewById(R.id.instant_text_content));
    this.contentView.setLandscape(isLandscape);

    this.chartView = new InstantChart(this);

    ViewGroup.LayoutParams params = chartLayout.getLayoutParams();
    if (isLandscape)
    {
      // Example with screenWidth 1080, screenHeight 2340 and HEADER_HEIGHT 150: the layout is 1410
      // by 1080, and the chart inside it is 1260 * 29 / 30 + 75 = 1293 wide.
      params.width = (ScreenUtils.screenHeight - ScreenUtils.screenWidth + ContentView.HEADER_HEIGHT);
      params.height = ScreenUtils.screenWidth;
      // The x range ends at the collector's sample limit minus one. The vertical ceiling starts at
      // 100 with 20 labels.
      this.chartView.configureChart("  瞬时电流", InstantDataCollector.getInstance().getSampleLimit() - 1, 10, 100, 20, new Rect(25, 10, 10, 10), ScreenUtils.screenDensity);
      chartLayout.addView(this.chartView.getView(), new ViewGroup.LayoutParams((ScreenUtils.screenHeight - ScreenUtils.screenWidth) * 29 / 30 + ContentView.HEADER_HEIGHT / 2, ScreenUtils.screenWidth));
    } else {
      params.width = ScreenUtils.screenWidth;
      // With the same numbers, the portrait layout is 1080 by 1560 - 150 = 1410, and the chart
      // inside it is 1080 * 29 / 30 = 1044 wide.
      params.height = (ScreenUtils.screenHeight * 2 / 3 - ContentView.HEADER_HEIGHT);
      this.chartView.configureChart(getString(R.string.phone_current_status), InstantDataCollector.getInstance().getSampleLimit() - 1, 20, 100, 20, new Rect(25, 10, 10, 10), ScreenUtils.screenDensity);

      chartLayout.addView(this.chartView.getView(), new ViewGroup.LayoutParams(ScreenUtils.screenWidth * 29 / 30, ScreenUtils.screenHeight * 2 / 3 - ContentView.HEADER_HEIGHT));
    }
  }

  private int computeShowInterval() {
    // Converts the saved interval into a count of 200 ms ticks. An interval of 2 gives 2000 / 200
    // = 10, so the chart refreshes every tenth tick.
    return 1000 * Integer.parseInt(MonitorController.readShowInterval(ApplicationImpl.getAppContext())) / 200;
  }

  @SuppressLint({"NewApi"})
  private void startForegroundNotification() {
    if (!this.foreground) {
      this.foreground = true;

      Notification.Builder builder = null;
      // On Oreo or later the channel and the channel-aware Builder are reached by reflection. If
      // any step throws, builder stays null and no notification is posted.
      if (CommonUtil.isOreoOrLater())
      {
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        Class channelClass = Reflection.forName("android.app.NotificationChannel");

        Method createChannelMethod = Reflection.getMethod(NotificationManager.class, "createNotificationChannel", channelClass);
        try {
          Constructor channelConstructor = channelClass.getConstructor(String.class, CharSequence.class, int.class);
          // The channel and the builder below share the id "3".
          Object channel = channelConstructor.newInstance("3", "InstantMonitorServiceChannel", NotificationManager.IMPORTANCE_LOW);

          createChannelMethod.invoke(notificationManager, channel);

          Constructor<Notification.Builder> builderConstructor = Notification.Builder.class.getConstructor(Context.class, String.class);
          builder = builderConstructor.newInstance(this, "3");
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else {
        builder = new Notification.Builder(this);
      }

      if (builder != null) {
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        Intent intent = new Intent(this, InstantCurrentActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        builder.setTicker(getString(R.string.instant_current_title)).setSmallIcon(R.drawable.ic_wukong_monitor).setLargeIcon(icon).setContentText(getString(R.string.keep_running_background)).setContentTitle(getString(R.string.instant_current_title)).setContentIntent(pendingIntent);

        // 273 is the id of the foreground notification that stopForeground(true) later removes.
        startForeground(273, builder.build());
      }
    } else {
      Log.d("InstantMonitorService", "Build.VERSION.SDK_INT < 11");
    }
  }

  private void stopForegroundNotification() {
    if (this.foreground) {
      this.foreground = false;
      stopForeground(true);
    }
  }

  public IBinder onBind(Intent intent) {
    // Returning null means the service can only be started, not bound.
    return null;
  }

  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
    if (this.landscape != isLandscape) {
      // Pending ticks are dropped before the views are replaced. A show then runs at once, and
      // sampling resumes after 200 ms. The rebuild holds the service's lock, which the worker
      // holds while a message runs.
      synchronized (this) {
        this.updateHandler.removeMessages(1);
        this.updateHandler.removeMessages(0);
        this.landscape = isLandscape;
        rebuildFloatView(isLandscape);
        this.updateHandler.sendEmptyMessage(1);
        this.updateHandler.sendEmptyMessageDelayed(0, 200L);
      }
    }
  }

  @SuppressLint({"InflateParams"})
  public void onCreate()
  {
    super.onCreate();

    this.windowManager = ((WindowManager)getSystemService(Context.WINDOW_SERVICE));

    this.powerManager = ((PowerManager)getSystemService(Context.POWER_SERVICE));

    // Inflated with no parent; the window manager attaches it below.
    this.rootView = ((ViewGroup)LayoutInflater.from(this).inflate(R.layout.float_root, null));

    // A full-screen, translucent window of type 2015 that is neither focusable nor touchable, so
    // input passes to the windows beneath.
    WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT, 2015,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
        PixelFormat.TRANSLUCENT);

    this.windowManager.addView(this.rootView, params);

    this.landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    // The views exist before updateHandler is created, and ticks start only from onStartCommand.
    rebuildFloatView(this.landscape);

    HandlerThread thread = new HandlerThread("InstantMonitorService");
    thread.start();
    this.workerLooper = thread.getLooper();
    this.updateHandler = new UpdateHandler(this.workerLooper);

    this.screenFilter = new IntentFilter();
    this.screenFilter.addAction(Intent.ACTION_SCREEN_ON);
    this.screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
    registerReceiver(this.screenReceiver, this.screenFilter);
  }

  public void onDestroy()
  {
    // Set first, so any message that starts afterward on either handler returns at once.
    this.destroyed = true;
    super.onDestroy();
    stopForegroundNotification();
    unregisterReceiver(this.screenReceiver);
    this.updateHandler.removeMessages(1);
    this.updateHandler.removeMessages(0);
    // quitSafely lets messages that are already due run, and they return on seeing destroyed; then
    // the worker thread ends.
    this.workerLooper.quitSafely();
    // The overlay leaves the window before the view references are cleared under the lock.
    this.windowManager.removeView(this.rootView);
    // Waits for a message that the worker is running, which holds the same lock.
    synchronized (this) {
      this.rootView = null;
      this.chartContainer = null;
      this.chartView = null;
      this.screenFilter = null;
      this.contentView = null;
      this.updateCount = 0;
    }
    // The shared collector singleton is reset after the views are gone.
    InstantDataCollector.getInstance().reset();
    Log.d("InstantMonitorService", "service onDestroy" + this);
  }

  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent skips all setup. With START_REDELIVER_INTENT, a restart normally redelivers
    // the last intent instead.
    if (intent != null) {
      // The screen flag is taken from the power manager, because no broadcast arrives for a state
      // that is already in effect.
      this.screenOff = (!this.powerManager.isInteractive());
      Message message = this.updateHandler.obtainMessage();
      message.what = 0;
      // Starts the tick loop. Repeated starts do not add loops, because each tick removes pending
      // ticks before it reschedules.
      message.sendToTarget();
      // Plots one point so the chart has a series before the first batch arrives.
      this.chartView.showCurrentData();
      startForegroundNotification();
    }
    return START_REDELIVER_INTENT;
  }

  private class UpdateHandler extends Handler {
    public UpdateHandler(Looper looper) {
      super(looper);
    }

    public void dispatchMessage(Message message) {
      // The lock keeps the views from being replaced or cleared while a message runs.
      synchronized (InstantMonitorService.this) {
        if ((InstantMonitorService.this.destroyed) || (InstantMonitorService.this.screenOff)) {
          return;
        }
        switch (message.what) {
        case 0:
          Log.d("InstantMonitorService", "InstantMonitorService MSG_UPDATE");
          InstantMonitorService.this.updateCount++;
          Log.d("InstantMonitorService", "mUpdateTimes:" + InstantMonitorService.this.updateCount);
          int msgShowTimes = InstantMonitorService.this.computeShowInterval();
          // Example with N = 10: ticks 10, 20 and 30 each queue a show. Removing any pending show
          // first keeps at most one queued.
          if (InstantMonitorService.this.updateCount % msgShowTimes == 0) {
            Log.d("InstantMonitorService", "msgShowTimes:" + msgShowTimes);
            removeMessages(1);
            sendEmptyMessage(1);
          }
          if (InstantMonitorService.this.destroyed) {
            return;
          }
          InstantMonitorService.this.chartView.flush();
          removeMessages(0);
          // Any extra tick, queued by a screen-on or a start command, was removed just above. The
          // next tick follows 200 ms after this work ends.
          sendEmptyMessageDelayed(0, 200L);
          break;
        case 1:
          Log.d("InstantMonitorService", "InstantMonitorService MSG_SHOW");
          // The batch is pulled on the worker thread. The views are invalidated only on the main
          // thread, through uiHandler.
          InstantMonitorService.this.chartView.refreshData();
          if (InstantMonitorService.this.destroyed) {
            return;
          }
          InstantMonitorService.this.uiHandler.removeMessages(0);
          // Removing first merges redraw requests into one.
          InstantMonitorService.this.uiHandler.sendEmptyMessage(0);
        }
      }
    }
  }
}
