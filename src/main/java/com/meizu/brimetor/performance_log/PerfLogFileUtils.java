/*
 * File helpers for performance logs: they check external storage, build a timestamped directory
 * for each capture under the app's external files directory, create files and delete trees.
 * getLogDir chains the others. It checks storage, makes sure the log directory exists, trims it to
 * twenty entries and then adds a new directory named after the current second.
 */
package com.meizu.brimetor.performance_log;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PerfLogFileUtils
{
    /**
     * A file is deleted directly, and a directory has its children deleted first because
     * File.delete does not remove a non-empty directory; null and missing paths return without
     * doing anything.
     */
    public static void deleteRecursively(File target) {
        if (target == null || !target.isFile()) {
            if (target == null || !target.isDirectory()) return;
            File[] files = target.listFiles();
            // listFiles also returns null on an I/O error, and in that case the directory itself
            // is still tried.
            if (files == null || files.length == 0) {
                target.delete();
            } else {
                for (File file : files) {
                    deleteRecursively(file);
                }
                target.delete();
            }
        } else {
            target.delete();
        }
    }

    public static File ensureDirectory(File dir) {
        if (!dir.exists()) {
            // Returns null when mkdirs reports failure, so callers test the result for null.
            dir = dir.mkdirs() ? dir : null;
        }
        return dir;
    }

    public static File createLogFile(File logDir, String fileName) {
        try {
            File logFile = new File(logDir, fileName);
            if (!logFile.exists()) {
                // An existing file is returned as it is with its content kept; null is returned if
                // createNewFile reports false.
                logFile = logFile.createNewFile() ? logFile : null;
            }
            return logFile;
        } catch (IOException e) {
            Log.e("CapturePerfLogTool", "Open file error: ", e);
            return null;
        }
    }

    public static File createTimestampDir(File parent) {
        // Fourteen digits from year down to second; two calls in the same second give the same
        // name, and ensureDirectory returns that existing directory.
        String timeStr = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()));
        File dir = new File(parent, timeStr);
        return ensureDirectory(dir);
    }

    public static boolean isExternalStorageAvailable () {
        String errorStr = null;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            try {
                File externalStorageDir = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(externalStorageDir.getPath());
                long blockSize = stat.getBlockSize();
                long availableBlocks = stat.getAvailableBlocks();
                // The threshold is 20,971,520 bytes, which with 4096-byte blocks means 5120 free
                // blocks.
                if ((availableBlocks * blockSize) < (20 * 1024 * 1024)) {
                    errorStr = "print screen Failed, Caused by: media have not enough space!";
                } else {
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
        } else if (state.equals(Environment.MEDIA_REMOVED) || state.equals(Environment.MEDIA_BAD_REMOVAL)) {
            errorStr = "print screen Failed, Caused by: media is removed!";
        } else if (state.equals(Environment.MEDIA_SHARED)) {
            errorStr = "print screen Failed, Caused by: usb mass storage mode!";
        } else {
            errorStr = "print screen Failed, Caused by: media is unmounted!";
        }
        Log.e("CapturePerfLogTool", errorStr);
        return false;
    }

    /**
     * Returns a new timestamped directory under the given log directory in the app's
     * external files directory, creating the log directory if needed and trimming old entries.
     * @param tracerDir the log directory path relative to the external files directory.
     */
    public static File getLogDir(Context context, String tracerDir) {
        if (! isExternalStorageAvailable()) {
            return null;
        }
        File externalFilesDir = context.getExternalFilesDir(null);
        File logDir = new File(externalFilesDir, tracerDir);
        // An existing directory is used as it is; otherwise it is created, and if creation fails
        // logDir becomes null and is returned.
        if (logDir.exists() || (logDir = PerfLogFileUtils.ensureDirectory(logDir)) != null) {
            // Trimming runs before the new directory is added, so up to 21 entries can remain
            // afterwards.
            PerfLogFileUtils.trimOldFiles(logDir);
            logDir = PerfLogFileUtils.createTimestampDir(logDir);
        }
        return logDir;
    }

    public static void trimOldFiles(File logDir) {
        File[] childs = logDir.listFiles();
        if (childs == null) {
            return;
        }
        int count = childs.length;
        if (count <= 0) {
            return;
        }
        // Each pass deletes the entry with the smallest lastModified, keeping the first one on
        // ties, and then re-lists; with 23 entries this takes three passes.
        for (; count > 20; count = childs.length) {
            long oldest = childs[0].lastModified();
            File f = childs[0];
            for (int i = 0; i < count; i++) {
                if (childs[i].lastModified() < oldest) {
                    oldest = childs[i].lastModified();
                    f = childs[i];
                }
            }
            PerfLogFileUtils.deleteRecursively(f);
            childs = logDir.listFiles();
        }
    }

}
