/*
 * An Application subclass that keeps itself as a static context at process start and creates
 * FrequencyNotifier and SnowdenService. On memory trim it frees caches, or at the most severe
 * level ends its own process.
 */
package com.meizu.brimetor.settings;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.os.Process;

import app.brimetor.CanvasCacheUtil;
import app.brimetor.Reflection;

import com.meizu.brimetor.frequency.FrequencyNotifier;
import com.meizu.brimetor.snowden.SnowdenService;

public class ApplicationImpl extends Application {
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        new FrequencyNotifier(this);
        SnowdenService.createAndRegister(this);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Levels are compared by threshold. For example, 80 (COMPLETE) clears reflection caches
        // and kills the process, while 40 (BACKGROUND) falls into the second branch and only frees
        // the canvas and text layout caches.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
            Reflection.clearCaches();
            Process.killProcess(Process.myPid());
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            CanvasCacheUtil.freeCaches();
            CanvasCacheUtil.freeTextLayoutCaches();
        }
    }
}
