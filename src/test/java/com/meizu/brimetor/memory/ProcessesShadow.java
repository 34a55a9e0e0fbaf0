/*
 * A Robolectric ActivityManager shadow with nested shadows for ActivityManagerNative and Debug,
 * all serving the figures a test sets. set() fills the running-process list, a pid-to-PSS map and
 * a single top task. Both getProcessMemoryInfo paths read that map through memoryInfo, and
 * getMemInfo reports the figures from setFreeMemory. All this state is static, so it lasts across
 * tests until set again.
 */
package com.meizu.brimetor.memory;

import android.app.ActivityManager;
import android.app.IActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Debug;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDebug;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The processes a test sets up, with the memory figures that Robolectric's activity manager and
 * Debug do not give: each process's PSS and the device's free and cached memory.
 */
@Implements(ActivityManager.class)
public class ProcessesShadow extends ShadowActivityManager {
    /**
     * PSS in kB by pid; a pid not in the map reads as 0.
     */
    private static final Map<Integer, Integer> pssKb = new HashMap<>();
    /**
     * Reported by MemInfo.getMemInfo, in kB; setFreeMemory is the only place these change.
     */
    static long freeKb;
    static long cachedKb;

    /** Sets the running processes {name, pid, PSS in kB}; the first is on top. */
    public static void set(Object[]... processes) {
        // The map is rebuilt on each call, and a repeated pid keeps the later figure. At least one
        // process is required, since the top task is read from processes[0].
        pssKb.clear();
        List<ActivityManager.RunningAppProcessInfo> infos = new ArrayList<>();
        for (Object[] p : processes) {
            infos.add(new ActivityManager.RunningAppProcessInfo((String) p[0], (Integer) p[1], null));
            pssKb.put((Integer) p[1], (Integer) p[2]);
        }
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        org.robolectric.Shadows.shadowOf(am).setProcesses(infos);
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        String name = (String) processes[0][0];
        // The top task's package is the first name up to any colon, so "com.game:push" gives
        // "com.game".
        top.topActivity = new ComponentName(name.split(":")[0], "Main");
        org.robolectric.Shadows.shadowOf(am).setTasks(Collections.singletonList(top));
    }

    public static void setFreeMemory(long free, long cached) {
        freeKb = free;
        cachedKb = cached;
    }

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        return memoryInfo(pids);
    }

    private static Debug.MemoryInfo[] memoryInfo(int[] pids) {
        // Each PSS is split into a dalvik half, a native quarter and the rest, so the three parts
        // add back to the set figure. For example, 1001 gives 500 + 250 + 251.
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            int pss = pssKb.getOrDefault(pids[i], 0);
            infos[i] = new Debug.MemoryInfo();
            infos[i].dalvikPss = pss / 2;
            infos[i].nativePss = pss / 4;
            infos[i].otherPss = pss - pss / 2 - pss / 4;
        }
        return infos;
    }

    /** The hidden activity manager that the auto dump asks for each process's PSS. */
    @Implements(className = "android.app.ActivityManagerNative", isInAndroidSdk = false)
    public static class ActivityManagerNativeShadow {
        @Implementation
        protected static IActivityManager getDefault() {
            // The proxy answers getProcessMemoryInfo from the same map, taking the pids from its
            // first argument; any other call returns null.
            return (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                    new Class<?>[]{IActivityManager.class},
                    (proxy, method, args) -> method.getName().equals("getProcessMemoryInfo") ? memoryInfo((int[]) args[0]) : null);
        }
    }

    @Implements(Debug.class)
    public static class MemInfo extends ShadowDebug {
        @Implementation
        protected static void getMemInfo(long[] outSizes) {
            // Slot 0 gets a fixed 8,000,000, and slots 1 and 3 take the free and cached figures;
            // every other slot keeps what the caller passed.
            outSizes[0] = 8_000_000;
            outSizes[1] = freeKb;
            outSizes[3] = cachedKb;
        }
    }
}
