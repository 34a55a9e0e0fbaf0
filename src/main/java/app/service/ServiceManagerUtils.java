/*
 * Looks up a named system service by calling the hidden ServiceManager.checkService through
 * reflection. It resolves the class and method anew on each call, without caching.
 */
package app.service;

import android.annotation.SuppressLint;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;

public class ServiceManagerUtils {
    @SuppressLint("PrivateApi")
    public static IBinder checkService(String serviceName) {
        try {
            Class clazz = Class.forName("android.os.ServiceManager");
            Method method = clazz.getMethod("checkService", String.class);
            // checkService is static, so the class passed as the receiver is ignored.
            Object object = method.invoke(clazz, serviceName);
            Log.d("ServiceManagerUtils", "Check service result is " + object);
            if (object != null) {
                return (IBinder) object;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns null when the service is absent or any reflective step throws.
        return null;
    }
}
