package app.brimetor;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

public class ShellUtils {

    public static class CommandResult {

        /**
         * result of command, 0 means normal, else means error, same to excute in
         * linux shell
         */
        public int exitCode;

        /**
         * success message of command result, null if the output was not requested
         */
        public String successMsg;

        /**
         * error message of command, null if the output was not requested
         */
        public String errorMsg;

        public CommandResult(int result, String successMsg, String errorMsg) {
            this.exitCode = result;
            this.successMsg = successMsg;
            this.errorMsg = errorMsg;
        }
    }

    /**
     * Single-command form of execCommands.
     */
    public static CommandResult execCommand(String command, boolean isRoot, boolean isNeedResultMsg, String[] envp) {
        return execCommands(new String[]{command}, isRoot, isNeedResultMsg, envp);

    }

    /**
     * @param commands          命令
     * @param isRoot			是否是root权限
     * @param isNeedResultMsg   是否需要结果集
     * @param envp              环境变量
     */
    public static CommandResult execCommands(String[] commands, boolean isRoot,
                                      boolean isNeedResultMsg, String[] envp) {
        // Stays -1 when commands is null or empty, or when the shell cannot be started or waited
        // for.
        int exitCode = -1;
        if (commands == null || commands.length == 0) {
            return new CommandResult(exitCode, null, null);
        }
        Process process = null;
        BufferedReader successResult = null;
        BufferedReader errorResult = null;
        StringBuilder successMsg = null;
        StringBuilder errorMsg = null;
        DataOutputStream os = null;

        try {

            // All commands go to one su or sh process's standard input, one per line, so they
            // share that shell's state, such as its working directory.
            process = Runtime.getRuntime().exec(isRoot ? "su" : "sh", envp);
            os = new DataOutputStream(process.getOutputStream());
            for (String command : commands) {
                // Null entries are skipped; the rest run in order.
                if (command == null) {
                    continue;
                }

                // Encoded with the platform default charset.
                os.write(command.getBytes());
                os.writeBytes("\n");
                os.flush();
            }
            // exit ends the shell after the last command so waitFor can return. The exit code is
            // that of the last command run.
            os.writeBytes("exit\n");
            os.flush();

            // Both outputs are drained while the shell runs, so that it never blocks on a full
            // pipe. Lines are appended without separators.
            successMsg = new StringBuilder();
            errorMsg = new StringBuilder();
            successResult = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), "UTF-8"));
            errorResult = new BufferedReader(new InputStreamReader(
                    process.getErrorStream(), "UTF-8"));
            Thread successReader = drain(successResult, successMsg);
            Thread errorReader = drain(errorResult, errorMsg);

            exitCode = process.waitFor();

            // The output is kept only when asked for, and then read to its end.
            if (isNeedResultMsg) {
                successReader.join();
                errorReader.join();
            } else {
                successMsg = null;
                errorMsg = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, closing the input and destroying the process even after it has
            // exited. Each output reader is closed by its drain when the output ends.
            closeQuietly(os);
            if (process != null) {
                process.destroy();
            }
        }

        // Both messages stay null unless isNeedResultMsg was set and execution got that far.
        return new CommandResult(exitCode, successMsg == null ? null
                : successMsg.toString(), errorMsg == null ? null : errorMsg
                .toString());
    }

    private static Thread drain(final BufferedReader reader, final StringBuilder msg) {
        Thread thread = new Thread(() -> {
            try {
                String s;
                while ((s = reader.readLine()) != null) {
                    msg.append(s);
                }
            } catch (Exception e) {
            } finally {
                closeQuietly(reader);
            }
        });
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void closeQuietly(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
        }
    }


}
