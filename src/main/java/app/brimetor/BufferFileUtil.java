/*
 * Deletes a file through FileStorage on a new thread started for each call, so the caller never
 * waits, and the outcome is only logged.
 */
package app.brimetor;

import android.util.Log;

import app.storage.FileStorage;

public class BufferFileUtil {
    public static void deleteFileAsync(final String file) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result =FileStorage.deleteFile(file);
                Log.d("BufferFileUtil", "asyncDeleteFile--->file:" + file+" result: "+result);
            }
        }).start();
    }
}
