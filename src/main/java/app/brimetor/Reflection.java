/*
 * Provides reflection helpers that look up classes and methods and invoke them. Successful class
 * and method lookups are cached in concurrent maps for reuse. Every helper prints exceptions
 * instead of throwing them and reports failure by returning null. Declared-method lookups bypass
 * the cache and are made accessible.
 */
package app.brimetor;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

public class Reflection {

    /**
     * Class names map to their loaded classes. Only successful lookups are stored, so a missing
     * class is looked up again on every call.
     */
    private static ConcurrentHashMap<String, Class> classCache = new ConcurrentHashMap<>();
    /**
     * Keys join the class name, '&', the method name and the printed parameter types.
     */
    private static ConcurrentHashMap<String, Method> methodCache = new ConcurrentHashMap<>();

    public static void clearCaches() {
        if (classCache != null) classCache.clear();
        if (methodCache != null) methodCache.clear();
    }

    public static Method getDeclaredMethod(Class<?>
                                                   cls, String methodName, Class<?>... parameterTypes) {
        // Logs every lookup and does not use the method cache.
        Method method = null;
        Log.d("Reflection", "methodName:" + methodName);
        if (cls == null) {
            return null;
        }

        try {
            method = cls.getDeclaredMethod(methodName, parameterTypes);
            // Opens non-public declared methods to invocation. On failure, method stays null or
            // unopened.
            method.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return method;
    }

    public static Class<?> forName(String className) {
        Class cls = classCache != null ? classCache.get(className) : null;
        if (cls == null) {
            try {
                cls = Class.forName(className);
                classCache.put(className, cls);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return cls;
    }

    public static Method getMethod(Class<?> cls, String methodName, Class<?>... parameterTypes) {
        if (cls == null) {
            return null;
        }

        Class<?>[] parameterClasses = toClassArray(parameterTypes);
        // For a lookup of SystemProperties get(String), the key is
        // "android.os.SystemProperties&get[class java.lang.String]".
        String key = cls.getName() + '&' + methodName + Arrays.toString(parameterClasses);
        Method method = methodCache != null ? methodCache.get(key) : null;
        if (method == null) {
            try {
                // getMethod finds only public methods, including inherited ones.
                method = cls.getMethod(methodName, parameterTypes);
                methodCache.put(key, method);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return method;
    }

    /**
     * Works like getMethod but first resolves the class by name through forName, so both steps use
     * the caches.
     */
    public static Method getMethodByClassName(String className,
                                              String methodName, Class<?>... parameterTypes) {
        Class<?> cls = Reflection.forName(className);
        if (cls == null) {
            return null;
        }

        Class<?>[] parameterClasses = toClassArray(parameterTypes);
        String key = cls.getName() + '&' + methodName + Arrays.toString(parameterClasses);
        Method method = methodCache != null ? methodCache.get(key) : null;
        if (method == null) {
            try {
                method = cls.getMethod(methodName, parameterTypes);
                methodCache.put(key, method);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return method;
    }

    public static Object invokeMethod(Object obj, Method method,
                                      Object... args) {
        Object result = null;
        try {
            // Returns null both for methods that return void and for any failed call, so callers
            // cannot tell these cases apart.
            result = method.invoke(obj, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static Object invokeStatic(Method method, Object... args) {
        Object result = null;
        try {
            // The receiver is null, so this works only for static methods.
            result = method.invoke(null, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Class arguments are kept as they are, and any other argument is replaced by its runtime
     * class. A null array gives an empty array.
     */
    private static Class<?>[] toClassArray(Object... args) {
        if (args == null) return new Class[0];

        Class<?>[] parameterTypes = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof Class) parameterTypes[i] = (Class<?>) args[i];
            else parameterTypes[i] = args[i].getClass();
        }
        return parameterTypes;
    }

}
