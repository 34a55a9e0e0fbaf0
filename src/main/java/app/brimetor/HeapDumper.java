/*
 * Reaches hidden activity manager methods through reflection to write a process heap dump to a
 * file and to read per-process memory info. The lookups and the default activity manager instance
 * are resolved once, when the class loads. dumpHeap relies on that stored instance, while
 * getProcessMemoryInfo fetches the instance again on every call.
 */
package app.brimetor;

import android.annotation.SuppressLint;
import android.os.Debug;
import android.util.Log;

import java.lang.reflect.Method;

public class HeapDumper {

    final static Class activityManagerNativeClass = Reflection.forName("android.app.ActivityManagerNative");
    final static Method getDefaultMethod = Reflection.getDeclaredMethod(activityManagerNativeClass, "getDefault");
    final static Class iActivityManagerClass = Reflection.forName("android.app.IActivityManager");
    final static Method getProcessMemoryInfoMethod = Reflection.getMethod(iActivityManagerClass, "getProcessMemoryInfo", int[].class);
    static Method dumpHprofDataMethod = Reflection.getDeclaredMethod(iActivityManagerClass, "dumpHprofData", String.class, int.class, String.class);
    /**
     * Obtained once at class load. If this is null, dumpHeap always fails with the instance error.
     */
    static Object activityManagerInstance = Reflection.invokeStatic(getDefaultMethod);

    @SuppressLint("LongLogTag")
    public static boolean dumpHeap(String processName, int pid, String heapPath) {
        String error = "dumpHeap failed, ";
        if (activityManagerInstance != null) {
            Log.d("LocalActivityManagerNative", ": sMethod_DumpHeap:" + dumpHprofDataMethod.toString());
            // The arguments are the process name, its pid and the destination file path.
            Object o = Reflection.invokeMethod(activityManagerInstance, dumpHprofDataMethod, processName, pid, heapPath);
            if (o != null) {
                Log.d("LocalActivityManagerNative", "dumpHprofData: processName " + o);
                // Returns the Boolean produced by the remote call.
                return (Boolean) o;
            } else {
                // A null result covers both a failed reflective call and a missing return value.
                error += "return null";
            }
        } else {
            error += "iactivityManagerInstance is null";
        }
        Log.e("LocalActivityManagerNative", error);
        return false;
    }

    public static Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        // A null argument array is accepted by Method.invoke for a method with no parameters.
        Object o = Reflection.invokeStatic(getDefaultMethod, null);
        if (o != null) {
            // The int array is wrapped so that it reaches the method as its single argument. The
            // result is null when the call fails.
            return (Debug.MemoryInfo[]) Reflection.invokeMethod(o, getProcessMemoryInfoMethod, new Object[]{pids});
        }
        return null;
    }


}
