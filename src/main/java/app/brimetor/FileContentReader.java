/*
 * Reads a text file line by line and passes each line, with the file path, to a LineFilter. The
 * filter can stop reading early by returning false. An empty path, or a path that is unreadable or
 * is a directory, is logged and skipped, and the filter is never called. A null filter reads the
 * whole file without reporting anything.
 */
package app.brimetor;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileContentReader {

    public void readLines(String path, LineFilter callback) {
        BrimeTorLog.logDebug("FileContentReader", "readContent path = " + path);
        if (TextUtils.isEmpty(path)) {
            Log.e("FileContentReader", "readContent empty path");
            return;
        }
        File f = new File(path);
        if (!f.canRead() || f.isDirectory()) {
            BrimeTorLog.logError("FileContentReader", "readContent invalid path = " + path);
            return;
        }
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        // Decodes with the platform default charset.
        InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
        BufferedReader reader = new BufferedReader(inputStreamReader);
        try {

            String line = null;
            // Without a callback every line is read; otherwise stop once the callback rejects a line
            while ((line = reader.readLine()) != null) {
                if (callback != null && !callback.accept(path, line)) {
                    // Returning from inside the try still runs the finally block, so the reader is
                    // closed on an early stop too.
                    return;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing the BufferedReader also closes the wrapped stream reader and the file
                // stream.
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Implementations return true to receive the next line and false to stop reading.
     */
    public interface LineFilter {
        boolean accept(String filePath, String line);
    }
}
