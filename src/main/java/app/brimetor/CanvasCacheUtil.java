/*
 * Frees Canvas caches by calling two static Canvas methods that are looked up once by reflection
 * when the class loads. Each call goes through Reflection.invokeStatic, which prints and swallows
 * any exception, so a failed call returns quietly.
 */
package app.brimetor;

import java.lang.reflect.Method;

public class CanvasCacheUtil {

    static Class canvasClass = Reflection.forName("android.graphics.Canvas");
    static Method freeCachesMethod = Reflection.getMethod(canvasClass, "freeCaches");
    static Method freeTextLayoutCachesMethod = Reflection.getMethod(canvasClass, "freeTextLayoutCaches");

    public static void freeCaches(){
        Reflection.invokeStatic(freeCachesMethod);
    }
    public static void freeTextLayoutCaches(){
        Reflection.invokeStatic(freeTextLayoutCachesMethod);
    }
}
