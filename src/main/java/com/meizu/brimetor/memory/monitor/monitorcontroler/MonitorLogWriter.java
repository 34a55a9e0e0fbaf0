/*
 * Appends plain-text memory logs to a fixed directory on external storage, with one file per
 * process name. The static initializer creates that directory tree when the class first loads, so
 * the other methods can open files in it. appendPairLine and writeSummaries build each record as
 * columns separated by four spaces. Both then call appendLine, which opens the file, writes one
 * line and closes it again on every call.
 */
package com.meizu.brimetor.memory.monitor.monitorcontroler;

import android.os.Environment;

import app.brimetor.FileUtilsAccess;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class MonitorLogWriter {
    public static final String LOG_DIR = Environment.getExternalStorageDirectory().toString()
            + "/Android/data/com.meizu.brimetor/files/" + "MEIZU/Monitor";

    static {
        File path = new File(LOG_DIR);
        ensureDirectory(path);
    }

    /**
     * Creates missing parents first by recursing upward, then creates this directory and gives
     * each newly made directory mode 0777. It returns false when the directory already exists, and
     * otherwise the result of mkdir, so false does not by itself mean failure.
     */
    public static boolean ensureDirectory(File file) {
        if (file.exists()) {
            return false;
        } else {
            String parent = file.getParent();
            if (parent != null) {
                ensureDirectory(new File(parent));
            }

            boolean result = file.mkdir();
            if (result) {
                FileUtilsAccess.setPermissions(file.getPath(), 0777, -1, -1);
            }
            return result;
        }
    }

    public static void appendPairLine(String name, long time, long value) {
        String text = time + "    " + value;
        appendLine(LOG_DIR + "/" + name, text);
    }

    /**
     * Writes one line per map key: the timestamp, then the dalvik, native and other values summed
     * over every stats entry under that key, then each pid. Example: two entries with dalvik 10
     * and 20 and pids 12 and 34 give dalvik 30 and the pid columns "12    34".
     */
    public static void writeSummaries(HashMap<String, ArrayList<ProcessMemoryRecorder.ProcessStats>> processMap, long timestamp) {
        Set<String> keys = processMap.keySet();
        for (String key : keys) {
            ArrayList<ProcessMemoryRecorder.ProcessStats> stats = processMap.get(key);
            long dalvik = 0;
            long natived = 0;
            long other = 0;
            String pids = "";
            for (ProcessMemoryRecorder.ProcessStats stat : stats) {
                dalvik += stat.dalvikMemory;
                natived += stat.nativeMemory;
                other += stat.otherMemory;

                pids = pids
                        + ("".equals(pids) ? "" : "    ") + stat.pid;
            }

            if (pids == null) {
                continue;
            }

            String text = timestamp + "    " + dalvik + "    " + natived + "    " + other + "    " + pids;
            appendLine(LOG_DIR + "/" + key, text);
        }
    }

    public static void appendLine(String fileName, String text) {
        File file = new File(fileName);
        if (file.exists()) {
            // A file larger than 1 GiB is deleted, so the append below starts a fresh file.
            if (file.length() > (1024 * 1024 * 1024)) {
                file.delete();
            }
        }

        BufferedWriter print = null;
        try {
            print = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName, true)));
            print.write(text);
            print.newLine();
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (print != null) {
                try {
                    print.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
