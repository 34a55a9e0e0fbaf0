package app.brimetor;

import java.lang.reflect.Method;

/**
 * Static handles on the hidden android.os.Process calls of the same names, resolved once at class
 * load. A call that cannot be made gives null, false or 0.
 */
public class ProcessHelper {
    static Class processClass = Reflection.forName("android.os.Process");
    static Method getPidsMethod = Reflection.getMethod(processClass, "getPids", String.class, int[].class);
    static Method readProcFileMethod = Reflection.getMethod(processClass, "readProcFile", String.class,
            int[].class, String[].class, long[].class, float[].class);
    static Method getPssMethod = Reflection.getMethod(processClass, "getPss", int.class);

    /**
     * The numeric entries of dir, in lastArray when it is large enough; the list ends at the first -1.
     */
    public static int[] getPids(String dir, int[] lastArray) {
        return (int[]) Reflection.invokeStatic(getPidsMethod, dir, lastArray);
    }

    /**
     * Parses the file by format into the out arrays; false when it cannot be read.
     */
    public static boolean readProcFile(String file, int[] format, String[] outStrings, long[] outLongs,
                                       float[] outFloats) {
        Object result = Reflection.invokeStatic(readProcFileMethod, file, format, outStrings, outLongs, outFloats);
        return result != null && (Boolean) result;
    }

    /**
     * The process's PSS in bytes, or 0.
     */
    public static long getPss(int pid) {
        Object result = Reflection.invokeStatic(getPssMethod, pid);
        return result == null ? 0 : (Long) result;
    }
}
