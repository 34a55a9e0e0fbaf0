/*
 * Background service that polls the memory of chosen processes once a second and writes an HPROF
 * heap dump when one reaches a threshold in MB. onStartCommand takes the process list and
 * threshold from the intent and posts them to a handler on its own thread. Before each check, the
 * handler re-posts the same request for one second later, so the chain runs until the destroyed
 * flag is set. handleRequest measures each name into the static heapMb, which dumpHprof also puts
 * in the file name. A successful dump turns auto-dump off and stops the service.
 */
package com.meizu.brimetor.memory.processhprofdump.autodump;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import app.brimetor.CommonUtil;
import app.brimetor.HeapDumper;
import app.brimetor.Reflection;

import com.meizu.brimetor.memory.dump.HeapDumpUtil;
import com.meizu.brimetor.memory.monitor.monitorcontroler.ProcessInfo;
import com.meizu.brimetor.memory.monitor.monitorcontroler.ProcessUtils;
import com.meizu.brimetor.settings.ApplicationImpl;
import com.ruiwei.brimetor.R;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * 此自动保存HPROF文件服务，在后台不断检测，当进程内存值超过某一阈值时自动触发dump。<br/>
 */
public class MemoryAutoDumpService extends Service {
    private static final String TAG = "MemoryDumpService";
    private static final int DUMP_MESSAGE = 1;
    private static final int DELAY_MILLIS = 1000;
    /**
     * Checked on the handler thread before each message. Once it is true, queued checks are
     * dropped and post no successor, which ends the polling chain.
     */
    private boolean destroyed;
    private Looper looper;
    private Handler handler;
    private boolean isForeground;
    /**
     * Shared by updateHeapSize and dumpHprof, so the file name carries the value measured just
     * before that dump.
     */
    private static int heapMb; // heapMb in MB

    private class DumpHandler extends Handler {
        public DumpHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void dispatchMessage(Message msg) {
            if (destroyed) {
                return;
            }
            if (msg.what == DUMP_MESSAGE) {
                // re-post the request so the check repeats every second
                removeMessages(DUMP_MESSAGE);
                Message newMsg = Message.obtain();
                // copyFrom keeps what and obj, so the next check runs with the same intent.
                newMsg.copyFrom(msg);
                sendMessageDelayed(newMsg, DELAY_MILLIS);
                // The next check is scheduled before this one runs, so checks start one second
                // apart unless a pass takes longer than that.
                handleRequest((Intent) msg.obj);
            }
        }
    }

    /**
     * Sets the destroyed flag, so no further check runs, and stops the service, whose onDestroy
     * removes the foreground notice. The setting is then written 0 so the settings screen shows
     * the switch off.
     */
    private void disableAutoDump() {
        destroyed = true;
        stopSelf();
        Settings.System.putInt(ApplicationImpl.getAppContext().getContentResolver(),
                "key_memory_monitor_auto_dump_switch", 0);
    }

