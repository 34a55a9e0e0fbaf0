package app.brimetor;

import android.util.Log;

public class BrimeTorLog {

    /**
     * Read once when the class loads. Debug lines are written only when debug.brimetor.log is true.
     */
    public static boolean debugEnabled = SystemPropertiesHelper.getBoolean("debug.brimetor.log", false);

    public static void logDebug(String tag, String msg) {
        if (debugEnabled) {
            Log.d("BRIMETOR:" + tag, msg);
        }
    }

    public static void logError(String tag, String msg) {
        Log.e("BRIMETOR:" + tag, msg);
    }

}
