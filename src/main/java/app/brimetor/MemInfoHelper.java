/*
 * Wraps the hidden MemInfoReader class through reflection. A caller creates a reader, calls
 * readMemInfo to fill it, and then reads the total, free and cached sizes in kilobytes from that
 * same object. All method lookups happen once, when the class loads.
 */
package app.brimetor;

import java.lang.reflect.Method;

public class MemInfoHelper {
    static Class memInfoClass = Reflection.forName("com.android.internal.util.MemInfoReader");
    static Method readMemInfoMethod = Reflection.getMethod(memInfoClass, "readMemInfo");
    static Method getTotalSizeKbMethod = Reflection.getMethod(memInfoClass, "getTotalSizeKb");
    static Method getFreeSizeKbMethod = Reflection.getMethod(memInfoClass, "getFreeSizeKb");
    static Method getCachedSizeKbMethod = Reflection.getMethod(memInfoClass, "getCachedSizeKb");

    public static long getCachedSizeKb(Object memInfoImpl) {
        // The unboxing cast expects the reflective call to return a Long.
        return (long) Reflection.invokeMethod(memInfoImpl, getCachedSizeKbMethod);
    }

    public static long getFreeSizeKb(Object memInfoImpl) {
        return (long) Reflection.invokeMethod(memInfoImpl, getFreeSizeKbMethod);

    }

    public static long getTotalSizeKb(Object memInfoImpl) {
        return (long) Reflection.invokeMethod(memInfoImpl, getTotalSizeKbMethod);
    }

    /**
     * Returns null when the class cannot be instantiated, for example when it was not found.
     */
    public static Object createMemInfoReader() {
        Object object = null;
        try {
            object = memInfoClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    public static void readMemInfo(Object memInfoImpl) {
        // Must run before the size getters, which report what this call read.
        Reflection.invokeMethod(memInfoImpl, readMemInfoMethod);
    }
}
