/*
 * Keeps one status-bar notification in step with the CPU and GPU frequency switches in
 * Settings.System. The constructor applies the current values once and then registers one content
 * observer on both setting URIs, so every later change runs the same check. When either setting
 * reads 1, notification id 100 is posted, and tapping it opens CpuGpuShiftFreqActivity; otherwise
 * that id is cancelled. The observer's Handler binds to the constructing thread's looper, so the
 * object must be built on a thread that has one.
 */
package com.meizu.brimetor.frequency;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import app.brimetor.BrimeTorLog;

import com.ruiwei.brimetor.R;

public class FrequencyNotifier
{
    private NotificationManager notificationManager;
    private ContentResolver resolver;
    private Context context;
    private static final Uri cpuFreqUri = Settings.System.getUriFor("key_cpu_freq_switch");
    private static final Uri gpuFreqUri = Settings.System.getUriFor("key_gpu_freq_switch");

    /**
     * Both URIs share this observer, and it ignores which one fired: handleSwitchChange rereads
     * both settings each time.
     */
    private ContentObserver observer = new ContentObserver(new Handler())
    {
        public void onChange(boolean selfChange, Uri uri)
        {
            super.onChange(selfChange, uri);
            handleSwitchChange();
        }
    };

    public FrequencyNotifier(Context context)
    {
        // Keeps the application context, not the caller's, for the resolver, the notification
        // manager and later notifications.
        this.context = context.getApplicationContext();
        resolver = this.context.getContentResolver();
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs before the observers are registered, so the notification matches the settings at
        // construction even if neither setting changes later.
        handleSwitchChange();
        resolver.registerContentObserver(cpuFreqUri, false, observer);
        resolver.registerContentObserver(gpuFreqUri, false, observer);
    }

    private void cancelNotification()
    {
        // Uses the same id 100 that showNotification posts under.
        notificationManager.cancel(100);
    }

    private void handleSwitchChange()
    {
        // Only an exact value of 1 counts as on, and a missing setting falls back to 0, which
        // counts as off.
        boolean isCpuChecked = Settings.System.getInt(resolver, "key_cpu_freq_switch", 0) == 1;
        boolean isGpuChecked = Settings.System.getInt(resolver, "key_gpu_freq_switch", 0) == 1;
        BrimeTorLog.logDebug("FrequencyNotification", "handleSwitchChange isCpuChecked = " + isCpuChecked + " isGpuChecked = "
                + isGpuChecked);

        if (isCpuChecked || isGpuChecked)
            showNotification();

        else
            cancelNotification();
    }

    private void showNotification()
    {
        Notification.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The channel is created on every show, and creating an existing channel id again does
            // not add a second channel.
            NotificationChannel channel = new NotificationChannel("FrequencyNotificationId",
                    "FrequencyNotificationName", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, "FrequencyNotificationId");
        } else
            builder = new Notification.Builder(context);

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        Intent intent = new Intent(context, CpuGpuShiftFreqActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        builder.setTicker(context.getString(R.string.shift_frequnce)).setSmallIcon(R.drawable.ic_wukong_monitor)
                .setLargeIcon(largeIcon).setContentText(context.getString(R.string.shiftfreq_notification_title))
                .setContentTitle(context.getString(R.string.shift_frequnce)).setContentIntent(pendingIntent);
        // Posting under a fixed id replaces any earlier copy, so repeated changes never stack
        // notifications.
        notificationManager.notify(100, builder.build());
    }
}