    private boolean dumpHprof(String processName) {
        // Dumps go to HeapDumpUtil.dumpDir, which is created if it is missing. The exception is a
        // process named system, whose file goes under /data/anr/.
        String savePath = HeapDumpUtil.dumpDir;
        String timestamp = HeapDumpUtil.timestamp();
        File folder = new File(savePath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        if ("system".equals(processName)) {
            savePath = "/data/anr/";
        }

        // For example, process foo at 250 MB gives foo-250MB-<timestamp>.hprof in the save folder.
        String fileName = savePath + processName + "-" + heapMb + "MB-" + timestamp + ".hprof";
        if (!HeapDumpUtil.dumpHeap(fileName, processName)) {
            Toast.makeText(this, "DumpFail! " + processName, Toast.LENGTH_SHORT).show();
            Log.e(TAG, "dumpFail: " + fileName);
            return false;
        }
        Toast.makeText(this, "DumpSuccess! Save file\uff1a" + savePath, Toast.LENGTH_SHORT)
                .show();
        Log.d(TAG, "dumpSuccess: " + fileName);
        return true;
    }

    private void updateHeapSize(String processName) {
        ArrayList<ProcessInfo> infos = ProcessUtils.getRunningProcesses();
        // getProcessMemoryInfo takes an array of pids, and this single slot is reused for each
        // match.
        int[] pids = new int[1];
        // A process that is not running measures 0, not the last process's heap.
        heapMb = 0;
        for (ProcessInfo info : infos) {
            // Matching is by substring, so a name also matches longer names that contain it, such
            // as foo:remote for foo. Each match overwrites heapMb, so the last match in the
            // running list counts.
            if (info.processName.contains(processName)) {
                pids[0] = info.pid;
                Debug.MemoryInfo[] meminfo = HeapDumper.getProcessMemoryInfo(pids);
                if (meminfo != null && meminfo.length > 0) {
                    // PSS fields are in kB, and their sum is divided by 1000: 150000 + 60000 +
                    // 40000 kB gives 250.
                    heapMb = (meminfo[0].dalvikPss + meminfo[0].nativePss + meminfo[0].otherPss) / 1000;
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Checks run on a dedicated HandlerThread, so memory reads and dumps stay off the main
        // thread.
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        looper = thread.getLooper();
        handler = new DumpHandler(looper);
    }

    @Override
    public void onDestroy() {
        // Set before the looper quits, so any message still queued returns without doing anything.
        destroyed = true;
        super.onDestroy();
        stopForegroundNotice();
        looper.quitSafely();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Log.d(TAG, "onStartCommand: flags=" + flags + ",startId=" + startId);
            Log.d(TAG, "onStartCommand: " + intent.getIntExtra("key_memory_monitor_auto_dump_threshold", 200));
            ArrayList<String> nameList = intent.getStringArrayListExtra("key_list_processes");
            // A start without a process list posts no check and shows no notice.
            if (nameList != null) {
                for (String name : nameList) {
                    Log.d(TAG, "onStartCommand: " + name);
                }
                // A new start replaces any pending check, so one polling chain runs, using the
                // latest intent. It also resumes checks that an earlier dump ended.
                destroyed = false;
                handler.removeMessages(DUMP_MESSAGE);
                Message newMsg = handler.obtainMessage();
                newMsg.what = DUMP_MESSAGE;
                newMsg.obj = intent;
                newMsg.sendToTarget();
                startForegroundNotice();
            }
        }
        // START_REDELIVER_INTENT makes the system restart the service with its last intent if the
        // process is killed, so polling resumes with the same list.
        return START_REDELIVER_INTENT;
    }

    @SuppressLint("NewApi")
    private void startForegroundNotice() {
        // The isForeground flag stops repeated starts from building a second notice.
        if (!isForeground) {
            isForeground = true;
            /*
             * this new notification channel id is only for Android O compability
             */
            String channelId = "2";
            Notification.Builder nb = null;

            // When isOreoOrLater holds, a notification channel is created and the Builder
            // constructor that takes a channel is called through reflection. If either step
            // throws, nb stays null and the service runs without the foreground notice.
            if (CommonUtil.isOreoOrLater()) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(
                        NOTIFICATION_SERVICE);
                Class<NotificationManager> notificationManagerClass = NotificationManager.class;
                Class notificationChannelClass = Reflection.forName("android.app.NotificationChannel");
                Method createNotificationChannel = Reflection.getMethod(notificationManagerClass,
                        "createNotificationChannel",
                        notificationChannelClass);
                try {
                    createNotificationChannel.invoke(notificationManager,
                            notificationChannelClass.getConstructor(
                                    String.class, CharSequence.class, int.class)
                                    .newInstance(channelId, "MemoryDumpMonitorServiceChannel",
                                            NotificationManager.IMPORTANCE_LOW));
                    nb = (Notification.Builder) Notification.Builder.class.getConstructor(
                            Context.class, String.class).newInstance(
                            MemoryAutoDumpService.this, channelId);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                nb = new Notification.Builder(this);
            }

            if (nb != null) {
                Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                Intent intent = new Intent(this, MemoryAutoDumpActivity.class);
                // Tapping the notice opens the auto-dump settings screen. FLAG_IMMUTABLE keeps the
                // sender from altering the intent.
                PendingIntent pendingActivityIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                nb.setTicker(getString(R.string.memory_monitor_auto_dump_title))
                        .setSmallIcon(R.drawable.ic_wukong_monitor)
                        .setLargeIcon(b)
                        .setContentText(getString(R.string.keep_running_background))
                        .setContentTitle(getString(R.string.memory_monitor_auto_dump_title))
                        .setContentIntent(pendingActivityIntent);
                startForeground(0x111, nb.build());
            }
            return;
        } else {
            Log.d(TAG, "Build.VERSION.SDK_INT < 11");
            return;
        }
    }

    private void handleRequest(Intent intent) {
        // Missing extras fall back to a 200 MB threshold, the same default the manager uses.
        int threshold = intent.getIntExtra("key_memory_monitor_auto_dump_threshold", 200);
        ArrayList<String> nameList = intent.getStringArrayListExtra("key_list_processes");
        if (nameList == null) {
            return;
        }
        for (String name : nameList) {
            updateHeapSize(name);
            Log.d(TAG, name + "_heap: " + heapMb);
            // Dumps a process at or above the threshold, then turns auto-dump off once a dump
            // succeeds; a failed dump is tried again at the next check. The remaining names in
            // this pass are still checked.
            if (heapMb >= threshold && dumpHprof(name)) {
                disableAutoDump();
            }
        }
    }

    private void stopForegroundNotice() {
        // Returns early when the service is not in the foreground, so onDestroy can call it
        // unconditionally.
        if (!isForeground)
            return;
        isForeground = false;
        // Passing true also removes the notice.
        stopForeground(true);
    }

}
