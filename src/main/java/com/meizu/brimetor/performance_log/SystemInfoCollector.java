/*
 * Runs a fixed list of shell commands and appends each command's output, framed by separator lines
 * and the command text, to a "systemInfo" file in the given log directory. The command list is
 * static and is rebuilt by each constructor from DEFAULT_COMMANDS plus a ps call chosen by
 * platform version. Commands run one after another. Each one's stdout is copied in full, then its
 * stderr is logged line by line, then its exit status is checked.
 */
package com.meizu.brimetor.performance_log;

import android.app.Service;
import android.util.Log;
import android.widget.Toast;

import app.brimetor.CommonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SystemInfoCollector
{
    /**
     * Shared by all instances; every new instance clears it and refills it in the same order.
     */
    private static List<String> commandList = new ArrayList<>();
    private static final String[] DEFAULT_COMMANDS = new String[] {
        "dumpsys meminfo",
        "dumpsys SurfaceFlinger",
        "dumpsys cpuinfo",
        "dumpsys activity",
        "dumpsys window",
        "dumpsys procstats",
        "getprop",
        "cat /proc/meminfo",
        "cat /proc/zoneinfo",
        "cat /proc/pagetypeinfo",
        "cat /d/extfrag/unusable_index",
        "cat /proc/buddyinfo",
        "cat /proc/stat",
        "dumpsys diskstats",
    };


    private File outputFile;
    private Service service;

    public SystemInfoCollector(Service service) {
        this.service = service;
        SystemInfoCollector.commandList.clear();
        for (String command : DEFAULT_COMMANDS) {
            SystemInfoCollector.commandList.add(command);
        }
        // The thread-listing ps flags differ by platform version, so only one of the two forms is
        // added.
        if (CommonUtil.isOreoOrLater()) {
            SystemInfoCollector.commandList.add("ps -AT");
        } else {
            SystemInfoCollector.commandList.add("ps -t");
        }
    }

    public void collect(File logDir) {
        // If the file already exists it is returned as it is and appended to, so earlier content
        // stays.
        this.outputFile = PerfLogFileUtils.createLogFile(logDir, "systemInfo");
        if (this.outputFile == null) {
            Toast.makeText(this.service.getApplicationContext(), "create system info file fail", Toast.LENGTH_SHORT).show();
            return;
        }

        String command = "";
        FileWriter writer;
        char[] buffer = null;
        for (int i = 0; i < commandList.size(); i++) {
            try {
                // Opened in append mode for each command, so each section lands after the previous
                // one.
                writer = new FileWriter(this.outputFile, true);
                command = commandList.get(i);
                Process process = Runtime.getRuntime().exec(command);
                // A 1 MiB char buffer is allocated anew for every command.
                buffer = new char[1024 * 1024];
                InputStreamReader reader = new InputStreamReader(process.getInputStream());

                writer.write("==================================================\n");
                writer.write(commandList.get(i));
                writer.write("\n");
                int numRead = 0;
                // Copies until the command closes its stdout, flushing after each chunk so partial
                // output reaches the file.
                while ((numRead = reader.read(buffer, 0, buffer.length)) != -1) {
                    writer.write(buffer, 0, numRead);
                    writer.flush();
                }
                writer.write("==================================================\n\n\n\n");
                reader.close();
                writer.close();

                // Stderr is read only after stdout has ended.
                BufferedReader stderr = new BufferedReader(new InputStreamReader(
                        process.getErrorStream()));
                String line = null;
                while ((line = stderr.readLine()) != null) {
                    Log.e("SystemInfoCollector", "Command return errors: " + line);
                }
                stderr.close();

                int status = process.waitFor();
                // A non-zero status is only logged, and the loop goes on to the next command.
                if (status != 0) {
                    Log.e("SystemInfoCollector", String.format("Run shell command: %s, status: %s", command, status));
                }
            } catch (InterruptedException e) {
                Log.e("SystemInfoCollector", "Exception from command " + command + ":");
                Log.e("SystemInfoCollector", "Thread interrupted? ", e);
                return;
            } catch (IOException e) {
                Log.e("SystemInfoCollector", "Open file error: ", e);
                return;
            } catch (IllegalThreadStateException e) {
                Log.e("SystemInfoCollector", "the process has not exit yet ", e);
                return;
            }
        }
    }

}
