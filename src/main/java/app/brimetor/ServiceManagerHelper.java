/*
 * Wraps the hidden ServiceManager static methods, looked up once at class load, to register a
 * binder under a name and to fetch a binder by name. Each call goes through
 * Reflection.invokeStatic, so failures are printed and surface as null.
 */
package app.brimetor;

import android.os.IBinder;

import java.lang.reflect.Method;

public class ServiceManagerHelper {
    static Class serviceManagerClass = Reflection.forName("android.os.ServiceManager");
    static Method getServiceMethod = Reflection.getMethod(serviceManagerClass, "getService", String.class);
    static Method addServiceMethod = Reflection.getMethod(serviceManagerClass, "addService", String.class, IBinder.class);
    static Method checkServiceMethod = Reflection.getMethod(serviceManagerClass, "checkService", String.class);

    public static void addService(String key, IBinder binder) {
        // Any failure is swallowed, and the caller is not told whether the service was registered.
        Reflection.invokeStatic(addServiceMethod, key, binder);
    }

    public static IBinder checkService(String key) {
        // Returns null if the reflective call fails or returns nothing.
        return (IBinder) Reflection.invokeStatic(checkServiceMethod, key);
    }

    public static IBinder getService(String key) {
        return (IBinder) Reflection.invokeStatic(getServiceMethod, key);
    }

}
