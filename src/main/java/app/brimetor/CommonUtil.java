/*
 * Gathers small helpers: size and scale conversions, a one-time copy of an asset file to disk,
 * platform version checks, issue reports for a process, and a preference divider toggle. The
 * divider toggle is done through reflection. None of these helpers keeps any state between calls.
 */
package app.brimetor;

import android.os.Build;
import android.os.PersistableBundle;
import android.preference.PreferenceScreen;
import android.util.Log;

import app.issue.IssueManager;
import app.issue.IssueType;

import com.meizu.brimetor.settings.ApplicationImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class CommonUtil {

    // Takes a size in bytes.
    public static long bytesToMegaLong(long bytes) {
        // Uses decimal megabytes and integer division, so 2,500,000 bytes gives 2.
        return bytes / 1000000;
    }

    // Takes a size in bytes.
    public static float bytesToMegaFloat(long bytes) {
        // Keeps the fraction, so 2,500,000 bytes gives 2.5.
        return (float) ((double) bytes / 1000000.0);
    }

    public static float scaleToFloat(long value) {

        // Values below 10000 are divided by ten until they are no more than 100. For example, 5000
        // becomes 500 and then 50.0, and 100 stays 100.0. Larger values are simply divided by
        // 1000, so 12345 gives 12.345.
        if (value < 10000)
        {
            float scaledValue = (float) value;
            while (scaledValue > 100)
                scaledValue /= 10.0;
            return scaledValue;
        }
        return (float) (value / 1000.0);
    }

    public static void copyFromAssets(String file, String path) {
        // The path is joined to the file name with no separator added, so path must end with one.
        String dstPath = path + file;
        File dir = new File(path);
        if (!dir.exists()) {
            // mkdir creates only the last directory, so the parent of path must already exist.
            dir.mkdir();
        }
        try {
            File newFile = new File(dstPath);
            // An existing destination file is never overwritten, even when it differs from the
            // asset.
            if (!newFile.exists()) {
                try (InputStream is = ApplicationImpl.getAppContext().getResources().getAssets().open(file);
                     FileOutputStream fos = new FileOutputStream(dstPath)) {
                    byte[] buffer = new byte[7168];
                    int count;
                    // Copies in blocks of 7168 bytes until read returns no more data.
                    while ((count = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, count);
                    }
                } catch (Exception e) {
                    // A partial copy would be taken for a whole one by the next call.
                    newFile.delete();
                    throw e;
                }
            }else{
                Log.i("CommonUtil", "copyFromAssets: "+dstPath+" exists");
            }
        } catch (Exception e) {
            // Copy failures, including the one rethrown above, end here and are only logged, so
            // the caller cannot tell that the copy failed.
            Log.e("CommonUtil", "CopyFromAssets: " + e);
        }
    }


    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= 26;
    }

    public static boolean isROrLater() {
        return Build.VERSION.SDK_INT >= 30;
    }

    public static int bytesToKb(long size) {
        // Uses binary kilobytes with truncation, so 2047 bytes gives 1. The result is cast to int.
        return (int) (size / 1024);
    }

    /**
     * Sends one report per issue type, each in its own bundle carrying the same process string
     * under "processlist". If one report throws, the remaining types are not reported.
     */
    public  static  void sendProcessList(String process,ArrayList<IssueType> eventIds){
        try {

            for (IssueType eventId : eventIds) {
                PersistableBundle bundle = new PersistableBundle();
                bundle.putString("processlist",process);
                IssueManager.getInstance().reportIssue(eventId, bundle);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void setBottomDivider(PreferenceScreen screen, boolean showBottomDivider) {
        PreferenceScreenHelper.setShowBottomDivider(screen, showBottomDivider);
    }
}
