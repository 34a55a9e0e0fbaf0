/*
 * Reads and writes Android system properties through the hidden SystemProperties class. Each call
 * resolves the method through Reflection.getMethodByClassName, which caches it after the first
 * successful lookup. When the method cannot be found, getters return null or the given default,
 * and set does nothing.
 */
package app.brimetor;

import java.lang.reflect.Method;

public class SystemPropertiesHelper {

    public static String get(String key) {
        Method method = Reflection.getMethodByClassName("android.os.SystemProperties", "get", String.class);
        if (method == null) {
            return null;
        }
        // Returns null when the method is unavailable or the call fails.
        return (String) Reflection.invokeStatic(method, key);
    }

    public static String getWithDefault(String key, String def) {
        Method method = Reflection.getMethodByClassName("android.os.SystemProperties", "get", String.class, String.class);
        if (method == null) {
            // A failed lookup returns def without reading the property.
            return def;
        }
        return (String) Reflection.invokeStatic(method, key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        Method method = Reflection.getMethodByClassName("android.os.SystemProperties", "getBoolean", String.class, boolean.class);
        if (method == null) {
            return def;
        }
        // The unboxing cast expects the reflective call to return a Boolean.
        return (Boolean) Reflection.invokeStatic(method, key, def);
    }

    public static int getInt(String key, int def) {
        Method method = Reflection.getMethodByClassName("android.os.SystemProperties", "getInt", String.class, int.class);
        if (method == null) {
            return def;
        }
        // The unboxing cast expects the reflective call to return an Integer.
        return (Integer) Reflection.invokeStatic(method, key, def);
    }

    public static void set(String key, String val) {
        Method method = Reflection.getMethodByClassName("android.os.SystemProperties", "set", String.class, String.class);
        if (method == null) {
            return;
        }

        // Failures are swallowed, so the caller cannot tell whether the property changed.
        Reflection.invokeStatic(method, key, val);
    }
}
